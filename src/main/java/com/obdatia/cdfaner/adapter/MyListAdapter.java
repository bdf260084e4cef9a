/*
 * Feeds a profile timeline list with operation rows taken from mylist, followed by one join row
 * when joinTime is non-empty. getCount, getItem and getItemViewType all split positions at
 * getOperationCount, so the position equal to that count is the join row. The setters only store
 * values, which take effect the next time rows are drawn, so the caller calls notifyDataSetChanged
 * after them. Two view types keep the ListView from handing a join layout to an operation row or
 * the other way round.
 */
package com.obdatia.cdfaner.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.util.DesityUtils;
import com.obdatia.cdfaner.vo.my.MyOperation;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * A user's timeline under the profile header (MyFragment and TaFragment): one row per operation
 * (thread, reply or like) and, once the join time is known, a last row telling when the user
 * joined. getItem returns the MyOperation of an operation row and null for the join row.
 */
public class MyListAdapter extends BaseAdapter {

	/**
	 * View type ids must lie in 0..getViewTypeCount()-1 for the ListView's recycler, so they are 0
	 * and 1 with a count of 2.
	 */
	private static final int TYPE_OPERATION = 0;
	private static final int TYPE_JOIN = 1;

	private Context context;
	private ArrayList<MyOperation> mylist;
	private String username;
	private String joinTime;

	public MyListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * A null mylist counts as zero operations, so the join row can show on its own before the
	 * timeline has loaded.
	 */
	private int getOperationCount() {
		return mylist == null ? 0 : mylist.size();
	}

	@Override
	public int getCount() {
		// Example: with 5 operations and joinTime set there are 6 rows, and position 5 is the join
		// row; with an empty joinTime there are 5 rows.
		return getOperationCount() + (TextUtils.isEmpty(joinTime) ? 0 : 1);
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the operation count are the join row, which has no data object,
		// hence null.
		if (position < getOperationCount()) {
			return mylist.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position < getOperationCount() ? TYPE_OPERATION : TYPE_JOIN;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The recycler passes only views of the same type, so convertView here is always a join
		// layout or null.
		if (getItemViewType(position) == TYPE_JOIN) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_my_list_join, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.join_time);
			// A null username is shown as empty text rather than the word "null" in the formatted
			// string.
			tv.setText(context.getString(R.string.my_list_join_time,
					username == null ? "" : username, joinTime));
			return convertView;
		}

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_my_list, null);
			holder.type = (TextView) convertView.findViewById(R.id.type);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.subject = (TextView) convertView.findViewById(R.id.subject);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.forumname = (TextView) convertView.findViewById(R.id.forumname);
			holder.counts = (TextView) convertView.findViewById(R.id.counts);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The join row returned above, so position is below getOperationCount and mylist is
		// non-null here.
		MyOperation oper = mylist.get(position);

		int type;
		// Compares against the literals, so a null type is handled: "reply" and "post" get the
		// reply label, "like" and "recommend" the like label, and anything else, null included,
		// the thread label, all ignoring case.
		if ("reply".equalsIgnoreCase(oper.getType()) || "post".equalsIgnoreCase(oper.getType())) {
			type = R.string.my_list_type_reply;
		} else if ("like".equalsIgnoreCase(oper.getType()) || "recommend".equalsIgnoreCase(oper.getType())) {
			type = R.string.my_list_type_like;
		} else {
			type = R.string.my_list_type_thread;
		}
		holder.type.setText(type);
		// The dateline comes as HTML text, as in the thread lists.
		holder.time.setText(oper.getDateline() == null ? "" : Html.fromHtml(oper.getDateline()));
		holder.subject.setText(oper.getSubject() == null ? "" : Html.fromHtml(oper.getSubject()));
		// Visibility is set on both branches so a recycled row never keeps the previous row's
		// message.
		if (TextUtils.isEmpty(oper.getMessage())) {
			holder.message.setVisibility(View.GONE);
		} else {
			holder.message.setVisibility(View.VISIBLE);
			holder.message.setText(Html.fromHtml(oper.getMessage()));
		}

		// Only the first image of the thread is shown, as a square thumbnail.
		if (oper.getImage() == null || TextUtils.isEmpty(oper.getImage().getImgFirst())) {
			holder.image.setVisibility(View.GONE);
		} else {
			holder.image.setVisibility(View.VISIBLE);
			// 80dp is converted to pixels so the thumbnail is requested at the device's pixel
			// size, with the same value for width and height.
			int size = DesityUtils.dip2px(context, 80);
			ImageLoader.getInstance().displayImage(
					HttpAPI.getThumbUrl(oper.getImage().getImgFirst(), size, size),
					holder.image, CDFanerApplication.getImageOptions());
		}

		holder.forumname.setText(oper.getForumname() == null ? "" : oper.getForumname());
		// Null replies and views show as "0"; the like count is passed to the format string as it
		// is.
		holder.counts.setText(context.getString(R.string.my_list_counts,
				oper.getReplies() == null ? "0" : oper.getReplies(), oper.getLike(),
				oper.getViews() == null ? "0" : oper.getViews()));
		return convertView;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setJoinTime(String joinTime) {
		this.joinTime = joinTime;
	}

	public void setMylist(ArrayList<MyOperation> mylist) {
		this.mylist = mylist;
	}

	private class ViewHolder {
		TextView type, time, subject, message, forumname, counts;
		ImageView image;
	}
}
