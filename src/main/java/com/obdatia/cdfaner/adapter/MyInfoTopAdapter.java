/*
 * Produces a single non-clickable header row for the current user's profile whenever userinfo is
 * set; with no userinfo the row count is 0. Each bind clears the cached avatar in all three sizes,
 * fills the name, gender, signature and follow counts, and wires four buttons. The buttons open
 * the signature editor, the profile editor, and the following and follower screens. Finally it
 * measures the row's views to size the username so it fits beside the gender icon.
 */
package com.obdatia.cdfaner.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.enumall.AvatarSizeEnum;
import com.obdatia.cdfaner.fragment.MyFragment;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.ui.MyinfoActivity;
import com.obdatia.cdfaner.ui.PersonalFollowActivity;
import com.obdatia.cdfaner.ui.WriteMotionActivity;
import com.obdatia.cdfaner.util.DesityUtils;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.vo.my.Userinfo;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MyInfoTopAdapter extends BaseAdapter {
	
	private Context context;

	private Fragment fragment;
	
	public Userinfo getUserinfo() {
		return userinfo;
	}

	public void setUserinfo(Userinfo userinfo) {
		this.userinfo = userinfo;
	}

	private Userinfo userinfo;
	
	/**
	 * context comes from getActivity(), so the fragment must already be attached when the adapter
	 * is built, or context is null.
	 */
	public MyInfoTopAdapter(Fragment fragment) {
		this.fragment = fragment;
		context = fragment.getActivity();
	}
	
	@Override
	public int getCount() {
		return null == userinfo ? 0 : 1;
	}

	@Override
	public Userinfo getItem(int position) {
		return userinfo;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_my_info_top, null);
			holder.userAvatar = (ImageView) convertView.findViewById(R.id.user_avatar);
			holder.gender = (ImageView) convertView.findViewById(R.id.gender);
			holder.username = (TextView) convertView.findViewById(R.id.username);	
			holder.motion = (TextView) convertView.findViewById(R.id.motion);
			holder.btnWriteMotion = (LinearLayout) convertView.findViewById(R.id.btn_write_motion);
			holder.following = (TextView) convertView.findViewById(R.id.following);
			holder.follower = (TextView) convertView.findViewById(R.id.follower);
			holder.btnModifyUserInfo = (LinearLayout) convertView.findViewById(R.id.modify_userinfo);
			holder.btnFollowing = (LinearLayout) convertView.findViewById(R.id.btn_following);
			holder.btnFollower = (LinearLayout) convertView.findViewById(R.id.btn_follower);
			holder.line = (LinearLayout) convertView.findViewById(R.id.line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The row height is fixed at 130dp, converted to pixels, whatever the content.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, DesityUtils.dip2px(context, 130.0F));
		convertView.setLayoutParams(lp);
		String userAvatarUrl = HttpAPI.getUserAvatar(AvatarSizeEnum.MIDDLE, userinfo.getUid());
		String userAvatarUrlSmall = HttpAPI.getUserAvatar(AvatarSizeEnum.SMALL, userinfo.getUid());
		String userAvatarUrlBig = HttpAPI.getUserAvatar(AvatarSizeEnum.BIG, userinfo.getUid());
		// 清除各尺寸头像的缓存，以便显示最新头像
		ImageLoader.getInstance().getMemoryCache().remove(userAvatarUrl);
		ImageLoader.getInstance().getDiscCache().delete(userAvatarUrl);
		ImageLoader.getInstance().getMemoryCache().remove(userAvatarUrlSmall);
		ImageLoader.getInstance().getDiscCache().delete(userAvatarUrlSmall);
		ImageLoader.getInstance().getMemoryCache().remove(userAvatarUrlBig);
		ImageLoader.getInstance().getDiscCache().delete(userAvatarUrlBig);
		ImageLoader.getInstance().displayImage(userAvatarUrl, holder.userAvatar, CDFanerApplication.getImageOptions(), null);
		holder.username.setText(userinfo.getUsername());
		holder.motion.setText(null);
		holder.following.setText(userinfo.getFollowing());
		holder.follower.setText(userinfo.getFollower());
		// A gender value other than "0", "1" or "2" leaves the icon that the recycled view last
		// showed.
		if("0".equals(userinfo.getGender())) {
			holder.gender.setImageResource(R.drawable.other_gender);
		} else if("1".equals(userinfo.getGender())) {
			holder.gender.setImageResource(R.drawable.male);
		} else if("2".equals(userinfo.getGender())) {
			holder.gender.setImageResource(R.drawable.female);
		}
		holder.motion.setText(StringUtils.isEmpty(userinfo.getSightml()) ? "这家伙很懒，没有留下只字片语" : userinfo.getSightml());
		holder.btnWriteMotion.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, WriteMotionActivity.class);
				intent.putExtra("sightml", userinfo.getSightml());
				((Activity)context).startActivityForResult(intent, 8990);
			}
		});
		
		holder.btnModifyUserInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MyinfoActivity.class);
				intent.putExtra("userinfo", userinfo);
				// MyFragment takes the saved userinfo back under this code
				fragment.startActivityForResult(intent, MyFragment.REQUESTCODE_UPDATEINFO);
			}
		});
		
		holder.btnFollowing.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PersonalFollowActivity.class);
				intent.putExtra("title", "我收听的");
				intent.putExtra("is_following", true);
				intent.putExtra("isMe", true);
				intent.putExtra("uid", userinfo.getUid());
				context.startActivity(intent);
			}
		});
		
		holder.btnFollower.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PersonalFollowActivity.class);
				intent.putExtra("title", "我的听众");
				intent.putExtra("is_following", false);
				intent.putExtra("isMe", true);
				intent.putExtra("uid", userinfo.getUid());
				context.startActivity(intent);
			}
		});
		// measure(0, 0) uses UNSPECIFIED, so each width is what the view wants, not what it gets.
		// For example, a 300px line, a 20px icon and 5dp converting to 10px give a 270px name.
		holder.line.measure(0, 0);
		int lineWidth = holder.line.getMeasuredWidth();
		holder.gender.measure(0, 0);
		int genderWidth = holder.gender.getMeasuredWidth();
		LinearLayout.LayoutParams nameLp = (LinearLayout.LayoutParams) holder.username.getLayoutParams();
		nameLp.width = lineWidth - genderWidth - DesityUtils.dip2px(context, 5.0F);
		holder.username.setLayoutParams(nameLp);
		return convertView;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Row clicks are ignored by the list; only the buttons inside the row respond.
		return false;
	}

	class ViewHolder {
		ImageView userAvatar;
		ImageView gender;
		TextView username;
		TextView motion;
		LinearLayout btnWriteMotion;
		TextView following;
		TextView follower;
		LinearLayout btnModifyUserInfo;
		LinearLayout btnFollowing;
		LinearLayout btnFollower;
		LinearLayout line;
	}

}
