package com.obdatia.cdfaner.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdatia.cdfaner.vo.square.Board;
import com.renvelor.dance.R;

import java.util.ArrayList;

/**
 * Board grid of the post screen, one name per cell; the checked board is highlighted. The list
 * is the application's full board list and may be null before the boards have loaded.
 */
public class CategoryAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Board> boardList;
	/**
	 * Index into the full board list; -1 means nothing is checked.
	 */
	private int checkPosition = -1;

	public CategoryAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return boardList == null ? 0 : boardList.size();
	}

	/**
	 * Returns null for a position outside the list, so the caller can ignore such a click.
	 */
	@Override
	public Board getItem(int position) {
		if (boardList == null || position < 0 || position >= boardList.size()) {
			return null;
		}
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_category, null);
			holder.name = (TextView) convertView.findViewById(R.id.category_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// getView only gets positions below getCount, so getItem is never null here.
		holder.name.setText(getItem(position).getName());
		// Both branches set both colors, because a recycled cell may come from the checked one.
		if (position == checkPosition) {
			holder.name.setBackgroundColor(Color.parseColor("#ff6600"));
			holder.name.setTextColor(Color.WHITE);
		} else {
			holder.name.setBackgroundColor(Color.parseColor("#efefef"));
			holder.name.setTextColor(Color.parseColor("#666666"));
		}
		return convertView;
	}

	public void setBoardList(ArrayList<Board> boardList) {
		// checkPosition is not reset here, so it keeps the same index in the new list.
		this.boardList = boardList;
	}

	/**
	 * Takes effect when the cells are drawn again; the caller calls notifyDataSetChanged.
	 */
	public void setCheckPosition(int checkPosition) {
		this.checkPosition = checkPosition;
	}

	/**
	 * The checked board, or null when nothing valid is checked.
	 */
	public Board getCheckedBoard() {
		// For -1, or for an index past a shorter list set later, the range check in getItem gives
		// null.
		return getItem(checkPosition);
	}

	private class ViewHolder {
		TextView name;
	}
}
