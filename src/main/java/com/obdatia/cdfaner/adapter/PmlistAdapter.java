/*
 * Feeds an expandable list in which each group is a key/value entry: the String key becomes the
 * group's header text and the list of Message objects becomes that group's children. Each child
 * row inflates one layout that holds two alternative bubbles and shows only one of them, the "to"
 * side when the logged-in member's uid matches the message's sender id and the "from" side
 * otherwise. Message HTML is rewritten before rendering, times are built from second-based
 * datelines, and avatars load through ImageLoader. Tapping an avatar opens PersonalPageActivity.
 * setList supplies the data, and getGroupCount reports zero while no list is set.
 */
package com.obdatia.cdfaner.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.enumall.AvatarSizeEnum;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.ui.PersonalPageActivity;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.vo.MyEntry;
import com.obdatia.cdfaner.vo.message.Message;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.List;

/**
 * 私信消息列表 
 */
public class PmlistAdapter extends BaseExpandableListAdapter {
	/**
	 * Groups in display order, each entry's key is the header text and its value the messages
	 * under it; stays null until setList is called.
	 */
	private List<MyEntry<String, List<Message>>> list ;
	private Context context ;
	
	public PmlistAdapter(Context context){
		this.context = context ;
	}
	
	
	public List<MyEntry<String, List<Message>>> getList() {
		return list;
	}

	public void setList(List<MyEntry<String, List<Message>>> list) {
		this.list = list;
	}


