/*
 * Fills a dynamic grid with square cells, each showing either the text or a local image of a
 * ContentItem. The cell side is computed once in the constructor from the screen width, the column
 * count and 2.5dp gaps, then applied on every bind to the cell and to both of its children. Images
 * load from file paths through ImageLoader with memory and disk caching.
 */
package com.obdatia.cdfaner.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdatia.cdfaner.util.DesityUtils;
import com.obdatia.cdfaner.vo.ContentItem;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.askerov.dynamicgid.BaseDynamicGridAdapter;

public class PostItemAdapter extends BaseDynamicGridAdapter {

	/**
	 * Side length in pixels shared by every cell and by its image and text children.
	 */
	private int width ;
	private Context context ;
	/**
	 * resetViewBeforeLoading clears a recycled ImageView so it does not show the previous picture
	 * while the new one loads.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory()
			.cacheOnDisc().resetViewBeforeLoading().canDownLoad(true)
			.build();
	public PostItemAdapter(Context context, int columnCount) {
		super(context, columnCount);
		this.context = context ;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();  
        int screenWidth = dm.widthPixels;  
        // The total gap width is removed from the screen width, then integer division splits the
        // rest. For example, a 1080px screen with 3 columns has 5dp of gaps; if dip2px turns that
        // into 15px, each cell is (1080-15)/3 = 355px.
        width = (screenWidth - DesityUtils.dip2px(context, 2.5f*(columnCount-1))) / columnCount ; 
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 ViewHolder holder ;
		if (convertView == null) {
            convertView = LayoutInflater.from(context)
					.inflate(R.layout.item_post, null);
            holder = new ViewHolder() ;
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
		// New layout params are set on every bind, so the square size holds whatever the item
		// layout declares.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(width, width);
		convertView.setLayoutParams(lp);
		ContentItem item = (ContentItem) getItem(position);
		
		holder.image.setLayoutParams(new LinearLayout.LayoutParams(width, width));
		holder.text.setLayoutParams(new LinearLayout.LayoutParams(width, width));
		
		if(item.getType()==ContentItem.TYPE_TEXT){
			holder.text.setVisibility(View.VISIBLE);
			holder.image.setVisibility(View.GONE);
			holder.text.setText(item.getContent());
		}else if(item.getType()==ContentItem.TYPE_IMAGE){
			holder.text.setVisibility(View.GONE);
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setLayoutParams(new LinearLayout.LayoutParams(width, width));
			ImageLoader.getInstance().displayImage("file://"+item.getUrl(), holder.image, options, null);
		}
		// Visibility is reset to visible on every bind, whatever state a recycled view was left
		// in.
		convertView.setVisibility(View.VISIBLE);
		return convertView;
	}
	class ViewHolder {
		ImageView image ;
		TextView text ;
	}

}
