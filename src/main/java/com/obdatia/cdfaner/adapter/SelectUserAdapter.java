/*
 * Backs an expandable list of users grouped under text headings: each MyEntry key labels a group,
 * and its value list supplies that group's child rows. No groups show until setList supplies data,
 * since getGroupCount treats a null list as empty. Group rows show only the key. Child rows show
 * the user name and a middle-size avatar, round the avatar's corners once it loads, and open that
 * user's personal page when the avatar is tapped. The divider is hidden under the last child of
 * each group.
 */
package com.obdatia.cdfaner.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.enumall.AvatarSizeEnum;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.ui.PersonalPageActivity;
import com.obdatia.cdfaner.util.DesityUtils;
import com.obdatia.cdfaner.util.ImageUtils;
import com.obdatia.cdfaner.vo.MyEntry;
import com.obdatia.cdfaner.vo.user.Userinfo;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class SelectUserAdapter extends BaseExpandableListAdapter {
	
	private Context context;
	
	/**
	 * Groups in display order; the field is null until setList and holds the caller's list itself.
	 */
	private List<MyEntry<String, List<Userinfo>>> list = null;
	
	public SelectUserAdapter(Context context){
		this.context = context;
	}
	
	public List<MyEntry<String, List<Userinfo>>> getList() {
		return list;
	}

	public void setList(List<MyEntry<String, List<Userinfo>>> list) {
		this.list = list;
	}

	@Override
	public int getGroupCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null entry or a null value list counts as zero children; unlike getGroupCount, this
		// reads list without a null check, so it needs list set.
		return list.get(groupPosition) == null ? 0 : list.get(groupPosition).getValue() == null ? 0 :
			list.get(groupPosition).getValue().size();
	}

	@Override
	public MyEntry<String, List<Userinfo>> getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@Override
	public Userinfo getChild(int groupPosition, int childPosition) {
		return list.get(groupPosition).getValue().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every group and child id is 0 and hasStableIds is false, so the list view cannot use ids
		// to track rows across data changes.
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolderView holder;
		if(convertView == null){
			holder = new GroupHolderView();
			convertView = LayoutInflater.from(context).inflate(R.layout.select_group, null);
			// The select_group layout's root is itself the TextView, so the root is stored
			// directly as the title view.
			holder.tv = (TextView) convertView;
			convertView.setTag(holder);
		}else{
			holder = (GroupHolderView) convertView.getTag();
		}
		holder.tv.setText(getGroup(groupPosition).getKey());
		return convertView;
	}
	
	private class GroupHolderView{
		TextView tv;		// 分组标题
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolderView holder;
		if(convertView == null){
			holder = new ChildHolderView();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_select_user, null);
			holder.username = (TextView)convertView.findViewById(R.id.username);
			holder.userAvatar = (ImageView)convertView.findViewById(R.id.useravatar);
			holder.line = (TextView)convertView.findViewById(R.id.split_line);
			convertView.setTag(holder);
		}else{
			holder = (ChildHolderView) convertView.getTag();
		}
		final Userinfo user = getChild(groupPosition,childPosition);
		
		holder.username.setText(user.getUsername());
		
		String userAvatarUrl = HttpAPI.getUserAvatar(AvatarSizeEnum.MIDDLE, user.getUid());
		ImageLoader.getInstance().displayImage(userAvatarUrl, holder.userAvatar, CDFanerApplication.getImageOptions(),
				new ImageLoadingListener(){

					// The empty callbacks leave cancelled or failed loads to whatever the display
					// options show.
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// A null bitmap gets a grey background; otherwise the background is
						// cleared and the loaded bitmap is redrawn with 2 dp rounded corners,
						// replacing what the loader set.
						if(loadedImage == null){
							((ImageView)view).setBackgroundColor(Color.parseColor("#cccccc"));
						}else{
							((ImageView)view).setBackgroundColor(Color.TRANSPARENT);
							((ImageView)view).setImageBitmap(ImageUtils.getRoundedCornerBitmap(loadedImage,DesityUtils.dip2px(context, 2)));
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
					}
					
				});
		
		holder.userAvatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(context, "AvatarClick");
				Intent intent = new Intent(context, PersonalPageActivity.class);
				// Always opened as another user's page here, with no check against the logged-in
				// user.
				intent.putExtra("is_mine", false);
				intent.putExtra("uid", user.getUid());
				context.startActivity(intent);
			}
		});
		
		// In a group of 4 children, only child 3 hides its divider and children 0 to 2 show it.
		// Both states are set because recycled rows may carry either one.
		if(childPosition == getChildrenCount(groupPosition)-1){
			holder.line.setVisibility(View.GONE);
		}else{
			holder.line.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	private class ChildHolderView{
		TextView username;		// 用户名
		ImageView userAvatar;	// 头像
		TextView line;			// 分隔线
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row accepts selection.
		return true;
	}

}
