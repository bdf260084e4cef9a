/*
 * Composes and posts a private message to the one user passed in the userinfo extra. onCreate
 * reads that extra before initView, because initView needs it for the title. send checks the text,
 * builds the form fields and posts them through HttpRequest.sendPm. Its callback closes the screen
 * only when the server reports success.
 */
package com.obdatia.cdfaner.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.user.Userinfo;
import com.renvelor.dance.R;

import java.util.HashMap;
import java.util.Map;

public class SendPmActivity extends BaseActivity implements View.OnClickListener {

    private TextView title;
    private Button btnCancel;
    private Button btnSend;
    private EditText content;
    /**
     * Set from the intent in onCreate. Both the title and the recipient field read its username,
     * so the screen depends on this extra being present.
     */
    private Userinfo userinfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_pm);
        
        userinfo = (Userinfo) getIntent().getSerializableExtra("userinfo");
        initView();
    }
    
    private void initView(){
        title = (TextView) findViewById(R.id.title);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnSend = (Button) findViewById(R.id.btn_send);
        content = (EditText) findViewById(R.id.content);
        
        title.setText("To：" + userinfo.getUsername());
        
        btnCancel.setOnClickListener(this);
        btnSend.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == btnCancel) {
            finish();
            
        } else if (v == btnSend) {
            send();
        }
    }
    
    private void send(){
        // Empty text never reaches the server; a toast asks for content instead.
        if (TextUtils.isEmpty(content.getText().toString())){
            Utils.showToast(this, R.string.please_input_pm_content);
        } else {
            Map<String, String> map = new HashMap<String, String>();
            // Requires the application's login info to be loaded with its variables, since the
            // chain is dereferenced without checks.
            map.put("formhash", ((CDFanerApplication) getApplication()).getLoginInfo().getVariables().getFormhash());
            map.put("message", content.getText().toString());
            // Recipients go as indexed fields users[0], users[1], and so on. With the single
            // recipient here, the loop adds just users[0] set to that username.
            String[] userArr = new String[1];
            userArr[0] = userinfo.getUsername();
            for(int i=0; i<userArr.length; i++){
                map.put("users[" + i + "]", userArr[i]);
            }
            HttpRequest.sendPm(this, "正在发送私信...", map, new AbstractHttpRequestCallBack<CDFanerVO>(this) {

                @Override
                public void onSuccess(CDFanerVO cdfaner) {
                   // A response with no message block counts as failure.
                   if (cdfaner.getMessage() == null){
                       Utils.showToast(SendPmActivity.this, R.string.sending_pm_failure);
                   } else {
                       // Only the messageval do_success closes the screen. Any other value shows
                       // the server's text, or the generic failure string when that text is empty.
                       if (TextUtils.equals(cdfaner.getMessage().getMessageval(), "do_success")){
                           Utils.showToast(SendPmActivity.this, cdfaner.getMessage().getMessagestr());
                           finish();
                       } else if (TextUtils.isEmpty(cdfaner.getMessage().getMessagestr())){
                           Utils.showToast(SendPmActivity.this, R.string.sending_pm_failure);
                       } else {
                           Utils.showToast(SendPmActivity.this, cdfaner.getMessage().getMessagestr());
                       }
                   }
                }
            });
        }
    }
}
