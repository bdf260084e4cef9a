/*
 * Binds a single header row that shows another user's profile: the avatar, name, signature, gender
 * icon, following and follower counts, and buttons for messaging, viewing the profile, viewing
 * follow lists and following. The host sets a Userinfo, and the row appears only once one is
 * present; getView then reads every displayed value from that object. The follow button goes
 * through the inner FollowAction, which calls the server. On success it edits the same shared
 * userinfo, calls notifyDataSetChanged so getView rebinds from the new state, and then runs the
 * optional ListRedraw callback. addFollow sends whichever formhash was last passed to setFormhash.
 */
package com.obdatia.cdfaner.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.enumall.AvatarSizeEnum;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.ui.PersonalFollowActivity;
import com.obdatia.cdfaner.ui.SendPmActivity;
import com.obdatia.cdfaner.ui.TainfoActivity;
import com.obdatia.cdfaner.util.DesityUtils;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.Variables;
import com.obdatia.cdfaner.vo.my.Userinfo;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

public class TaInfoTopAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Sent only with add-follow requests; delFollow does not use it.
	 */
	private String formhash;
	private Userinfo userinfo;
	/**
	 * Optional hook run after a successful follow change; every use checks it for null first.
	 */
	private ListRedraw listRedraw = null;

	/**
	 * The inner instance reads the adapter's context, formhash, userinfo and listRedraw directly,
	 * so changes made through the setters reach later requests.
	 */
	private FollowAction followAction = new FollowAction();

	public TaInfoTopAdapter(Context context) {
		super();
		this.context = context;
	}

	public String getFormhash() {
		return formhash;
	}

	public void setFormhash(String formhash) {
		this.formhash = formhash;
	}

	public Userinfo getUserinfo() {
		return userinfo;
	}

	public void setUserinfo(Userinfo userinfo) {
		this.userinfo = userinfo;
	}

	@Override
	public int getCount() {
		// The list has zero or one row. Because getView is only asked for positions below this
		// count, it can read userinfo without a null check.
		return userinfo == null ? 0 : 1;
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
	public boolean areAllItemsEnabled() {
		// The list row itself is not selectable or clickable; taps are handled only by the
		// listeners on the child views set in getView.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflating with a null parent drops the layout root's own size settings, so explicit
			// list layout params with a height of 130dp are applied below.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_ta_info_top, null);
			holder.userAvatar = (ImageView) convertView.findViewById(R.id.user_avatar);
			holder.gender = (ImageView) convertView.findViewById(R.id.gender);
			holder.username = (TextView) convertView.findViewById(R.id.username);
			holder.motion = (TextView) convertView.findViewById(R.id.motion);
			holder.following = (TextView) convertView.findViewById(R.id.following);
			holder.follower = (TextView) convertView.findViewById(R.id.follower);
			holder.btnFollowing = (LinearLayout) convertView.findViewById(R.id.btn_following);
			holder.btnFollower = (LinearLayout) convertView.findViewById(R.id.btn_follower);
			holder.btnUserInfo = (LinearLayout) convertView.findViewById(R.id.modify_userinfo);
			holder.btnAddFollow = (ImageButton) convertView.findViewById(R.id.btn_add_follow);
			holder.btnSendMsg = (ImageButton) convertView.findViewById(R.id.btn_send_msg);
			holder.line = (LinearLayout) convertView.findViewById(R.id.line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DesityUtils.dip2px(context, 130));
		convertView.setLayoutParams(lp);

		// Builds the avatar URLs for all three sizes of this uid. Only the middle one is
		// displayed, but all three are purged from cache.
		String userAvatarUrl = HttpAPI.getUserAvatar(AvatarSizeEnum.MIDDLE, userinfo.getUid());
		String userAvatarUrlSmall = HttpAPI.getUserAvatar(AvatarSizeEnum.SMALL, userinfo.getUid());
		String userAvatarUrlBig = HttpAPI.getUserAvatar(AvatarSizeEnum.BIG, userinfo.getUid());
		// Removing each URL from both the memory and disc caches before displayImage means the
		// avatar is fetched again on every bind instead of being served from cache.
		ImageLoader.getInstance().getMemoryCache().remove(userAvatarUrl);
		ImageLoader.getInstance().getDiscCache().delete(userAvatarUrl);
		ImageLoader.getInstance().getMemoryCache().remove(userAvatarUrlSmall);
		ImageLoader.getInstance().getDiscCache().delete(userAvatarUrlSmall);
		ImageLoader.getInstance().getMemoryCache().remove(userAvatarUrlBig);
		ImageLoader.getInstance().getDiscCache().delete(userAvatarUrlBig);
		ImageLoader.getInstance().displayImage(userAvatarUrl, holder.userAvatar, CDFanerApplication.getImageOptions(),
				null);

		holder.username.setText(userinfo.getUsername());
		holder.motion.setText(null);
		holder.following.setText(userinfo.getFollowing());
		holder.follower.setText(userinfo.getFollower());

		// Gender codes are "0" other, "1" male and "2" female. Any other value sets no icon, so a
		// recycled view keeps its previous image.
		if ("0".equals(userinfo.getGender())) {
			holder.gender.setImageResource(R.drawable.other_gender);
		} else if ("1".equals(userinfo.getGender())) {
			holder.gender.setImageResource(R.drawable.male);
		} else if ("2".equals(userinfo.getGender())) {
			holder.gender.setImageResource(R.drawable.female);
		}
		// An empty signature falls back to a fixed placeholder message.
		holder.motion.setText(StringUtils.isEmpty(userinfo.getSightml())?"这家伙很懒，没有留下只字片语":userinfo.getSightml());
		holder.btnSendMsg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(context, "SendPMFromMe");
				Intent intent = new Intent(context, SendPmActivity.class);
				// SendPmActivity receives a Userinfo from a different package than the one this
				// adapter holds, so a new one is built with only the uid and username copied over.
				com.obdatia.cdfaner.vo.user.Userinfo user=new com.obdatia.cdfaner.vo.user.Userinfo();
				user.setUid(TaInfoTopAdapter.this.userinfo.getUid());
				user.setUsername(TaInfoTopAdapter.this.userinfo.getUsername());
				intent.putExtra("userinfo", user);
				context.startActivity(intent);
			}
		});
		holder.btnUserInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, TainfoActivity.class);
				intent.putExtra("userinfo", userinfo);
				context.startActivity(intent);
			}

		});

		// The following and follower buttons open the same activity. Only the title and the
		// is_following flag differ, and isMe is false because the uid belongs to someone else.
		holder.btnFollowing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PersonalFollowActivity.class);
				intent.putExtra("title", "TA收听的");
				intent.putExtra("is_following", true);
				intent.putExtra("isMe", false);
				intent.putExtra("uid", userinfo.getUid());
				context.startActivity(intent);

			}
		});

		holder.btnFollower.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PersonalFollowActivity.class);
				intent.putExtra("title", "TA的听众");
				intent.putExtra("is_following", false);
				intent.putExtra("isMe", false);
				intent.putExtra("uid", userinfo.getUid());
				context.startActivity(intent);

			}
		});

		// isFollow is "0" for not followed, "1" for followed and "2" for mutual. Adding a follow
		// happens at once, while both followed states ask for confirmation before delFollow. Any
		// unrecognised value falls through to the last branch and is treated as not followed.
		if ("0".equals(userinfo.getIsFollow())) {// 未关注
			holder.btnAddFollow.setImageResource(R.drawable.icon_add_follow);
			holder.btnAddFollow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					followAction.addFollow(userinfo.getUid());
				}
			});
		} else if ("1".equals(userinfo.getIsFollow())) {// 已关注

			holder.btnAddFollow.setImageResource(R.drawable.icon_followed);
			holder.btnAddFollow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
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
						public void onClick(DialogInterface dialog, int which) {
							followAction.delFollow(userinfo.getUid());
							dialog.dismiss();
						}

					});
					adb.create().show();
				}
			});

		} else if ("2".equals(userinfo.getIsFollow())) {// 相互关注

			holder.btnAddFollow.setImageResource(R.drawable.icon_follow_two);
			holder.btnAddFollow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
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
						public void onClick(DialogInterface dialog, int which) {
							followAction.delFollow(userinfo.getUid());
							dialog.dismiss();
						}

					});
					adb.create().show();
				}
			});

		}else{
			holder.btnAddFollow.setImageResource(R.drawable.icon_add_follow);
			holder.btnAddFollow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					followAction.addFollow(userinfo.getUid());
				}
			});
		}

		// measure(0, 0) passes UNSPECIFIED specs, which gives the natural widths of the line
		// container and the gender icon. The name is sized to the remaining space so the icon
		// stays visible. For example, with a 300px line, a 40px icon and a 5dp gap of 10px, the
		// name gets 250px.
		holder.line.measure(0, 0);
		int lineWidth = holder.line.getMeasuredWidth();
		holder.gender.measure(0,0);
		int genderWidth=holder.gender.getMeasuredWidth();
		LinearLayout.LayoutParams nameLp = (LinearLayout.LayoutParams) holder.username.getLayoutParams();
		nameLp.width = lineWidth - genderWidth - DesityUtils.dip2px(context, 5);
		holder.username.setLayoutParams(nameLp);
		return convertView;
	}

	public ListRedraw getListRedraw() {
		return listRedraw;
	}

	public void setListRedraw(ListRedraw listRedraw) {
		this.listRedraw = listRedraw;
	}

	/**
	 * Holds the looked-up child views, stored as the row's tag so a reused convertView skips
	 * findViewById.
	 */
	class ViewHolder {
		ImageView userAvatar;
		ImageView gender;
		TextView username;
		TextView motion;
		TextView following;
		TextView follower;
		LinearLayout btnFollowing;
		LinearLayout btnFollower;
		LinearLayout btnUserInfo;
		ImageButton btnAddFollow;
		ImageButton btnSendMsg;
		LinearLayout line;
	}

	/**
	 * Called after notifyDataSetChanged when a follow or unfollow succeeds, so the host can
	 * refresh anything outside this adapter.
	 */
	public interface ListRedraw {
		public void redraw();
	}

	/**
	 * Each request runs through an AbstractHttpRequestCallBack built with the adapter's context,
	 * and only its onSuccess is overridden here.
	 */
	class FollowAction {

		// 加关注
		public void addFollow(final String uid) {
			// Logs an analytics event. Only the add path records one; delFollow does not.
			MobclickAgent.onEvent(context, "FollowFromMe");
			HttpRequest.addFollow(context, formhash, uid, "正在添加收听...",
					new AbstractHttpRequestCallBack<CDFanerVO<Variables>>(context) {

						@Override
						public void onSuccess(CDFanerVO cdfaner) {
							// A missing message shows the generic failure text. Success is
							// recognised only by the messageval "follow_add_succeed". The follower
							// count is parsed with Integer.valueOf, so "12" becomes "13", and a
							// non-numeric count string throws NumberFormatException.
							if (cdfaner.getMessage() == null) {
								Utils.showToast(context, R.string.add_follow_failure);
							} else {
								if (TextUtils.equals(cdfaner.getMessage().getMessageval(), "follow_add_succeed")) {
									Utils.showToast(context, cdfaner.getMessage().getMessagestr());
									userinfo.setIsFollow("1");
									userinfo.setFollower(String
											.valueOf(Integer.valueOf(userinfo.getFollower()) + 1));
									notifyDataSetChanged();
									if (listRedraw != null) {
										listRedraw.redraw();
									}
								} else if (TextUtils.isEmpty(cdfaner.getMessage().getMessagestr())) {
									Utils.showToast(context, R.string.add_follow_failure);
								} else {
									Utils.showToast(context, cdfaner.getMessage().getMessagestr());
								}
							}
						}
					});
		}

		// 取消关注
		public void delFollow(String uid) {
			// Unlike addFollow, this request does not send the formhash.
			HttpRequest.delFollow(context, uid, "正在取消收听...",
					new AbstractHttpRequestCallBack<CDFanerVO<Variables>>(context) {

						@Override
						public void onSuccess(CDFanerVO cdfaner) {
							if (cdfaner.getMessage() == null) {
								Utils.showToast(context, R.string.del_follow_failure);
							} else {
								// Success is recognised only by "follow_cancel_succeed". isFollow
								// is set to "0" even when the previous state was mutual "2", so
								// the rebind shows the add-follow icon. The follower count drops
								// by one, for example "13" becomes "12".
								if (TextUtils.equals(cdfaner.getMessage().getMessageval(), "follow_cancel_succeed")) {
									Utils.showToast(context, cdfaner.getMessage().getMessagestr());
									userinfo.setIsFollow("0");
									userinfo.setFollower(String.valueOf(Integer.valueOf(userinfo.getFollower()) - 1));
									notifyDataSetChanged();
									if (listRedraw != null) {
										listRedraw.redraw();
									}
								} else if (TextUtils.isEmpty(cdfaner.getMessage().getMessagestr())) {
									Utils.showToast(context, R.string.del_follow_failure);
								} else {
									Utils.showToast(context, cdfaner.getMessage().getMessagestr());
								}
							}
						}
					});
		}
	}
}
