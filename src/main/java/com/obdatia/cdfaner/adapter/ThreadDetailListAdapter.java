/*
 * Binds a list of ForumVO threads to square_item rows. Each row shows the avatar, author, time
 * with board name, message text rendered from HTML, and reply and like counts. A strip holds up to
 * three 60dp thumbnails, plus a total-count label when there are more than three attachments.
 * setForumList stores the caller's list as is, and every row method reads it directly. A thumbnail
 * tap passes its full image URL to the optional ShowImage callback, the avatar only logs an
 * analytics event, and the like icon goes to LikeClickListener, which only prints a line.
 */
package com.obdatia.cdfaner.adapter;

import android.content.Context;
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
import com.obdatia.cdfaner.util.DesityUtils;
import com.obdatia.cdfaner.vo.square.ForumVO;
import com.obdatia.cdfaner.vo.square.ForumVOAttachment;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ThreadDetailListAdapter extends BaseAdapter {

    private Context mContext;

    /**
     * Null until setForumList is called; getCount treats null as zero rows.
     */
    private List<ForumVO> forumList = null;

    private ShowImage showImage;

    /**
     * The context is only used for inflation, dp conversion and analytics, so no Activity cast is
     * made here.
     */
    public ThreadDetailListAdapter(Context applicationContext) {
        this.mContext = applicationContext;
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

        // A null or non-numeric tid throws NumberFormatException here, since the parse is not
        // wrapped.
        return Long.valueOf(this.getItem(position).getTid());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // Any non-null convertView is reused, and its tag is assumed to be this adapter's
        // ViewHolder.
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
            holder.postTime = (TextView) convertView.findViewById(R.id.pub_time);
            holder.replies = (TextView) convertView.findViewById(R.id.reply_num);
            holder.threadContent = (TextView) convertView.findViewById(R.id.description);
            holder.userAvatar = (ImageView) convertView.findViewById(R.id.user_avatar);
            holder.username = (TextView) convertView.findViewById(R.id.user_name);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ForumVO forumVO = this.getItem(position);

        // The avatar click only records an analytics event.
        holder.userAvatar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                MobclickAgent.onEvent(mContext, "AvatarClick");
            }
        });

        String userAvatarUrl = HttpAPI.getUserAvatar(AvatarSizeEnum.SMALL, forumVO.getAuthorid());
        ImageLoader.getInstance().displayImage(userAvatarUrl, holder.userAvatar,
                CDFanerApplication.getImageOptions());

        holder.username.setText(forumVO.getAuthor());
        // Concatenating the Spanned dateline with a String keeps only its plain text before the
        // board name is appended; a null dateline blanks the whole line, board name included.
        holder.postTime.setText(forumVO.getDateline() == null ? "" : Html.fromHtml(forumVO
                .getDateline()) + " 发表于" + forumVO.getBoardname());
        holder.threadContent.setText(forumVO.getMessage() == null ? "" : Html.fromHtml(forumVO
                .getMessage()));
        holder.replies.setText(forumVO.getReplies());

        holder.likes.setText(String.valueOf(forumVO.getRecommendAdd()));

        // An empty or "0" like value shows the plain icon as the background; any other value shows
        // the selected one.
        if (TextUtils.isEmpty(forumVO.getLike()) || TextUtils.equals("0", forumVO.getLike())) {
            holder.iconLikes.setBackgroundResource(R.drawable.icon_like);
        } else {
            holder.iconLikes.setBackgroundResource(R.drawable.square_item_icon_like_sel);
        }

        // A new listener is created on each bind, tied to this row's like count view and thread.
        holder.iconLikes.setOnClickListener(new LikeClickListener(holder.likes, forumVO));

        // All three thumbnails and the label are hidden first, so a recycled row does not keep
        // thumbnails from a thread with more attachments. With 2 attachments, image1 and image2
        // show; with 5, all three show and the label reads the total, 5.
        if (forumVO.getAttachements() != null && forumVO.getAttachements().size() != 0) {
            holder.multiImageLine.setVisibility(View.VISIBLE);

            holder.image1.setVisibility(View.GONE);
            holder.image2.setVisibility(View.GONE);
            holder.image3.setVisibility(View.GONE);
            holder.imageMore.setVisibility(View.GONE);
            if (forumVO.getAttachements().size() > 0) {
                holder.image1.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(getThumbImageUrl(forumVO, 0), holder.image1,
                        CDFanerApplication.getImageOptions());
                holder.image1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click passes the attachment's base url with its file path, like the
                        // thumbnail.
                        if (showImage != null)
                            showImage.onShow(forumVO.getAttachements().get(0).getUrl()
                                    + forumVO.getAttachements().get(0).getAttachement());
                    }
                });
            }

            if (forumVO.getAttachements().size() > 1) {
                holder.image2.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(getThumbImageUrl(forumVO, 1), holder.image2,
                        CDFanerApplication.getImageOptions());
                holder.image2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (showImage != null)
                            showImage.onShow(forumVO.getAttachements().get(1).getUrl()
                                    + forumVO.getAttachements().get(1).getAttachement());
                    }
                });
            }

            if (forumVO.getAttachements().size() > 2) {
                holder.image3.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(getThumbImageUrl(forumVO, 2), holder.image3,
                        CDFanerApplication.getImageOptions());
                holder.image3.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (showImage != null)
                            showImage.onShow(forumVO.getAttachements().get(2).getUrl()
                                    + forumVO.getAttachements().get(2).getAttachement());
                    }
                });
            } else {
                holder.image3.setVisibility(View.GONE);
            }

            // The label appears only past three attachments and shows the full count, not the
            // number left out.
            if (forumVO.getAttachements().size() > 3) {
                holder.imageMore.setVisibility(View.VISIBLE);
                holder.imageMore.setText("全部" + forumVO.getAttachements().size() + "张图片");
            } else {
                holder.imageMore.setVisibility(View.GONE);
            }
        } else {
            // Without attachments, the whole thumbnail strip is hidden.
            holder.multiImageLine.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Builds a 60dp square thumbnail URL from the attachment's base url plus file path; pos must
     * be below the attachment count.
     */
    private String getThumbImageUrl(ForumVO forumVO, int pos) {
        return HttpAPI.getThumbUrl(forumVO.getAttachements().get(pos).getUrl()
                + forumVO.getAttachements().get(pos).getAttachement(), DesityUtils.dip2px(
                mContext, 60), DesityUtils.dip2px(mContext, 60));
    }

    /**
     * Keeps the row's like count view and thread; onClick only writes a line to standard output.
     */
    private class LikeClickListener implements OnClickListener {

        private TextView tv;

        private ForumVO forum;

        public LikeClickListener(TextView tv, ForumVO forum) {
            this.tv = tv;
            this.forum = forum;
        }

        @Override
        public void onClick(View v) {

            System.out.println("点击喜欢");
        }
    }

    /**
     * Stores the given list without copying and does not notify the list view.
     */
    public void setForumList(List<ForumVO> forumList) {

        this.forumList = forumList;
    }

    /**
     * Receives the full URL of the tapped thumbnail's attachment.
     */
    public static interface ShowImage {
        public void onShow(String imageUrl);
    }

    public void setShowImage(ShowImage showImage) {

        this.showImage = showImage;
    }

    /**
     * Row views cached as the convertView tag; shadows the package-level ViewHolder inside this
     * adapter.
     */
    private class ViewHolder {
        TextView likes, replies, postTime, username, threadContent, imageMore;
        LinearLayout multiImageLine;
        ImageView userAvatar, iconLikes, image1, image2, image3;
    }
}