	@Override
	public int getGroupCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null entry or a null message list counts as zero children instead of throwing.
		return list.get(groupPosition) == null || list.get(groupPosition).getValue() == null ? 0 : list.get(groupPosition).getValue().size();
	}

	@Override
	public MyEntry<String,List<Message>> getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@Override
	public Message getChild(int groupPosition, int childPosition) {
		return list.get(groupPosition).getValue().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are plain positions, and hasStableIds returns false, so the list does not
		// expect them to follow data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child reports id 0, which is acceptable only because hasStableIds returns false.
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final GroupHolder holder ;
		// A recycled convertView already carries its holder in the tag, so inflation and
		// findViewById happen only the first time a header view is created.
		if(convertView == null){
			convertView = LayoutInflater.from(context)
					.inflate(R.layout.private_msg_split_line, null);
			holder = new GroupHolder();
			// The header text is shown in the view with id year from the split-line layout.
			holder.title = (TextView)convertView.findViewById(R.id.year);
			convertView.setTag(holder);
		}else{
			holder = (GroupHolder)convertView.getTag();
		}
		holder.title.setText(getGroup(groupPosition).getKey());
		return convertView ;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder ;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.msg_item, null) ;
			holder = new ChildHolder() ;
			holder.msgFrom = (LinearLayout) convertView.findViewById(R.id.msg_from);
			holder.msgTo = (LinearLayout) convertView.findViewById(R.id.msg_to);
			// Both bubbles contain views with the same ids (msg, time, user_avatar), so each
			// lookup is scoped to its own container rather than to convertView.
			holder.fromContent = (TextView) holder.msgFrom.findViewById(R.id.msg); 
			holder.fromTime = (TextView) holder.msgFrom.findViewById(R.id.time); 
			holder.fromUserAvatar = (ImageView) holder.msgFrom.findViewById(R.id.user_avatar);
			holder.toContent = (TextView) holder.msgTo.findViewById(R.id.msg); 
			holder.toTime = (TextView) holder.msgTo.findViewById(R.id.time); 
			holder.toUserAvatar = (ImageView) holder.msgTo.findViewById(R.id.user_avatar);
			convertView.setTag(holder);
		}else{
			holder = (ChildHolder) convertView.getTag();
		}
		final Message msg = getChild(groupPosition, childPosition) ;
		// The current member sent this message when their uid equals the sender id, compared
		// ignoring case. Both containers' visibility is set on every bind because a recycled row
		// may have been showing the other side.
		if(((CDFanerApplication)context.getApplicationContext()).getLoginInfo().getVariables().getMemberUid().equalsIgnoreCase(msg.getMsgfromid())){
			holder.msgFrom.setVisibility(View.GONE);
			holder.msgTo.setVisibility(View.VISIBLE);
			// Each link is replaced by its inner text in an #ff6600 font tag, and a quote
			// div/blockquote pair is replaced by its inner text between line breaks, before
			// Html.fromHtml renders the result. For example, <a href='x'>hi</a> becomes <font
			// color='#ff6600'>hi</font>. Because . does not match line breaks by default, a quote
			// that spans lines is left unchanged. A null or empty message shows empty text.
			holder.toContent.setText(TextUtils.isEmpty(msg.getMessage())?"":Html.fromHtml(msg.getMessage().replaceAll("(?i)<a.*?>(.*?)<\\/a>",
					"<font color='#ff6600'>$1</font>").replaceAll("(?i)<div class=\"quote\"><blockquote>(.*?)<\\/blockquote><\\/div>",
						"<br/>$1<br/>"))); 
			// The dateline is a string of seconds since the epoch, multiplied by 1000 for Date's
			// milliseconds, so "1400000000" becomes 1400000000000; text that is not numeric makes
			// Long.valueOf throw.
			holder.toTime.setText(StringUtils.getFormatTime(new Date(Long.valueOf(msg.getDateline())*1000),"MM-dd HH:mm"));
			// On this branch the sender id is the current member's own uid, so this loads their
			// own large avatar.
			String userAvatarUrl = HttpAPI.getUserAvatar(AvatarSizeEnum.BIG,
					msg.getMsgfromid());
			ImageLoader.getInstance().displayImage(userAvatarUrl, holder.toUserAvatar, CDFanerApplication.getImageOptions());
			
			// The listener is replaced on every bind so a recycled row never opens the previous
			// message's profile.
			holder.toUserAvatar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(context,"AvatarClick");
					Intent intent = new Intent(context, PersonalPageActivity.class) ;
					// The profile screen gets is_mine true and no uid, so it opens the current
					// member's own page.
					intent.putExtra("is_mine", true);
					context.startActivity(intent);
				}
			});
			
		}else{
			holder.msgFrom.setVisibility(View.VISIBLE);
			holder.msgTo.setVisibility(View.GONE);
			holder.fromContent.setText(TextUtils.isEmpty(msg.getMessage())?"":Html.fromHtml(msg.getMessage().replaceAll("(?i)<a.*?>(.*?)<\\/a>",
					"<font color='#ff6600'>$1</font>").replaceAll("(?i)<div class=\"quote\"><blockquote>(.*?)<\\/blockquote><\\/div>",
						"<br/>$1<br/>"))); 
			holder.fromTime.setText(StringUtils.getFormatTime(new Date(Long.valueOf(msg.getDateline())*1000),"MM-dd HH:mm"));
			// The other party's avatar and profile link use the author id rather than the sender
			// id.
			String userAvatarUrl = HttpAPI.getUserAvatar(AvatarSizeEnum.BIG,
					msg.getAuthorid());
			ImageLoader.getInstance().displayImage(userAvatarUrl, holder.fromUserAvatar, CDFanerApplication.getImageOptions());
			
			holder.fromUserAvatar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(context,"AvatarClick");
					Intent intent = new Intent(context, PersonalPageActivity.class) ;
					intent.putExtra("is_mine", false);
					// msg is final so the anonymous listener can capture the uid of the message
					// bound at this moment.
					intent.putExtra("uid", msg.getAuthorid()) ;
					context.startActivity(intent);
				}
			});
		}
		
		return convertView ;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows cannot be selected, so only the avatar taps react to touch.
		return false;
	}
	/**
	 * Caches the header TextView so recycled group views skip findViewById.
	 */
	private class GroupHolder{
		TextView title ;
	}
	/**
	 * Holds the views of both bubbles, so a recycled row can switch sides without being inflated
	 * again.
	 */
	private class ChildHolder{
		LinearLayout msgFrom, msgTo ;
		TextView fromContent, fromTime, toContent, toTime ; 
		ImageView toUserAvatar, fromUserAvatar ;
	}
	

}
