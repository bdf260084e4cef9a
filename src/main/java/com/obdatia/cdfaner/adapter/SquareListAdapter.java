/*
 * Binds a list of forum threads to list rows. Each row shows the author's avatar and name, the
 * post time and board, the subject plus message rendered as HTML, the reply and like counts, and
 * up to three square thumbnails with a count label when there are more. The thread list comes in
 * through setForumList and the thumbnail tap handler through setShowImage; setForumList does not
 * notify observers, so callers refresh the list view themselves. Tapping the avatar opens the
 * author's personal page. Tapping the like icon sends a like request whose success updates the
 * shared ForumVO and that row's views in place.
 */
package com.obdatia.cdfaner.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.enumall.AvatarSizeEnum;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.ui.PersonalPageActivity;
import com.obdatia.cdfaner.util.DesityUtils;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.login.LoginVariables;
import com.obdatia.cdfaner.vo.square.ForumVO;
import com.obdatia.cdfaner.vo.square.ForumVOAttachment;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class SquareListAdapter extends BaseAdapter {

	/**
	 * Stays null until setForumList is called; while null, getCount reports zero rows.
	 */
	private List<ForumVO> forumList = null;
	private Context mContext;
	private ShowImage showImage;
	/**
	 * Screen width in pixels, read once in the constructor and used only to size the thumbnails.
	 */
	private int screenWidth;

	/**
	 * The context is cast to Activity to read the display width, so passing any other Context
	 * throws ClassCastException.
	 */
	public SquareListAdapter(Context context) {
		this.mContext = context;
		screenWidth = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay().getWidth();
	}

	@Override
	public int getCount() {
		return forumList == null ? 0 : forumList.size();
	}

	@Override
	public ForumVO getItem(int position) {
		return forumList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return Long.valueOf(getItem(position).getTid());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row inflates square_item once and caches its child views in a ViewHolder stored as
		// the tag, so recycled rows skip the findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.square_item, null);

			holder.iconLikes = (ImageView) convertView
					.findViewById(R.id.like_icon);

			holder.image1 = (ImageView) convertView.findViewById(R.id.iv1);
			holder.image2 = (ImageView) convertView.findViewById(R.id.iv2);
			holder.image3 = (ImageView) convertView.findViewById(R.id.iv3);
			holder.imageMore =  (TextView) convertView.findViewById(R.id.imageMore);
			holder.likes = (TextView) convertView.findViewById(R.id.like_num);
			holder.multiImageLine = (LinearLayout) convertView
					.findViewById(R.id.multiple_line);
			holder.postTime = (TextView) convertView.findViewById(R.id.pub_time);
			holder.replies = (TextView) convertView.findViewById(R.id.reply_num);
			holder.threadContent = (TextView) convertView
					.findViewById(R.id.description);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.userAvatar = (ImageView) convertView
					.findViewById(R.id.user_avatar);
			holder.username = (TextView) convertView.findViewById(R.id.user_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ForumVO forumVO = getItem(position);

		// The listener is set again on every bind, so a recycled row opens the page of the thread
		// it shows now rather than the one it first showed.
		holder.userAvatar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(mContext, "AvatarClick");

				Intent intent = new Intent(mContext,PersonalPageActivity.class);
				// myUid stays null when the user is logged out or has no login info, so is_mine
				// comes out false for any non-null author id.
				String myUid = null;
				if(CDFanerApplication.isLogin()){
					CDFanerVO<LoginVariables> loginInfo = ((CDFanerApplication) mContext.getApplicationContext()).getLoginInfo();
					if(loginInfo != null && loginInfo.getVariables() != null){
						myUid = loginInfo.getVariables().getMemberUid();
					}
				}
				intent.putExtra("is_mine", forumVO.getAuthorid().equals(myUid));
				intent.putExtra("uid",forumVO.getAuthorid());				
				mContext.startActivity(intent);
			}
		});
		
		
		String url = HttpAPI.getUserAvatar(AvatarSizeEnum.SMALL, forumVO.getAuthorid());

		ImageLoader.getInstance().displayImage(url,holder.userAvatar,CDFanerApplication.getImageOptions());
		holder.username.setText(forumVO.getAuthor());
		// A null dateline gives empty text; otherwise an empty or "默认" board name is replaced by
		// "七嘴八舌", so dateline "3 小时前" with board "默认" shows "3 小时前 发表于七嘴八舌".
		holder.postTime.setText(forumVO.getDateline() == null ? "" : Html
				.fromHtml(forumVO.getDateline())
				+ " 发表于"
				+ (StringUtils.equals(forumVO.getBoardname(), "默认")
						|| StringUtils.isEmpty(forumVO.getBoardname()) ? "七嘴八舌"
						: forumVO.getBoardname()));
		// Subject and message are joined with no separator before HTML rendering, and a null
		// message adds nothing.
		String content = forumVO.getSubject()
				+ (forumVO.getMessage() == null ? "" : forumVO.getMessage());
		holder.threadContent.setText(Html.fromHtml(content));

		holder.replies.setText(forumVO.getReplies());
		holder.likes.setText(String.valueOf(forumVO.getRecommendAdd()));
		
		// An empty or "0" like flag shows the plain icon; any other value shows the selected icon.
		if(TextUtils.isEmpty(forumVO.getLike()) || TextUtils.equals("0", forumVO.getLike())){
			holder.iconLikes.setBackgroundResource(R.drawable.icon_like);
		}else{
			holder.iconLikes.setBackgroundResource(R.drawable.square_item_icon_like_sel);
		}
		// A fresh listener per bind captures this row's count text, icon and thread.
		holder.iconLikes.setOnClickListener(new LikeClickListener(holder.likes, holder.iconLikes, forumVO));
		
		if (forumVO.getAttachements() == null || forumVO.getAttachements().size() == 0) {
			holder.multiImageLine.setVisibility(View.GONE);
		}else {
			// Each thumbnail side is a quarter of the screen width minus 60dp; if dip2px(60)
			// returns 180, a 1080-pixel screen gives (1080 - 180) / 4 = 225-pixel squares.
			final int width = (screenWidth - DesityUtils.dip2px(mContext, 60)) / 4;
			holder.multiImageLine.setVisibility(View.VISIBLE);
			// All slots are hidden first because a recycled row may still show the images of a
			// thread that had more attachments.
			holder.image1.setVisibility(View.GONE);
			holder.image2.setVisibility(View.GONE);
			holder.image3.setVisibility(View.GONE);
			holder.imageMore.setVisibility(View.GONE);
			
			if (forumVO.getAttachements().size() > 0) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						width, width);
				// The first slot has no left margin and the later slots get 10dp each, so four
				// slots and three gaps fit in one line.
				lp.setMargins(0, 0, 0, 0);
				holder.image1.setLayoutParams(lp);
				holder.image1.setVisibility(View.VISIBLE);
				
				ImageLoader.getInstance().displayImage(getThumbImageUrl(forumVO, 0), holder.image1,CDFanerApplication.getImageOptions());
				holder.image1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (showImage != null) {
							// A tap passes the full image URL (base url plus attachment path) and
							// the thumbnail URL; nothing happens if no handler was set.
							showImage.onShow(forumVO.getAttachements().get(0)
									.getUrl()
									+ forumVO.getAttachements().get(0)
											.getAttachement(),
									getThumbImageUrl(forumVO, 0));
						}
					}
				});
			}

			if (forumVO.getAttachements().size() > 1) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						width, width);
				lp.setMargins(DesityUtils.dip2px(mContext, 10), 0, 0, 0);
				holder.image2.setLayoutParams(lp);
				holder.image2.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(getThumbImageUrl(forumVO, 1), holder.image2,CDFanerApplication.getImageOptions());
				holder.image2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (showImage != null) {
							showImage.onShow(forumVO.getAttachements().get(1)
									.getUrl()
									+ forumVO.getAttachements().get(1)
											.getAttachement(),
									getThumbImageUrl(forumVO, 1));
						}
					}
				});
			}

			if (forumVO.getAttachements().size() > 2) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						width, width);
				lp.setMargins(DesityUtils.dip2px(mContext, 10), 0, 0, 0);
				holder.image3.setLayoutParams(lp);
				holder.image3.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(getThumbImageUrl(forumVO, 2), holder.image3,CDFanerApplication.getImageOptions());
				holder.image3.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (showImage != null) {
							showImage.onShow(forumVO.getAttachements().get(2)
									.getUrl()
									+ forumVO.getAttachements().get(2)
											.getAttachement(),
									getThumbImageUrl(forumVO, 2));
						}
					}
				});
			} else {
				holder.image3.setVisibility(View.GONE);
			}
			
			if(forumVO.getAttachements().size() > 3){
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						width, width);
				lp.setMargins(DesityUtils.dip2px(mContext, 10), 0, 0, 0);
				holder.imageMore.setLayoutParams(lp);
				holder.imageMore.setVisibility(View.VISIBLE);
				// The fourth slot is a text label with the total count, so five attachments show
				// "全部5张图片"; attachments after the third get no image slot.
				holder.imageMore.setText("全部" + forumVO.getAttachements().size() + "张图片");
			}else{
				holder.imageMore.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	/**
	 * Builds the thumbnail URL for attachment pos from its base url plus path, requesting 60dp by
	 * 60dp converted to pixels; pos must be below the attachment count.
	 */
	private String getThumbImageUrl(ForumVO forumVO, int pos) {
		return HttpAPI.getThumbUrl(forumVO.getAttachements()
				.get(pos).getUrl()
				+ forumVO.getAttachements().get(pos).getAttachement(),
				DesityUtils.dip2px(mContext, 60), DesityUtils.dip2px(mContext,
						60));
	}

	public void setForumList(List<ForumVO> forumList) {
		this.forumList = forumList;
	}

	public void setShowImage(ShowImage showImage) {
		this.showImage = showImage;
	}

	/**
	 * Child views of one inflated row, kept as the row's tag for reuse.
	 */
	private class ViewHolder {
		TextView username,title,postTime,threadContent,replies,likes;
		ImageView userAvatar,iconLikes,image1,image2,image3;
		TextView imageMore;
		LinearLayout multiImageLine;
	}

	/**
	 * Implemented by the host to display an image when a thumbnail is tapped.
	 */
	public interface ShowImage {
		public void onShow(String srcImageUrl, String thumbImageUrl);
	}

	private class LikeClickListener implements OnClickListener{
		private TextView tv;
		private ImageView ivLike;
		private ForumVO forum;
		
		public LikeClickListener(TextView tv, ImageView ivLike, ForumVO forum) {
			super();
			this.tv = tv;
			this.ivLike = ivLike;
			this.forum = forum;
		}


		@Override
		public void onClick(View v) {
			// Sends a like request for this thread's tid, with a progress message; the result is
			// handled in onSuccess.
			HttpRequest.like(mContext, "正在添加喜欢", forum.getTid(), new AbstractHttpRequestCallBack<CDFanerVO>(mContext) {
				
				@Override
				public void onSuccess(CDFanerVO cdfaner) {
					// A response with no message object changes nothing and shows no toast.
					if(cdfaner.getMessage() != null){
						if(TextUtils.equals("recommend_succed", cdfaner.getMessage().getMessageval())){
							// The count is stored on the ForumVO itself, so later binds of this
							// thread keep the liked icon and the new count; a count of 0 becomes 1
							// and any other count goes up by one.
							forum.setLike("1");
							if(forum.getRecommendAdd() == 0){
								forum.setRecommendAdd(1);
							}else{
								forum.setRecommendAdd(forum.getRecommendAdd()+1);
							}
							ivLike.setBackgroundResource(R.drawable.square_item_icon_like_sel);
							tv.setText(String.valueOf(forum.getRecommendAdd()));
							Utils.showToast(mContext, R.string.like_count_plus_one);
						}else if(TextUtils.equals("recommend_duplicate", cdfaner.getMessage().getMessageval())){
							Utils.showToast(mContext, R.string.recommend_duplicate);
						}else{
							Utils.showToast(mContext, cdfaner.getMessage().getMessagestr());
						}
					}
				}
			});
		}
		
	}
	
}
