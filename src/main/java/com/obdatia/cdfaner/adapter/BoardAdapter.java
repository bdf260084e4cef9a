package com.obdatia.cdfaner.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.vo.square.Board;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Board list of the side menu: each row shows the board's icon, color mark and name, and the
 * selected row is highlighted. The caller hands in the list without the "默认" board.
 */
public class BoardAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Board> boardList;
	/**
	 * -1 means no board is selected (all boards).
	 */
	private int selectedPosition = -1;

	public BoardAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return boardList == null ? 0 : boardList.size();
	}

	@Override
	public Board getItem(int position) {
		return boardList.get(position);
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_board, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.board_icon);
			holder.color = convertView.findViewById(R.id.board_color);
			holder.name = (TextView) convertView.findViewById(R.id.board_name);
			// The holder rides on the row's tag, so recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Board board = getItem(position);
		holder.name.setText(board.getName());

		// A board without an icon hides the image, so a recycled row does not keep another
		// board's icon.
		if (TextUtils.isEmpty(board.getIcon())) {
			holder.icon.setVisibility(View.GONE);
		} else {
			holder.icon.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(board.getIcon(), holder.icon, CDFanerApplication.getImageOptions());
		}

		// The color comes from the server as "#RRGGBB"; an empty or unreadable value shows no mark.
		int color = Color.TRANSPARENT;
		if (!TextUtils.isEmpty(board.getColor())) {
			try {
				color = Color.parseColor(board.getColor());
			} catch (IllegalArgumentException e) {
			}
		}
		// Set on every bind, transparent included, so a recycled row never keeps the previous
		// board's color mark.
		holder.color.setBackgroundColor(color);

		// Both branches set the background and the text color, because a recycled row may come
		// from the selected one. With -1, no row matches.
		if (position == selectedPosition) {
			convertView.setBackgroundColor(Color.parseColor("#1a1a1a"));
			holder.name.setTextColor(Color.WHITE);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
			holder.name.setTextColor(Color.parseColor("#cccccc"));
		}
		return convertView;
	}

	public void setBoardList(ArrayList<Board> boardList) {
		// The selected position is an index into this list, so a new list keeps the same index and
		// may point at another board. Rows change only after notifyDataSetChanged.
		this.boardList = boardList;
	}

	/**
	 * Takes effect when the rows are drawn again; the caller calls notifyDataSetChanged.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	private class ViewHolder {
		ImageView icon;
		View color;
		TextView name;
	}
}
