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
import com.obdatia.cdfaner.enumall.AvatarSizeEnum;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.vo.message.Message;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;

/**
 * Notice list of the message tab: each row shows the author's avatar, the notice text (HTML)
 * and how long ago it came. Taps are handled by NotifyFragment by the notice type.
 */
public class NotifyAdapter extends BaseAdapter {

	private ArrayList<Message> list;
	private Context context;

	public NotifyAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list (after logout) shows no rows.
		return list == null ? 0 : list.size();
	}

	@Override
	public Message getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_notify, null);
			holder.userAvatar = (ImageView) convertView.findViewById(R.id.user_avatar);
			holder.note = (TextView) convertView.findViewById(R.id.note);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// getView only gets positions below getCount, so the list is set here.
		Message msg = getItem(position);

		// System notices carry no author, so the avatar is cleared instead of keeping the one of
		// a recycled row.
		if (TextUtils.isEmpty(msg.getAuthorid())) {
			holder.userAvatar.setImageDrawable(null);
		} else {
			// The small avatar size is used for list rows.
			String url = HttpAPI.getUserAvatar(AvatarSizeEnum.SMALL, msg.getAuthorid());
			ImageLoader.getInstance().displayImage(url, holder.userAvatar, CDFanerApplication.getImageOptions());
		}

		// A null note shows empty. On the next line the dateline in seconds is multiplied by 1000
		// as a long to get the milliseconds Date takes, e.g. 60 becomes 60000. A dateline that is
		// not a number makes Long.valueOf throw NumberFormatException.
		holder.note.setText(msg.getNote() == null ? "" : Html.fromHtml(msg.getNote()));
		// The dateline is in unix seconds.
		holder.time.setText(TextUtils.isEmpty(msg.getDateline()) ? "" : StringUtils
				.getInterval(new Date(Long.valueOf(msg.getDateline()) * 1000)));
		return convertView;
	}

	public void setList(ArrayList<Message> list) {
		this.list = list;
	}

	private class ViewHolder {
		ImageView userAvatar;
		TextView note, time;
	}
}
