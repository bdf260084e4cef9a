/*
 * Shows another user's profile read-only: the Userinfo passed in the intent fills the nickname,
 * gender label and signature, a freshly fetched large avatar is displayed, and the back button
 * closes the screen.
 */
package com.obdatia.cdfaner.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.enumall.AvatarSizeEnum;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.vo.my.Userinfo;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TainfoActivity extends BaseActivity implements View.OnClickListener{
	private ImageButton btnBack;
	
	private Userinfo userinfo;
	private String avatarUrl = null;
	private TextView tvSex;
	private TextView tvNickname;
	private TextView motion;
	private ImageView userAvatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tainfo);

		// The caller must put a Userinfo under the "userinfo" extra; its uid is read here and its
		// other fields in initView, so it has to be set before initView runs.
		userinfo = (Userinfo) getIntent().getSerializableExtra("userinfo");
		
		//用户头像
		avatarUrl = HttpAPI.getUserAvatar(AvatarSizeEnum.BIG, userinfo.getUid());
		
		initView();
	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		tvSex = (TextView) findViewById(R.id.sex);
		tvNickname = (TextView) findViewById(R.id.nickname);
		motion = (TextView) findViewById(R.id.et_motion);
		userAvatar = (ImageView) findViewById(R.id.useravatar);
		
		btnBack.setOnClickListener(this);
		tvNickname.setText(userinfo.getUsername());
		// Gender codes "0", "1" and "2" each map to a label; any other value leaves the sex view
		// with whatever text the layout gives it.
		if ("0".equals(userinfo.getGender())){
			tvSex.setText("保密");
		} else if ("1".equals(userinfo.getGender())){
			tvSex.setText("男");
		} else if ("2".equals(userinfo.getGender())){
			tvSex.setText("女");
		}
		
		//签名
		motion.setText(StringUtils.isEmpty(userinfo.getSightml()) ? "这家伙很懒，没有留下只字片语..." : userinfo.getSightml());
		//用户头像
		ImageLoader.getInstance().getMemoryCache().remove(avatarUrl);
		// Together with the memory-cache removal just above, this makes displayImage fetch the
		// avatar again, so a changed avatar is not served from an old cached copy.
		ImageLoader.getInstance().getDiscCache().delete(avatarUrl);
		ImageLoader.getInstance().displayImage(avatarUrl, userAvatar, CDFanerApplication.getImageOptions());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v == btnBack){
			finish();
		}			
	}

}
