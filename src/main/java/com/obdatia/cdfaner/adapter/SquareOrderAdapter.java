/*
 * Supplies three fixed rows for choosing the thread order: position 0 is post time, 1 is reply
 * time and 2 is my follows. checkedPosition decides which row is drawn as selected.
 * setCheckedPosition does not notify observers, so the caller must refresh the list for the
 * highlight to move.
 */
package com.obdatia.cdfaner.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvelor.dance.R;

public class SquareOrderAdapter extends BaseAdapter {

	/**
	 * Starts at 1, so the reply-time row is selected until a caller changes it.
	 */
	private int checkedPosition = 1;
	private Context context ;
	
	public SquareOrderAdapter(Context context) {
		super();
		this.context = context;
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public Object getItem(int position) {
		// There are no data objects; each row is defined only by its position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder ;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_square_order, null);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.type = (ImageView) convertView.findViewById(R.id.type);
			holder.sel = (ImageView) convertView.findViewById(R.id.sel);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Position 0 and any other value fall to the default post-time case. The selected row gets
		// white text, a visible mark and the selected icon; the others get grey text, a hidden
		// mark and the plain icon. Each branch sets all three views because rows are recycled.
		switch(position){
			case 1:
				holder.text.setText("回复时间");
				if(checkedPosition == position){
					holder.text.setTextColor(android.graphics.Color.WHITE);
					holder.sel.setVisibility(View.VISIBLE);
					holder.type.setImageResource(R.drawable.square_icon_reply_sel);
				}else{
					holder.text.setTextColor(Color.parseColor("#999999"));
					holder.sel.setVisibility(View.GONE);
					holder.type.setImageResource(R.drawable.square_icon_reply);
				}
				break;
			case 2:
				holder.text.setText("我的收听");
				if(checkedPosition == position){
					holder.text.setTextColor(android.graphics.Color.WHITE);
					holder.sel.setVisibility(View.VISIBLE);
					holder.type.setImageResource(R.drawable.square_icon_follow_sel);
				}else{
					holder.text.setTextColor(Color.parseColor("#999999"));
					holder.sel.setVisibility(View.GONE);
					holder.type.setImageResource(R.drawable.square_icon_follow);
				}
				break;
			default :
				holder.text.setText("发表时间");
				if(checkedPosition == position){
					holder.text.setTextColor(android.graphics.Color.WHITE);
					holder.sel.setVisibility(View.VISIBLE);
					holder.type.setImageResource(R.drawable.square_icon_time_sel);
				}else{
					holder.text.setTextColor(Color.parseColor("#999999"));
					holder.sel.setVisibility(View.GONE);
					holder.type.setImageResource(R.drawable.square_icon_time);
				}
		}
		
		return convertView;
	}
	
	private class ViewHolder{
		TextView text;
		ImageView type;
		ImageView sel;
	}

	public int getCheckedPosition() {
		return checkedPosition;
	}

	public void setCheckedPosition(int checkedPosition) {
		this.checkedPosition = checkedPosition;
	}
	
}
