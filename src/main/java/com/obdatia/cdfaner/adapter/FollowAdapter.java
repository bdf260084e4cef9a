/*
 * Shows a list of users for a follow screen, in one of two modes set by isFollowing: users being
 * followed, or followers. getView fills each recycled row and, when isMe is true, shows a follow
 * button. btnClick attaches a click handler to that button for each row. The handler either calls
 * the FollowAction set by setFollowAction, asks for confirmation before calling it, or shows a
 * toast. No handler is called until setFollowAction has been given a non-null listener.
 */
package com.obdatia.cdfaner.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.enumall.AvatarSizeEnum;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.util.DesityUtils;
import com.obdatia.cdfaner.util.ImageUtils;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.follow.FollowUser;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;

/**
 *  关注适配器
 */
public class FollowAdapter extends BaseAdapter{
	private Context context;
	/**
	 * Items rendered by getView; while null, getCount reports 0 so getItem is never reached.
	 */
	private ArrayList<FollowUser> userList;
	/**
	 * Selects which user fields are read: followuid and fusername when true, uid and username when
	 * false.
	 */
	private boolean isFollowing;
	private FollowAction followAction;
	/**
	 * Controls only the follow button's visibility; rows are still filled the same way when it is
	 * false.
	 */
	private boolean isMe;
		
	public boolean isFollowing() {
		return isFollowing;
	}
	
	public void setFollowing(boolean isFollowing) {
		this.isFollowing = isFollowing;
	}
	
	public ArrayList<FollowUser> getUserList() {
		return userList;
	}
	public void setUserList(ArrayList<FollowUser> userList) {
		this.userList = userList;
	}
	
	public FollowAdapter(Context context, boolean isFollowing, boolean isMe) {
		this.context = context;
		this.isFollowing = isFollowing;
		this.isMe = isMe;
	}
	
	@Override
	public int getCount() {
		return null == userList ? 0 : userList.size();
	}

	@Override
	public FollowUser getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(null == convertView) {
			// The holder is stored as the view's tag so a recycled convertView skips the
			// findViewById lookups below.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_follow, null);
			holder = new ViewHolder();
			holder.userAvatar = (ImageView) convertView.findViewById(R.id.user_avatar);
			holder.username = (TextView) convertView.findViewById(R.id.username);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.btnFollow = (LinearLayout) convertView.findViewById(R.id.btn_follow);
			holder.followType = (ImageView) convertView.findViewById(R.id.follow_type);
			holder.tvFollow = (TextView) convertView.findViewById(R.id.tv_follow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Visibility is set on every call because a recycled row keeps whatever state its previous
		// item left.
		if(isMe) {
			holder.btnFollow.setVisibility(View.VISIBLE);
		} else {
			holder.btnFollow.setVisibility(View.GONE);
		}
		String userAvatarUrl ;
		int action;
		FollowUser user = getItem(position);
		// In following mode every row gets action 2 (unfollow), whether or not the follow is
		// mutual; only the icon differs.
		if(isFollowing) {//设置是否互相关注的样式
			action = 2;
			userAvatarUrl = HttpAPI.getUserAvatar(AvatarSizeEnum.MIDDLE, user.getFollowuid());
			holder.username.setText(user.getFusername());
			if("1".equalsIgnoreCase(user.getMutual())) {
				holder.followType.setBackgroundResource(R.drawable.icon_follow_two);
				holder.tvFollow.setText("已收听");
				holder.tvFollow.setTextColor(Color.parseColor("#999999"));
	        } else{
	        	holder.followType.setBackgroundResource(R.drawable.icon_followed);
	        	holder.tvFollow.setText("已收听");
	        	holder.tvFollow.setTextColor(Color.parseColor("#999999"));
	        }
		} else {
			userAvatarUrl = HttpAPI.getUserAvatar(AvatarSizeEnum.MIDDLE, user.getUid());
			holder.username.setText(user.getUsername());
			// For a follower, mutual "0" means not followed back: status "0" gives action 1 (add),
			// any other status gives action 3 (refused with a toast). Any mutual value other than
			// "0" is treated as already followed and gives action 2.
			if("0".equalsIgnoreCase(user.getMutual())) {
				if("0".equalsIgnoreCase(user.getStatus())) {
					holder.followType.setBackgroundResource(R.drawable.icon_add_follow);
					holder.tvFollow.setText("收听");
					holder.tvFollow.setTextColor(Color.parseColor("#339900"));
					action = 1;
				} else {
					holder.followType.setBackgroundResource(R.drawable.icon_add_follow);
					holder.tvFollow.setText("收听");
					holder.tvFollow.setTextColor(Color.parseColor("#339900"));
					action = 3;
				}
			} else {
				action = 2;
				holder.followType.setBackgroundResource(R.drawable.icon_follow_two);
				holder.tvFollow.setText("已收听");
				holder.tvFollow.setTextColor(Color.parseColor("#999999"));
			}
		}
		holder.message.setText(user.getRecentnote());
		// The listener is replaced on each bind, so a recycled button never fires with the action
		// and user of its old row.
		btnClick(holder.btnFollow, action, user);
		ImageLoader.getInstance().displayImage(userAvatarUrl, holder.userAvatar, CDFanerApplication.getImageOptions(), new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// A null bitmap leaves a grey placeholder background. Otherwise the background is
				// cleared and the image is drawn with corners rounded by 2dp, converted to pixels
				// for the device density.
				if (loadedImage == null) {
					((ImageView) view).setBackgroundColor(Color.parseColor("#cccccc"));
				} else {
					((ImageView) view).setBackgroundColor(Color.TRANSPARENT);
					((ImageView) view).setImageBitmap(ImageUtils.getRoundedCornerBitmap(loadedImage, DesityUtils.dip2px(context, 2.0F)));
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) { 
			}
		});
		
		return convertView;
	}
	
	/**
	 * Captures action and user in the listener; action is 1, 2 or 3 as chosen in getView, and any
	 * other value does nothing.
	 */
	private void btnClick(LinearLayout btn, final int action, final FollowUser user) {
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (action) {
				case 1://添加关注
					if(null != followAction) followAction.addFollow(user);
					break;
				case 2://取消关注
					// Unfollow is confirmed by a dialog first; delFollow runs only from the
					// positive button, and nothing at all happens while followAction is null.
					if(null != followAction) {
						AlertDialog.Builder adb = new AlertDialog.Builder(context);
						adb.setMessage("确定取消收听？");
						adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						
						adb.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								followAction.delFollow(user);
								dialog.dismiss();
							}
						});
						adb.create().show();
					}
					break;
				case 3://不能关注
					// Action 3 never reaches followAction, so blocked users produce no callback.
					Utils.showToast(context, R.string.can_not_follow);
					break;
				default:
					break;
				}
				
			}
		});
	}
	
	class ViewHolder {
		ImageView userAvatar;
		TextView username;
		TextView message;
		ImageView followType;
		TextView tvFollow;
		LinearLayout btnFollow;
	}
	
	public void setFollowAction(FollowAction followAction) {
		this.followAction = followAction;
	}
	
	/**
	 * Receives follow and unfollow requests; the adapter itself makes no network call and does not
	 * change userList.
	 */
	public interface FollowAction {
		public void addFollow(FollowUser user);
		public void delFollow(FollowUser user);
	}
}
