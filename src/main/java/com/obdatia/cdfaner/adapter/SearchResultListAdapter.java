/*
 * Binds a list of forum-thread search results to rows of the square_item layout, reusing row views
 * through a ViewHolder kept in each row's tag. Nothing shows until setForumList supplies data,
 * because getCount reports 0 for a null list. Each bind loads the author avatar and up to three
 * attachment thumbnails through the shared ImageLoader and attaches fresh click listeners. Tapping
 * the avatar opens the author's personal page. Tapping a thumbnail passes the full image address
 * to the ShowImage callback set by setShowImage, and tapping the like icon sends a like request
 * whose success updates both the row and the ForumVO in place.
 */
package com.obdatia.cdfaner.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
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

/***
 * 搜索结果列表数据适配器
 * 
 */
public class SearchResultListAdapter extends BaseAdapter {

	/**
	 * Used for inflation, analytics events, toasts and starting activities; the constructor casts
	 * it to Activity, so it must be one.
	 */
	private Context mContext;

	/**
	 * Stays null until setForumList; the field holds the caller's list itself rather than a copy,
	 * so later changes to that list are what the rows read.
	 */
	private List<ForumVO> forumList = null;
	
	/**
	 * Screen width in pixels, read once at construction and used only to size the thumbnail slots.
	 */
	private int screenWidth;

