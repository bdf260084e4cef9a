package com.obdatia.cdfaner.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.renvelor.dance.R;

/**
 * 关于
 * Shows what the app is and the installed version (from the package). SettingFragment opens it
 * with "is_about" = true, which titles the page "关于".
 */
public class WhatsNewActivity extends BaseActivity {
	private ImageButton btnBack;
	private TextView tvTitle;
	private TextView tvVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_whats_new);
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvVersion = (TextView) findViewById(R.id.version);

		// Without the extra, the page takes the whats_new_title string.
		tvTitle.setText(getIntent().getBooleanExtra("is_about", false) ? R.string.whats_new_about
				: R.string.whats_new_title);
		String versionName = HttpAPI.getPackageInfo(this).versionName;
		// A null versionName is replaced by "" so the formatted text never reads "null".
		tvVersion.setText(getString(R.string.whats_new_version, versionName == null ? "" : versionName));

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
