/*
 * Turns pages of forum posts into rows of an expandable list: each group is one page and each
 * child is one post, shown with avatar, author, time and a body. The caller hands in the pages
 * through setPageList, plus the thread, tid, variables and postChange, before rows are bound.
 * getChildView reads the thread only for the first post of the first page, and passes tid and
 * postChange to every text view it builds. The body is built by stripping tags, pulling out the
 * first blockquote, then splitting on numeric attach markers so text views and images alternate in
 * marker order. Any attachments no marker refers to are added at the end.
 */
package com.obdatia.cdfaner.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.enumall.AvatarSizeEnum;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.ui.ReplyActivity;
import com.obdatia.cdfaner.ui.ThreadDetail2Activity;
import com.obdatia.cdfaner.util.DesityUtils;
import com.obdatia.cdfaner.vo.Variables;
import com.obdatia.cdfaner.vo.square.ForumVOAttachment;
import com.obdatia.cdfaner.vo.threaddetail.Post;
import com.obdatia.cdfaner.widget.ExtendedTextView;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThreadDetail2Adapter extends BaseExpandableListAdapter {

    private Context mContext;
    /**
     * Outer list holds pages, inner lists hold posts; while null the adapter reports zero groups.
     */
    private List<List<Post>> pageList = null;
    /**
     * Read only when the first post of the first page is bound, so it must be set before that row
     * appears.
     */
    private com.obdatia.cdfaner.vo.threaddetail.Thread thread;
    private String tid;
    private Variables variables;
    
	public Variables getVariables() {
        return variables;
    }

    public void setVariables(Variables variables) {
        this.variables = variables;
    }

    /**
     * Read once in the constructor; it caps attachment image widths and sets the thumbnail width
     * requested.
     */
    private int screenWidth = 0;

	private ExtendedTextView.PostChange postChange;

    public void setPostChange(ExtendedTextView.PostChange postChange) {
	    this.postChange = postChange;
    }

    public void setThread(com.obdatia.cdfaner.vo.threaddetail.Thread thread) {
		this.thread = thread;
	}

	public void setTid(String tid) {
        this.tid = tid;
    }

    /**
     * The context must be an Activity: it is cast here to read the display width and later to
     * start the reply screen for a result.
     */
    public ThreadDetail2Adapter(Context context) {
		this.mContext = context;
		this.screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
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
			convertView.setTag(holder);
		} else {
			// A recycled row keeps the views and visibility of the post it last showed, so every
			// field below is set again on each bind.
			holder = (ViewHolder) convertView.getTag();
		}

		final Post post = getChild(groupPosition, childPosition);

		String userAvatarUrl = HttpAPI.getUserAvatar(AvatarSizeEnum.SMALL, post.getAuthorid());
		// The avatar URL is cleared from the memory and disc caches before display, so each bind
		// loads the avatar again rather than reusing a cached copy.
		ImageLoader.getInstance().getMemoryCache().remove(userAvatarUrl);
		ImageLoader.getInstance().getDiscCache().delete(userAvatarUrl);
		ImageLoader.getInstance().displayImage(userAvatarUrl, holder.userAvatar, CDFanerApplication.getImageOptions());

		final String authorId = post.getAuthorid();
		final String authorName = post.getAuthor();

		holder.userAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(mContext, "AvatarClick");
			}
		});

		holder.username.setText(post.getAuthor() == null ? "" : post.getAuthor());
		// The post time may carry HTML markup, so it is rendered through Html.fromHtml instead of
		// shown as raw text.
		holder.postTime.setText(post.getDateline() == null ? "" : Html.fromHtml(post.getDateline()));

		// The first post of the first page is the thread's opening post: it shows the tip line
		// with reply and like counts and no reply button, while every other post shows the reply
		// button. Both branches set both visibilities, because a recycled row may come from the
		// other kind.
		if (groupPosition == 0 && childPosition == 0) {
            holder.tipLine.setVisibility(View.VISIBLE);
            holder.btnRelpy.setVisibility(View.GONE);
			holder.replies.setText(thread.getReplies());
			holder.likes.setText(String.valueOf(thread.getRecommendAdd()));
			// The thread counts as liked when its like value is non-empty and not "0"; that picks
			// the selected icon.
			if (!TextUtils.isEmpty(thread.getLike()) && !TextUtils.equals("0", thread.getLike())) {
				holder.iconLikes.setBackgroundResource(R.drawable.square_item_icon_like_sel);
			} else {
				holder.iconLikes.setBackgroundResource(R.drawable.icon_like);
			}
            holder.likes.setOnClickListener(new LikeClickListener(holder.likes, thread));
		} else {
            holder.tipLine.setVisibility(View.GONE);
            holder.btnRelpy.setVisibility(View.VISIBLE);
            holder.btnRelpy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped post and the shared variables travel in the intent, and the
                    // result returns to the hosting activity under its reply request code.
                    Intent intent = new Intent(mContext, ReplyActivity.class);
                    intent.putExtra("replyPost", post);
                    intent.putExtra("variables", variables);
                    ((Activity) mContext).startActivityForResult(intent, ThreadDetail2Activity.REQUESTCODE_REPLY);
                }
            });
        }

        // Clears the body views left by the post this recycled row last showed.
        holder.multiLine.removeAllViews();
		String content = post.getMessage();
		if (TextUtils.isEmpty(content)) {
			content = "";
		}

        //去FONT
        content = content.replaceAll("(?i)<font.*?>", "");
        // Example: "<font color=red>hi</font>" becomes "hi".
        content = content.replaceAll("(?i)</font>", "");
        //去div
        content = content.replaceAll("(?i)<div.*?>", "");
        content = content.replaceAll("(?i)</div>", "");
		//去换行
		content = content.replaceAll("\\r|\\n", "");
		//去脚本
		content = content.replaceAll("(?i)<script.*?/>|(?i)<script.*?>.*?</script>", "");
        //去本地图片
        content = content.replaceAll("(?i)<img.*?>", "");

		//处理带blockquote
		if (content.indexOf("<blockquote>") != -1 && content.indexOf("</blockquote>") != -1) {
			// Only the first quote is handled: the span runs from the first opening tag to the
			// first closing tag. Example: "x<blockquote>q</blockquote>y" leaves "xy" as content
			// and draws "q" as a quote box above the rest of the body. The indexOf checks match
			// the tags case-sensitively, while the removals after them ignore case.
			String substring = content.substring(content.indexOf("<blockquote>"), content.indexOf("</blockquote>") + "</blockquote>".length());
			if (substring != null) {
				content = content.replace(substring, "");
                substring = substring.replaceAll("(?i)<blockquote>","");
                substring = substring.replaceAll("(?i)</blockquote>", "");
                substring = substring.replaceAll("(?i)<font.*?>","");
                substring = substring.replaceAll("(?i)</font>", "");
				addExtendedTextView(holder.multiLine, substring, true);
			}
		}

		// Matches markers of the form [attach]123[/attach]; only all-digit ids count.
		Pattern p = Pattern.compile("\\[attach\\]\\d+\\[\\/attach\\]");
		Matcher m = p.matcher(content);
		HashMap<String, ForumVOAttachment> attachMap = new HashMap<String, ForumVOAttachment>();

		boolean attachHead = false;
		boolean attachEnd = false;

		//开始标签
		if (content.toLowerCase(Locale.CHINESE).replaceAll("^\\s+", "").startsWith("[attach]")) {
			attachHead = true;
		}

		//结束标签
		if (content.toLowerCase(Locale.CHINESE).replaceAll("\\s+$", "").endsWith("[/attach]")) {
			attachEnd = true;
		}

		List<String> attachIds = new ArrayList<String>();

		String attachId;
		// Every marker id is kept in text order, repeats included. An id with no matching
		// attachment still takes its place in the list, but attachMap returns null for it, so
		// addImage draws nothing there.
		while (m.find()) {
			attachId = m.group().replace("[attach]", "").replace("[/attach]", "");
			attachIds.add(attachId);
			if (post.getAttachements() != null) {
				for (ForumVOAttachment attachment : post.getAttachements()) {
					if (TextUtils.equals(attachment.getAid(),attachId)) {
						attachMap.put(attachId, attachment);
					}
				}
			}
		}

		// String.split drops trailing empty strings, so a closing marker adds no empty run; a
		// leading marker gives an empty first run instead.
		String[] splitStrings = content.split("\\[attach\\]\\d+\\[\\/attach\\]");

		int index = 0;
		// The image for a leading marker is drawn before any text.
		if (attachHead && attachIds.size() > index) {
			addImage(holder.multiLine, attachMap.get(attachIds.get(index)));
			index++;
		}

		// Text runs and marker images are interleaved: each run is followed by the next unused
		// marker id. Example: "a[attach]1[/attach]b[attach]2[/attach]" splits into ["a","b"], so
		// the output is a, image 1, b, image 2.
		// The blank run before a leading marker takes no image: that marker's image is drawn above.
		int first = attachHead && splitStrings.length > 0 && splitStrings[0].trim().isEmpty() ? 1 : 0;
		for (int j = first; j < splitStrings.length; j++) {
			String item = splitStrings[j];
			addExtendedTextView(holder.multiLine, item, false);

			//根据id添加
			if (attachIds.size() > index) {
				addImage(holder.multiLine, attachMap.get(attachIds.get(index)));
				index++;
			}
		}

		// Markers left over after the last run, such as several adjacent markers that produce no
		// runs between them, are appended in order; index then equals the list size, so the tail
		// block below adds nothing more.
		if (attachIds.size() > index) {
			for (; index < attachIds.size(); index++) {
				addImage(holder.multiLine, attachMap.get(attachIds.get(index)));
			}

		}

		if (attachEnd && attachIds.size() > index) {
			addImage(holder.multiLine, attachMap.get(attachIds.get(index)));
			index++;
		}

		// Attachments that no marker named are added after the body in list order. Example: with
		// markers for aid 1 only and attachments 1 and 2, image 2 comes last.
		if (post.getAttachements() != null) {
			for (ForumVOAttachment attachment : post.getAttachements()) {
				if (attachMap.get(attachment.getAid()) == null) {
					addImage(holder.multiLine, attachment);
				}
			}
		}

		return convertView;
	}

	/**
	 * Draws nothing unless the attachment exists and both its url and file part are non-empty.
	 */
	private void addImage(LinearLayout multiLine, ForumVOAttachment attachmentVO) {
		if (attachmentVO != null && !TextUtils.isEmpty(attachmentVO.getUrl()) && !TextUtils.isEmpty(attachmentVO.getAttachement())) {
			int w = ViewGroup.LayoutParams.MATCH_PARENT;
			int h = ViewGroup.LayoutParams.WRAP_CONTENT;
			int maxWidth = screenWidth - 10;

			// Width and height, when both present, must be decimal integer strings, or
			// Integer.valueOf throws. Wider images are scaled to fit: with screenWidth 1080,
			// maxWidth is 1070; a 1440x900 image gets ratio 1070/1440 ≈ 0.743, giving 1070x668.
			// Without both sizes the view fills the width and wraps its height.
			if (!TextUtils.isEmpty(attachmentVO.getWidth()) && !TextUtils.isEmpty(attachmentVO.getHeight()) ) {
				if (Integer.valueOf(attachmentVO.getWidth()) > maxWidth) {
					double ratio = (0.0 + maxWidth) / Integer.valueOf(attachmentVO.getWidth());
					h = (int) (Integer.valueOf(attachmentVO.getHeight()) * ratio);
					w = maxWidth;
				} else {
					w = Integer.valueOf(attachmentVO.getWidth());
					h = Integer.valueOf(attachmentVO.getHeight());
				}
			}

			ImageView iv = createImageView(w, h);
			// The full file URL is url followed by the attachment path; the thumbnail is requested
			// at screen width minus 10dp.
			String thumb = HttpAPI.getThumbUrl(attachmentVO.getUrl() + attachmentVO.getAttachement(), screenWidth - DesityUtils.dip2px(mContext, 10), 0);
			iv.setImageResource(R.drawable.bg_imageloader);
			ImageLoader.getInstance().displayImage(thumb, iv, CDFanerApplication.getImageOptions());
			multiLine.addView(iv);
		}
	}

	/**
	 * Builds an image view with 5dp top and bottom margins and a light grey background;
	 * CENTER_INSIDE keeps the loaded image whole inside the computed box.
	 */
	private ImageView createImageView(int w, int h) {
		ImageView iv = new ImageView(mContext);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);

		layoutParams.setMargins(DesityUtils.dip2px(mContext, 0), DesityUtils.dip2px(mContext, 5),
				DesityUtils.dip2px(mContext, 0), DesityUtils.dip2px(mContext, 5));
		iv.setLayoutParams(layoutParams);
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iv.setImageResource(R.drawable.bg_imageloader);
		iv.setBackgroundColor(Color.rgb(0xf2,0xf2,0xf2));

		return iv;
	}

    /**
     * Repeats until neither end starts or ends with a <br> tag or newline, each allowing one
     * whitespace character on either side. Leading breaks are removed one per pass before any
     * trailing break is tried. Example: "<br/><br>hi<br />" becomes "hi".
     */
    private String replace(String content) {
        boolean flag = true;
        while (flag) {
            if (content.matches("^\\s?<br\\s?/?>\\s?.*?$")) {
                content = content.replaceFirst("\\s?<br\\s?/?>\\s?", "");
            }  else if (content.matches("^\\s?\\n\\s?.*?$")) {
                content = content.replaceFirst("\\s?\\n\\s?", "");
            } else if (content.matches("^.*?\\s?<br\\s?/?>\\s?$")) {
                content = content.replaceFirst("\\s?<br\\s?/?>\\s?$", "");
            } else if (content.matches("^.*?\\s?\\n\\s?$")) {
                content = content.replaceFirst("\\s?\\n\\s?$", "");
            } else {
                flag = false;
            }
        }
        return content;
    }

	/**
	 * Empty text adds no view, so empty runs between adjacent markers leave no gap.
	 */
	private void addExtendedTextView(LinearLayout multiLine, String text, boolean blockquote) {
		if (!TextUtils.isEmpty(text)) {
            text = replace(text);

			ExtendedTextView ext = new ExtendedTextView(mContext);
            ext.setTid(tid);
			LinearLayout.LayoutParams extLayoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			extLayoutParams.setMargins(DesityUtils.dip2px(mContext, 0), DesityUtils.dip2px(mContext, 10),
					DesityUtils.dip2px(mContext, 0), 0);
			ext.setLayoutParams(extLayoutParams);

			// The 16dp size is converted to pixels first, so the pixel unit is passed to
			// setTextSize.
			ext.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesityUtils.dip2px(mContext, 16));
			ext.setTextColor(Color.parseColor("#333333"));
			ext.setLineSpacing(3, 1);
			ext.setSingleLine(false);

			ext.setPostChange(postChange);

			// Quote styling is applied after the defaults, replacing the dark text colour with
			// grey on a rounded background.
			if (blockquote) {
				ext.setTextColor(Color.rgb(0x66, 0x66, 0x66));
				ext.setBackgroundResource(R.drawable.shape_efefef_roundrect);
				ext.setPadding(5,5,5,5);
			}

			if (text == null) {
				text = "";
			}
			ext.setLinkeAndImageText(text);
			// Keeps the text view from taking clicks or focus, so these stay with the list row.
			ext.setClickable(false);
			ext.setFocusable(false);
			ext.setFocusableInTouchMode(false);

			multiLine.addView(ext);
		}
	}

	public void setPageList(List<List<Post>> pageList) {
		this.pageList = pageList;
	}

	@Override
	public int getGroupCount() {
		return pageList == null ? 0 : pageList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Expects setPageList to have been called; a null page yields no children.
		return pageList.get(groupPosition) == null ? 0 : pageList.get(groupPosition).size();
	}

	@Override
	public List<Post> getGroup(int groupPosition) {
		return pageList.get(groupPosition);
	}

	@Override
	public Post getChild(int groupPosition, int childPosition) {
		return pageList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are the page numbers starting at 1.
		return groupPosition + 1;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The child id is the post's tid parsed as a long. A tid that is null or not numeric
		// leaves it at 0. hasStableIds returns false, so the list does not rely on these ids.
		long tid = 0;
		try {
			tid = Long.valueOf(getChild(groupPosition, childPosition).getTid());
		} catch (Exception e) {
		}
		return tid;
	}

	@Override
	public boolean hasStableIds() {

		return false;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		final GroupHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.group_item, null);
			holder = new GroupHolder();
			holder.groupContent = (TextView) convertView.findViewById(R.id.group_tv);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}

		// The header reads "page N" with N starting at 1, but the view is hidden, so groups only
		// split posts into pages.
		holder.groupContent.setText("第" + (groupPosition + 1) + "页");
        convertView.setVisibility(View.GONE);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Caches a post row's subviews so a recycled row is rebound without a fresh findViewById for
	 * each field.
	 */
	private class ViewHolder {
		ImageButton btnRelpy;
		ImageView iconLikes;
		ImageView userAvatar;
		LinearLayout multiLine;
		TextView username;
		TextView postTime;
		TextView replies;
		TextView likes;
        RelativeLayout tipLine;
	}

	private class GroupHolder {
		TextView groupContent;
	}

    /**
     * Keeps the likes count view and the thread it was bound for.
     */
    private class LikeClickListener implements View.OnClickListener {

        private TextView tv;
        private com.obdatia.cdfaner.vo.threaddetail.Thread forum;

        public LikeClickListener(TextView tv, com.obdatia.cdfaner.vo.threaddetail.Thread forum) {
            this.tv = tv;
            this.forum = forum;
        }

        @Override
        public void onClick(View v) {
        }

    }

}