	public SearchResultListAdapter(Context context) {
		mContext = context;
		screenWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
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
		// The row id is the thread's string tid parsed as a number, e.g. "1024" gives 1024.
		return Long.valueOf(getItem(position).getTid());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// views are looked up once into a holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.square_item, null);
			holder.iconLikes = (ImageView) convertView.findViewById(R.id.like_icon);
			holder.image1 = (ImageView) convertView.findViewById(R.id.iv1);
			holder.image2 = (ImageView) convertView.findViewById(R.id.iv2);
			holder.image3 = (ImageView) convertView.findViewById(R.id.iv3);
			holder.imageMore = (TextView) convertView.findViewById(R.id.imageMore);
			holder.likes = (TextView) convertView.findViewById(R.id.like_num);
			holder.multiImageLine = (LinearLayout) convertView.findViewById(R.id.multiple_line);
			holder.postTime = (TextView) convertView.findViewById(R.id.pub_time); // 发布时间
			holder.replies = (TextView) convertView.findViewById(R.id.reply_num);
			holder.threadContent = (TextView) convertView.findViewById(R.id.description); // 内容
			holder.title = (TextView) convertView.findViewById(R.id.title); // 标题
			holder.userAvatar = (ImageView) convertView.findViewById(R.id.user_avatar); // 头像
			holder.username = (TextView) convertView.findViewById(R.id.user_name); // 用户名
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Declared final so the anonymous avatar and thumbnail listeners below can capture the
		// thread this row shows now.
		final ForumVO forum = getItem(position);
		
		// The listener is replaced on every bind, so a recycled row opens the author of its
		// current thread, not a previous one.
		holder.userAvatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(mContext, "AvatarClick");
				Intent intent = new Intent(mContext, PersonalPageActivity.class);
				// uid stays null when not logged in or when the login info has no variables;
				// equals(null) then yields false, so the page opens as someone else's.
				String uid = null;
				if (CDFanerApplication.isLogin()) {
					CDFanerVO<LoginVariables> loginInfo = ((CDFanerApplication) mContext.getApplicationContext())
							.getLoginInfo();
					if (loginInfo != null) {
						if (loginInfo.getVariables() != null) {
							uid = loginInfo.getVariables().getMemberUid();
						}
					}
				}
				intent.putExtra("is_mine", forum.getAuthorid().equals(uid));
				intent.putExtra("uid", forum.getAuthorid());
				mContext.startActivity(intent);
			}
		});

		String url = HttpAPI.getUserAvatar(AvatarSizeEnum.SMALL, forum.getAuthorid());
		ImageLoader.getInstance().displayImage(url, holder.userAvatar, CDFanerApplication.getImageOptions());

		holder.username.setText(forum.getAuthor());

		// A null dateline gives empty text; otherwise the HTML-parsed dateline is followed by "
		// 发表于" and the forum name, or "七嘴八舌" when the name is empty or "默认". For example, dateline
		// d in forum "默认" shows "d 发表于七嘴八舌".
		holder.postTime.setText(forum.getDateline() == null ? "" : Html.fromHtml(forum.getDateline()) + " 发表于"
				+ (!StringUtils.isEmpty(forum.getForumname()) && !StringUtils.equals("默认", forum.getForumname()) ? forum.getForumname() : "七嘴八舌"));

		// Subject and message are joined with no separator and parsed as HTML together; a null
		// message adds nothing.
		String content = forum.getSubject() + (forum.getMessage() == null ? "" : forum.getMessage());
		
		holder.threadContent.setText(Html.fromHtml(content));

		holder.replies.setText(forum.getReplies());
		
		holder.likes.setText(String.valueOf(forum.getRecommendAdd()));
		
		// An empty like flag or "0" means not liked; any other value shows the selected icon.
		if (TextUtils.isEmpty(forum.getLike()) || TextUtils.equals("0", forum.getLike())) {
			holder.iconLikes.setBackgroundResource(R.drawable.icon_like);
		} else {
			holder.iconLikes.setBackgroundResource(R.drawable.square_item_icon_like_sel);
		}
		
		holder.iconLikes.setOnClickListener(new LikeClickListener(holder.likes, holder.iconLikes, forum));
		
		// With no attachments, the whole thumbnail row is hidden.
		if (forum.getAttachements() != null && forum.getAttachements().size() != 0) {
			// 一行放四张缩略图
			int len = (screenWidth - DesityUtils.dip2px(mContext, 10 * 6))/4;
			// Each slot has a square side of (screenWidth minus 60 dp) / 4; for example, 1080 px
			// at density 3 gives (1080 − 180) / 4 = 225 px.
			holder.multiImageLine.setVisibility(View.VISIBLE);
			// Every slot is hidden first because a recycled row may still show images from a
			// thread with more attachments.
			holder.image1.setVisibility(View.GONE);
			holder.image2.setVisibility(View.GONE);
			holder.image3.setVisibility(View.GONE);
			holder.imageMore.setVisibility(View.GONE);
			if (forum.getAttachements().size() > 0) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(len, len);
				// Only the first slot has no left margin; the later slots get 10 dp.
				lp.setMargins(0, 0, 0, 0);
				holder.image1.setLayoutParams(lp);
				holder.image1.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(getThumbImageUrl(forum, 0), holder.image1, CDFanerApplication.getImageOptions());
				
				holder.image1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(showImage != null){
							// The full image address is the attachment url plus its path, the same
							// pair getThumbImageUrl wraps; nothing happens when no ShowImage is
							// set.
							showImage.onShow(forum.getAttachements().get(0).getUrl()+forum.getAttachements().get(0).getAttachement());
						}
					}
				});
				
			}

			if (forum.getAttachements().size() > 1) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(len, len);
				lp.setMargins(DesityUtils.dip2px(mContext, 10), 0, 0, 0);
				holder.image2.setLayoutParams(lp);
				holder.image2.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(getThumbImageUrl(forum, 1), holder.image2, CDFanerApplication.getImageOptions());
				
				holder.image2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(showImage != null){
							showImage.onShow(forum.getAttachements().get(1).getUrl()+forum.getAttachements().get(1).getAttachement());
						}
					}
				});
			}

			if (forum.getAttachements().size() > 2) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(len, len);
				lp.setMargins(DesityUtils.dip2px(mContext, 10), 0, 0, 0);
				holder.image3.setLayoutParams(lp);
				holder.image3.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(getThumbImageUrl(forum, 2), holder.image3, CDFanerApplication.getImageOptions());
				
				holder.image3.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(showImage != null){
							showImage.onShow(forum.getAttachements().get(2).getUrl()+forum.getAttachements().get(2).getAttachement());
						}
					}
				});
			}else{
				holder.image3.setVisibility(View.GONE);
			}
			
			// From the fourth attachment on, the fourth slot shows a count text instead of an
			// image, e.g. 5 attachments gives "全部5张图片", and only the first three are drawn.
			if(forum.getAttachements().size() > 3){
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(len, len);
				lp.setMargins(DesityUtils.dip2px(mContext, 10), 0, 0, 0);
				holder.imageMore.setLayoutParams(lp);
				holder.imageMore.setVisibility(View.VISIBLE);
				holder.imageMore.setText("全部" + forum.getAttachements().size() + "张图片");
			}else{
				holder.imageMore.setVisibility(View.GONE);
			}
		} else {
			holder.multiImageLine.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Remembers the count text, icon and thread bound when it was created, so a success updates
	 * exactly those.
	 */
	private class LikeClickListener implements View.OnClickListener {

		private TextView tv;
		private ImageView ivLike;
		private ForumVO forum;

		public LikeClickListener(TextView tv, ImageView ivLike, ForumVO forum) {
			this.tv = tv;
			this.ivLike = ivLike;
			this.forum = forum;
		}

		@Override
		public void onClick(View v) {
			// Sends a like for the thread's tid with a progress message; only onSuccess is
			// overridden, and a reply without a message does nothing.
			HttpRequest.like(mContext, "正在添加喜欢", forum.getTid(), new AbstractHttpRequestCallBack<CDFanerVO>(mContext) {
				@Override
				public void onSuccess(CDFanerVO cdfaner) {
					if (cdfaner.getMessage() != null) {
						// "recommend_succed" marks the thread liked and raises the count,
						// "recommend_duplicate" shows a fixed toast, and any other value toasts
						// the server's own message text.
						if (TextUtils.equals("recommend_succed", cdfaner.getMessage().getMessageval())) {
							forum.setLike("1");
							// Either branch raises the count by one: 0 becomes 1 and 7 becomes 8.
							if (forum.getRecommendAdd() == 0) {
								forum.setRecommendAdd(1);
							} else {
								forum.setRecommendAdd(forum.getRecommendAdd() + 1);
							}
							ivLike.setBackgroundResource(R.drawable.square_item_icon_like_sel);
							tv.setText(String.valueOf(forum.getRecommendAdd()));
							Utils.showToast(mContext, R.string.like_count_plus_one);
						} else if (TextUtils.equals("recommend_duplicate", cdfaner.getMessage().getMessageval())) {
							Utils.showToast(mContext, R.string.recommend_duplicate);
						} else {
							Utils.showToast(mContext, cdfaner.getMessage().getMessagestr());
						}
					}
				}
			});
		}

	}

	/**
	 * Caches the row's child views so a recycled row skips findViewById.
	 */
	private class ViewHolder {
		TextView title;
		TextView replies;
		TextView likes;
		TextView postTime;
		ImageView iconLikes;
		ImageView userAvatar;
		TextView username;
		ImageView image1;
		ImageView image2;
		ImageView image3;
		TextView imageMore;
		LinearLayout multiImageLine;
		TextView threadContent;
	}

	/*******************************************************************************************
	 * private methods HERE
	 ********************************************************************************************/
	private String getThumbImageUrl(ForumVO forum, int pos) {
		// Asks HttpAPI for a 60 dp by 60 dp thumbnail of the attachment at pos; pos must be below
		// the attachment count.
		return HttpAPI.getThumbUrl(
				forum.getAttachements().get(pos).getUrl()
						+ forum.getAttachements().get(pos).getAttachement(),
						DesityUtils.dip2px(mContext, 60), DesityUtils.dip2px(mContext, 60));
	}

	/**
	 * Callers replace the data here; the field is only assigned, so the list is not redrawn by
	 * this call.
	 */
	public void setForumList(List<ForumVO> forumList) {
		this.forumList = forumList;
	}
	
	/**
	 * Null by default, in which case thumbnail taps do nothing.
	 */
	private ShowImage showImage;
	public interface ShowImage{
		public void onShow(String url);
	}
	
	public void setShowImage(ShowImage showImage){
		this.showImage = showImage;
	}

}
