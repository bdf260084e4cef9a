package com.obdatia.cdfaner.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renvelor.dance.R;

import java.io.IOException;
import java.io.InputStream;

/**
 *	服务条款
 *
 */
public class CDFanerServicesActivity extends BaseActivity{
	private static final boolean DEBUG = true;
	private static final String TAG = "CDFanerServicesActivity";
	private TextView tv;
	private ImageButton btnBack;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cdfaner_services);
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		tv = (TextView) findViewById(R.id.tv);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Reads the terms page from assets and renders it as simple HTML in the TextView; the
		// stream is closed on both the read and the error path.
		try (InputStream inputStream = getAssets().open("services.html")) {
			// available() is taken as the full file size; the buffer is sized from it and the loop
			// writes into it.
			int size = inputStream.available();
			byte[] buffer = new byte[size];
			int i = 0;
			while (true) {
				// read() returns an int, but it is cast to byte before the -1 check, so a 0xFF
				// byte in the file also ends the loop.
				byte b = (byte) inputStream.read();
				if (b == -1) {
					break;
				}
				buffer[i++] = b;
			}
			
			// The buffer is decoded as UTF-8; slots not filled by the loop stay zero.
			String text = new String(buffer, "UTF-8");
			tv.setText(Html.fromHtml(text));
			
		} catch (IOException e) {
			if(DEBUG)
				e.printStackTrace();
		}
	}
}
