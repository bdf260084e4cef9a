/*
 * Renders one thread's posts as list rows whose body is a vertical stack of text views and images
 * built from each post's HTML message. Row 0 acts as the thread head: it shows reply and like
 * counts with like and reply icons, and reports a share image URL through ShareImageInfo. Other
 * rows get a reply button that passes their post to ReplyActivity. The message is stripped of
 * several tags, its first quoted block is drawn first, and the rest is split on
 * [attach]id[/attach] markers with matching images interleaved. The thread, tid and listeners are
 * read at bind and click time, so set them before rows draw.
 */
package com.obdatia.cdfaner.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.enumall.AvatarSizeEnum;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.ui.PersonalPageActivity;
import com.obdatia.cdfaner.ui.ReplyActivity;
import com.obdatia.cdfaner.ui.ThreadDetailActivity;
import com.obdatia.cdfaner.util.DesityUtils;
import com.obdatia.cdfaner.vo.Variables;
import com.obdatia.cdfaner.vo.square.ForumVOAttachment;
import com.obdatia.cdfaner.vo.threaddetail.Post;
import com.obdatia.cdfaner.vo.threaddetail.Thread;
import com.obdatia.cdfaner.widget.ExtendedTextView;
import com.obdatia.cdfaner.widget.ExtendedTextView.PostChange;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThreadDetailAdapter extends BaseAdapter {

    /**
     * Must be an Activity: the constructor casts it to read the screen width, and reply clicks
     * call startActivityForResult on it.
     */
    private Context mContext;

    /**
     * Created once and only refilled in place by setPageList, so getItem indexes the flattened
     * posts of all loaded pages.
     */
    private List<Post> postList = new ArrayList<Post>();

    private ShowImage showImage;

    /**
     * Screen width in pixels, read once in the constructor; addImage subtracts 30dp from it to get
     * the widest an image may be drawn.
     */
    private int screenWidth;

    /**
     * Handed to every ExtendedTextView this adapter creates.
     */
    private String tid;

    /**
     * Set by setLikeListener and attached only to row 0's like icon.
     */
    private OnClickListener likeClickListener;

    /**
     * Read for row 0's counts and like state and inside every reply click, so it must be set
     * before the list binds any row.
     */
    private Thread thread;

    private Variables variables;

    /**
     * Passed to each ExtendedTextView in the message stack.
     */
    private PostChange postChange;

    /**
     * Optional; when set, it receives the share image URL each time row 0 is bound.
     */
    private ShareImageInfo shareImageInfo;

    public Variables getVariables() {
        return variables;
    }

    public void setVariables(Variables variables) {
        this.variables = variables;
    }

    public void setPostChange(PostChange postChange) {
        this.postChange = postChange;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    /**
     * Throws ClassCastException unless mContext is an Activity.
     */
    public ThreadDetailAdapter(Context mContext) {
        this.mContext = mContext;
        screenWidth = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
    }

    @Override
    public int getCount() {
        return postList == null ? 0 : postList.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A convertView without a holder tag is not reused; a fresh detail_item row is inflated
        // instead.
        if (null == convertView || null == convertView.getTag()) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.detail_item, null);
            holder.iconLikes = (ImageView) convertView.findViewById(R.id.like_icon);
            holder.likes = (TextView) convertView.findViewById(R.id.like_num);
            holder.multiLine = (LinearLayout) convertView.findViewById(R.id.multiple_line);
            holder.postTime = (TextView) convertView.findViewById(R.id.pub_time);
            holder.replies = (TextView) convertView.findViewById(R.id.reply_num);
            holder.userAvatar = (ImageView) convertView.findViewById(R.id.user_avatar);
            holder.username = (TextView) convertView.findViewById(R.id.user_name);
            holder.tipLine = (RelativeLayout) convertView.findViewById(R.id.tip_line);
            holder.btnRelpy = (ImageButton) convertView.findViewById(R.id.btn_reply);
            holder.replyIcon = (ImageView) convertView.findViewById(R.id.reply_icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Throws IndexOutOfBoundsException when position is beyond the flattened list.
        final Post post = this.getItem(position);

        String userAvatarUrl = HttpAPI.getUserAvatar(AvatarSizeEnum.SMALL, post.getAuthorid());
        ImageLoader.getInstance().displayImage(userAvatarUrl, holder.userAvatar,
                CDFanerApplication.getImageOptions());

        final String authorid = post.getAuthorid();
        final String author = post.getAuthor();
        holder.userAvatar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                MobclickAgent.onEvent(mContext, "AvatarClick");

                Intent intent = new Intent(mContext, PersonalPageActivity.class);

                intent.putExtra("is_mine", false);
                intent.putExtra("uid", authorid);
                mContext.startActivity(intent);
            }
        });

        holder.username.setText(post.getAuthor() == null ? "" : post.getAuthor());

        // The dateline may contain HTML markup, so it is rendered through Html.fromHtml; null
        // shows as empty text.
        holder.postTime.setText(post.getDateline() == null ? "" : Html.fromHtml(post.getDateline()));

        // Both branches set tipLine and btnRelpy visibility because a recycled row may come from
        // the other kind of position.
        if (position == 0) {
            holder.tipLine.setVisibility(View.VISIBLE);
            holder.btnRelpy.setVisibility(View.GONE);

            holder.replies.setText(thread.getReplies());

            holder.likes.setText(String.valueOf(thread.getRecommendAdd()));
            // An empty or "0" like value shows the plain icon; any other value shows the selected
            // one.
            if (TextUtils.isEmpty(thread.getLike()) || TextUtils.equals("0", thread.getLike())) {
                holder.iconLikes.setImageResource(R.drawable.icon_like);
            } else {
                holder.iconLikes.setImageResource(R.drawable.square_item_icon_like_sel);
            }

            holder.iconLikes.setOnClickListener(likeClickListener);

            // Replying from the head row sends no replyPost extra, so the reply targets the thread
            // itself.
            holder.replyIcon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(mContext, ReplyActivity.class);
                    intent.putExtra("thread_user", thread.getAuthor());
                    // Both reply paths use REQUESTCODE_REPLY, so the hosting activity handles
                    // replies to the thread and to a single post with one result code.
                    intent.putExtra("variables", variables);
                    ((Activity) mContext).startActivityForResult(intent, ThreadDetailActivity.REQUESTCODE_REPLY);
                }
            });

        } else {
            holder.tipLine.setVisibility(View.GONE);
            holder.btnRelpy.setVisibility(View.VISIBLE);

            // The listener captures this row's post, so each reply goes to the post bound at that
            // moment.
            holder.btnRelpy.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ReplyActivity.class);
                    intent.putExtra("replyPost", post);
                    intent.putExtra("thread_user", thread.getAuthor());
                    intent.putExtra("variables", variables);
                    ((Activity) mContext).startActivityForResult(intent, ThreadDetailActivity.REQUESTCODE_REPLY);
                }
            });
        }

        // 开始处理 multiline 部分
        holder.multiLine.removeAllViews();

        // Null or empty messages become "" so the regex steps below never see null.
        String message = post.getMessage();
        message = TextUtils.isEmpty(message) ? "" : message;
        // Font and div tags are removed with their attributes, case-insensitively, while the text
        // between them is kept.
        message = message.replaceAll("(?i)<font.*?>", "");
        message = message.replaceAll("(?i)</font>", "");
        message = message.replaceAll("(?i)<div.*?>", "");
        message = message.replaceAll("(?i)</div>", "");
        // Line breaks go first because '.' does not match a newline without DOTALL; a script block
        // spanning lines would otherwise survive the next step.
        message = message.replaceAll("\\r|\\n", "");
        message = message.replaceAll("(?i)<script.*?/>|(?i)<script.*?>.*?</script>", "");
        // Inline img tags are dropped; pictures come only from the post's attachments below.
        message = message.replaceAll("(?i)<img.*?>", "");

        // Only the first quoted block is lifted out. For "a<blockquote>q</blockquote>b" the
        // substring runs from index 1 to 14 + 13, the length of "</blockquote>", giving the whole
        // block; the message becomes "ab" and "q" is drawn as a grey view.
        if (message.indexOf("<blockquote>") != -1 && message.indexOf("</blockquote>") != -1) {
            String blockquote = message.substring(message.indexOf("<blockquote>"),
                    message.indexOf("</blockquote>") + 13);
            if (blockquote != null) {
                // replace removes every copy of that exact block text from the message, not only
                // the first.
                message = message.replace(blockquote, "");

                blockquote = blockquote.replaceAll("(?i)<blockquote>", "");
                blockquote = blockquote.replaceAll("(?i)</blockquote>", "");
                blockquote = blockquote.replaceAll("(?i)<font.*?>", "");
                blockquote = blockquote.replaceAll("(?i)</font>", "");

                // The quote view is added before any body text or image, so it sits at the top of
                // the stack.
                this.addExtendedTextView(holder.multiLine, blockquote, true);
            }
        }

        // Matches lower-case markers with a numeric id, such as [attach]12[/attach]; the same
        // pattern later splits the message.
        String attachRegEx = "\\[attach\\]\\d+\\[\\/attach\\]";
        Pattern pattern = Pattern.compile(attachRegEx);

        Matcher matcher = pattern.matcher(message);

        HashMap<String, ForumVOAttachment> attachementsMap = new HashMap<String, ForumVOAttachment>();

        // Leading whitespace is ignored, so "  [attach]3[/attach]hi" still counts as starting with
        // a marker.
        boolean startWith = message.toLowerCase(Locale.CHINESE).replaceAll("^\\s+", "")
                .startsWith("[attach]");
        boolean endWith = message.toLowerCase(Locale.CHINESE).replaceAll("\\s+$", "")
                .endsWith("[/attach]");

        // Marker ids in order of appearance; a repeated marker is listed twice and draws its image
        // twice.
        List<String> attachments = new ArrayList<String>();

        while (matcher.find()) {
            String currentAttachement = matcher.group().replace("[attach]", "")
                    .replace("[/attach]", "");
            attachments.add(currentAttachement);

            if (post.getAttachements() != null && post.getAttachements().size() > 0) {
                for (ForumVOAttachment attachment : post.getAttachements()) {
                    // Only ids matching one of the post's attachments enter the map; if two
                    // attachments share an aid, the later one wins.
                    if (TextUtils.equals(attachment.getAid(), currentAttachement)) {
                        attachementsMap.put(currentAttachement, attachment);
                    }
                }
            }
        }

        // interleave the text segments with the attachments referenced between them
        String sources[] = message.split(attachRegEx);
        // Index of the next marker id whose image has not been drawn yet.
        int attachIndex = 0;

        // A leading marker's image is drawn before any text.
        if (startWith) {
            if (attachments.size() > attachIndex) {
                addImage(holder.multiLine, attachementsMap.get(attachments.get(attachIndex)));
                attachIndex++;
            }
        }

        // The blank piece before a leading marker takes no image: that marker's image is drawn above.
        int first = startWith && sources.length > 0 && sources[0].trim().isEmpty() ? 1 : 0;
        // For "a[attach]1[/attach]b" the pieces are "a" and "b", so the stack becomes a, image 1,
        // b.
        for (int i = first; i < sources.length; i++) {
            String text = sources[i];

            // Empty pieces, as between two adjacent markers, add no text view but still let the
            // next image be drawn.
            addExtendedTextView(holder.multiLine, text, false);

            if (attachments.size() > attachIndex) {
                addImage(holder.multiLine, attachementsMap.get(attachments.get(attachIndex)));
                attachIndex++;
            }
        }

        // String.split drops trailing empty pieces, so markers at the end of the message get no
        // piece of their own. For "x[attach]1[/attach][attach]2[/attach]" the only piece is "x",
        // which draws image 1, and this loop draws image 2.
        if (attachments.size() > attachIndex) {
            while (attachIndex < attachments.size()) {
                ForumVOAttachment attachment = attachementsMap.get(attachments.get(attachIndex));
                addImage(holder.multiLine, attachment);
                attachIndex++;
            }
        }

        if (endWith) {
            if (attachments.size() > attachIndex) {
                addImage(holder.multiLine, attachementsMap.get(attachments.get(attachIndex)));
                attachIndex++;
            }

        }

        // Attachments that no marker referenced are appended after the message, in the post's
        // attachment order.
        if (post.getAttachements() != null && post.getAttachements().size() > 0) {
            for (ForumVOAttachment attachment : post.getAttachements()) {
                if (attachementsMap.get(attachment.getAid()) == null) {
                    addImage(holder.multiLine, attachment);
                }
            }
        }

        // The share image is the first marker's attachment at full size rather than thumbnail;
        // when that marker has no matching attachment, or there are no markers, null is sent.
        if (position == 0) {

            String shareImageUrl = null;

            if (attachments != null && attachments.size() > 0
                    && (attachementsMap.get(attachments.get(0)) != null)) {
                shareImageUrl = attachementsMap.get(attachments.get(0)).getUrl()
                        + attachementsMap.get(attachments.get(0)).getAttachement();
            }

            // The callback fires on every bind of row 0, so it sees a fresh value whenever the
            // list redraws that row.
            if (shareImageInfo != null)
                shareImageInfo.setShareImageUrl(shareImageUrl);
            
        }

        return convertView;
    }

    public void setShareImageInfo(ShareImageInfo shareImageInfo) {
        this.shareImageInfo = shareImageInfo;
    }

    /**
     * Adds nothing when the attachment is null, which happens when a marker id had no match, or
     * when its url or file path is empty.
     */
    private void addImage(LinearLayout multiLine, final ForumVOAttachment attachment) {

        if (attachment == null || TextUtils.isEmpty(attachment.getUrl())
                || TextUtils.isEmpty(attachment.getAttachement()))
            return;

        // Widest allowed image: screen width minus 30dp.
        int width = screenWidth - DesityUtils.dip2px(mContext, 30);
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // With both sizes known, wider images scale down and narrower ones keep their own size. On
        // a 1080px screen where 30dp is 90px, a 1980x1000 image gets scale 990/1980 = 0.5 and is
        // drawn 990x500; a 600x400 image stays 600x400. A non-numeric size throws
        // NumberFormatException out of getView.
        if (!TextUtils.isEmpty(attachment.getWidth()) && !TextUtils.isEmpty(attachment.getHeight())) {
            if (Integer.valueOf(attachment.getWidth()) > width) {
                double scale = (width + 0.0) / Integer.valueOf(attachment.getWidth());
                height = (int) (Integer.valueOf(attachment.getHeight()) * scale);

            } else {
                width = Integer.valueOf(attachment.getWidth());
                height = Integer.valueOf(attachment.getHeight());

            }

        } else {
            // Without both sizes, the image spans the row and its height follows the loaded
            // picture.
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        final ImageView imageView = createImageView(width, height);
        // The thumbnail is requested at the computed width, with 0 for height.
        final String imageUrl = HttpAPI.getThumbUrl(attachment.getUrl()
                + attachment.getAttachement(), width, 0);
        imageView.setImageResource(R.drawable.bg_imageloader);

        // The click listener is attached only if showImage was set before this row was bound; it
        // gets the full image URL and the thumbnail URL.
        if (showImage != null) {
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImage.show(attachment.getUrl() + attachment.getAttachement(), imageUrl);
                }
            });
        }

        ImageLoader.getInstance().displayImage(imageUrl, imageView,
                CDFanerApplication.getImageOptions());
        multiLine.addView(imageView);

    }

    /**
     * Builds a horizontally centred image view with 5dp top and bottom margins, a placeholder
     * image and light grey background, and focus turned off so it does not take focus away from
     * the list row.
     */
    private ImageView createImageView(int width, int height) {
        ImageView imageView = new ImageView(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(DesityUtils.dip2px(mContext, 0), DesityUtils.dip2px(mContext, 5),
                DesityUtils.dip2px(mContext, 0), DesityUtils.dip2px(mContext, 5));
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageResource(R.drawable.bg_imageloader);
        imageView.setBackgroundColor(Color.rgb(242, 242, 242));
        imageView.setFocusable(false);
        imageView.setFocusableInTouchMode(false);
        return imageView;
    }

    /**
     * Trims <br>, <br/>, <br /> and newlines from both ends, one per pass, each with at most one
     * space on either side. For " <br/><br>text<br />" the passes give "<br>text<br />", then
     * "text<br />", then "text". Each pass shortens the string, so the loop ends.
     */
    private String replace(String str) {
        boolean isReg = true;

        while (isReg) {
            if (str.matches("^\\s?<br\\s?/?>\\s?.*?$")) {
                str = str.replaceFirst("\\s?<br\\s?/?>\\s?", "");
                continue;
            }

            if (str.matches("^\\s?\\n\\s?.*?$")) {
                str = str.replaceFirst("\\s?\\n\\s?", "");
                continue;
            }

            if (str.matches("^.*?\\s?<br\\s?/?>\\s?$")) {
                str = str.replaceFirst("\\s?<br\\s?/?>\\s?$", "");
                continue;
            }

            if (str.matches("^.*?\\s?\\n\\s?$")) {
                str = str.replaceFirst("\\s?\\n\\s?$", "");
                continue;
            }
            isReg = false;
        }

        return str;
    }

    /**
     * Null or empty text adds no view; otherwise the text is trimmed of line-break tags and added
     * full width, 10dp below the previous child.
     */
    private void addExtendedTextView(LinearLayout multiLine, String text, boolean blockquote) {
        if (TextUtils.isEmpty(text))
            return;

        text = replace(text);

        ExtendedTextView textView = new ExtendedTextView(mContext);
        textView.setTid(tid);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(DesityUtils.dip2px(mContext, 0), DesityUtils.dip2px(mContext, 10),
                DesityUtils.dip2px(mContext, 0), 0);
        textView.setLayoutParams(params);
        // The size is converted from 16dp to pixels here and passed as a pixel size.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesityUtils.dip2px(mContext, 16));
        textView.setTextColor(Color.parseColor("#333333"));
        textView.setLineSpacing(3f, 1f);
        textView.setSingleLine(false);
        textView.setPostChange(postChange);

        // Quoted text gets grey text, a rounded background and 5px padding, in raw pixels rather
        // than dp.
        if (blockquote) {
            textView.setTextColor(Color.rgb(102, 102, 102));
            textView.setBackgroundResource(R.drawable.shape_efefef_roundrect);
            textView.setPadding(5, 5, 5, 5);
        }

        textView.setLinkeAndImageText(text == null ? "" : text);

        textView.setClickable(false);
        textView.setFocusable(false);
        textView.setFocusableInTouchMode(false);
        multiLine.addView(textView);
    }

    /**
     * Clears the list, then flattens the pages into it in order; it does not call
     * notifyDataSetChanged, so the list view updates only once the caller notifies it. A null page
     * throws NullPointerException.
     */
    public void setPageList(List<List<Post>> postListAll) {

        postList.clear();
        for (List<Post> posts : postListAll) {
            postList.addAll(posts);
        }
    }

    @Override
    public long getItemId(int position) {
        // Parses the post's tid as a long; a null or non-numeric tid is caught and gives 0.
        long id = 0;

        try {
            id = Long.valueOf(this.getItem(position).getTid());
        } catch (Exception e) {
        }

        return id;
    }

    @Override
    public Post getItem(int position) {
        return postList.get(position);
    }

    /**
     * Receives the full image URL and its thumbnail URL when an inline image is tapped.
     */
    public static interface ShowImage {
        public void show(final String imageUrl, final String thumbUrl);
    }

    /**
     * Receives row 0's share image URL, or null when the first marker has no matching attachment.
     */
    public static interface ShareImageInfo {
        public void setShareImageUrl(String imageUrl);
    }

    public void setShowImage(ShowImage showImage) {
        this.showImage = showImage;
    }

    public void setLikeListener(OnClickListener onClickListener) {
        this.likeClickListener = onClickListener;
    }

    /**
     * Holds row views and is stored as the convertView tag; inside this adapter it shadows the
     * package-level ViewHolder class.
     */
    private class ViewHolder {
        TextView likes, replies, postTime, username;
        LinearLayout multiLine;
        ImageView userAvatar, iconLikes, replyIcon;
        RelativeLayout tipLine;
        ImageButton btnRelpy;
    }

}
