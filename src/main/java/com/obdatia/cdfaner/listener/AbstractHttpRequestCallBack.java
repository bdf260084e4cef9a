/*
 * Base callback that shows each failure message as a long Toast in the stored context and leaves
 * onSuccess to subclasses; the subclass in NewThreadService calls super.onFailure before its own
 * failure handling.
 */
package com.obdatia.cdfaner.listener;

import android.content.Context;
import android.widget.Toast;

import com.obdatia.cdfaner.vo.CDFanerVO;

public abstract class AbstractHttpRequestCallBack<T extends CDFanerVO> implements HttpRequestCallBack<CDFanerVO> {

	private Context context;

	public AbstractHttpRequestCallBack(Context context) {
		this.context = context;
	}

	@Override
	public void onFailure(String errorMsg) {
		Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
	}

	@Override
	public abstract void onSuccess(CDFanerVO cdFaner);
}
