/*
 * Turns a "send_thread" broadcast that carries a serialized Draft under the key "draft" into a
 * start of NewThreadService with that same extra. Other actions, and broadcasts without a draft,
 * are ignored.
 */
package com.obdatia.cdfaner.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdatia.cdfaner.service.NewThreadService;
import com.obdatia.cdfaner.vo.Draft;

public class SendReceiver extends BroadcastReceiver {

	public static final String SEND_ACTION = "send_thread";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(SEND_ACTION.equals(intent.getAction())){
			Draft draft = (Draft) intent.getSerializableExtra("draft");
			if(draft != null){
				Intent serviceIntent = new Intent(context, NewThreadService.class);
				serviceIntent.putExtra("draft", draft);
				context.startService(serviceIntent);
			}
		}
	}
}
