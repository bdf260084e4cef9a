/*
 * Backs a flat list of private-message conversations, one PrivateMessage per row. Each row, and
 * the helpers getToUid and getToUserName, pick the other party by the same rule: when the
 * logged-in member's uid equals the sender id it is the recipient, otherwise the sender. A row
 * shows that party's name, middle-size avatar with rounded corners once loaded, a time derived
 * from the dateline and the HTML-rendered message. Tapping the avatar opens that party's profile.
 * setList supplies the data, and getCount reports zero while none is set.
 */
package com.obdatia.cdfaner.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.enumall.AvatarSizeEnum;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.ui.PersonalPageActivity;
import com.obdatia.cdfaner.util.DesityUtils;
import com.obdatia.cdfaner.util.ImageUtils;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.vo.message.PrivateMessage;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;

public class PrivateAdapter extends BaseAdapter {

	/**
	 * Null until setList; the adapter keeps the list reference the caller passes in.
	 */
	private ArrayList<PrivateMessage> list ;
	private Context context ;
	
	public PrivateAdapter(Context context){
		this.context = context ;
	}
	@Override
	public int getCount() {
		
		return list == null ? 0 : list.size();
	}


	public ArrayList<PrivateMessage> getList() {
		return list;
	}


	public void setList(ArrayList<PrivateMessage> list) {
		this.list = list;
	}


	@Override
	public PrivateMessage getItem(int position) {

		return list.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Every row reports id 0.
		return 0;
	}

	/**
	 * TextUtils.equals is case-sensitive and treats two nulls as equal. For example, with login
	 * uid "5", a message from "5" to "9" yields "9", and a message from "9" also yields "9".
	 */
	public String getToUid(int position){
		final PrivateMessage msg = getItem(position);
		String to = "" ;
		if(TextUtils.equals(msg.getMsgfromid(), ((CDFanerApplication)context.getApplicationContext()).getLoginInfo().getVariables().getMemberUid())){
			to = msg.getTouid() ;
		}else{
			to = msg.getMsgfromid() ;
		}
		return to ;
	}
	/**
	 * Follows the same rule as getToUid, returning the recipient's name for the member's own
	 * messages and the sender's name otherwise.
	 */
	public String getToUserName(int position){

		final PrivateMessage msg = getItem(position);
		String name = "" ;
		if(TextUtils.equals(msg.getMsgfromid(), ((CDFanerApplication)context.getApplicationContext()).getLoginInfo().getVariables().getMemberUid())){
			name = msg.getTousername();
		}else{
			name = msg.getMsgfrom() ;
		}
		return name ;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder ;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_private, null);
			holder.message = (TextView)convertView.findViewById(R.id.message);
			holder.time = (TextView)convertView.findViewById(R.id.time);
			holder.username= (TextView)convertView.findViewById(R.id.username);
			holder.userAvatar = (ImageView)convertView.findViewById(R.id.user_avatar);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		final PrivateMessage msg = getItem(position);
		String userAvatarUrl ;
		// Uses the same test as getToUid, so the avatar, name and profile link always show the
		// other party in the conversation.
		if(TextUtils.equals(msg.getMsgfromid(), ((CDFanerApplication)context.getApplicationContext()).getLoginInfo().getVariables().getMemberUid())){
			userAvatarUrl = HttpAPI.getUserAvatar(AvatarSizeEnum.MIDDLE,
					msg.getTouid());
			holder.username.setText(msg.getTousername());
			// The listener is set again on every bind so a recycled row opens the profile of the
			// message it now shows.
			holder.userAvatar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(context,"AvatarClick");
					Intent intent = new Intent(context, PersonalPageActivity.class) ;
					intent.putExtra("is_mine", false);
					intent.putExtra("uid", msg.getTouid()) ;
					context.startActivity(intent);
				}
			});
		}else{
			userAvatarUrl = HttpAPI.getUserAvatar(AvatarSizeEnum.MIDDLE,
					msg.getMsgfromid());
			holder.username.setText(msg.getMsgfrom());
			holder.userAvatar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(context,"AvatarClick");
					Intent intent = new Intent(context, PersonalPageActivity.class) ;
					intent.putExtra("is_mine", false);
					intent.putExtra("uid", msg.getMsgfromid()) ;
					context.startActivity(intent);
				}
			});
		}
		// The dateline in seconds is multiplied by 1000 for Date and passed to
		// StringUtils.getInterval; a non-numeric value makes Long.valueOf throw.
		holder.time.setText(StringUtils.getInterval(new Date(Long.valueOf(msg.getDateline())*1000)));
		// Unlike the threaded message view, the text goes to Html.fromHtml unchanged, with no link
		// or quote rewriting and no empty check.
		holder.message.setText(Html.fromHtml(msg.getMessage()));
		ImageLoader.getInstance().displayImage(userAvatarUrl, holder.userAvatar, CDFanerApplication.getImageOptions(), new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// A null bitmap gives the view a #cccccc grey background. Otherwise the background
				// is cleared to transparent, since the view may be recycled, and the image is
				// replaced by a copy with corners rounded to 2dp in pixels.
				if(null == loadedImage)
					((ImageView)view).setBackgroundColor(Color.parseColor("#cccccc"));
				else{
					((ImageView)view).setBackgroundColor(Color.TRANSPARENT);
					((ImageView)view).setImageBitmap(ImageUtils.getRoundedCornerBitmap(loadedImage, DesityUtils.dip2px(context, 2)));
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
		return convertView ;
	}
	class ViewHolder{
		TextView message, time, username ;
		ImageView userAvatar ;
	}
}
