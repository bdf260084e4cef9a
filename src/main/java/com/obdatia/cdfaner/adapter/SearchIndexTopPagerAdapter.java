package com.obdatia.cdfaner.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.vo.plaza.Plaza;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Slides at the top of the discover tab, one picture page per plaza ad. Taps are handled by the
 * ChildViewPager, which reads the ad back through getPlazaAd.
 */
public class SearchIndexTopPagerAdapter extends PagerAdapter {

	private Context context;
	private List<Plaza> plazaAd;

	public SearchIndexTopPagerAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return plazaAd == null ? 0 : plazaAd.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The container supplies the layout params without attaching the view. addView below does
		// the attaching.
		ImageView image = (ImageView) LayoutInflater.from(context).inflate(
				R.layout.item_search_index_ad, container, false);
		// The pager only asks for positions below getCount, so plazaAd is set here.
		ImageLoader.getInstance().displayImage(plazaAd.get(position).getPic(), image,
				CDFanerApplication.getImageOptions());
		// The page must be in the container before it is returned. The view itself is the key that
		// isViewFromObject compares.
		container.addView(image);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the same view that instantiateItem returned.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Every page is dropped on notifyDataSetChanged, so a refreshed ad list is drawn anew.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public List<Plaza> getPlazaAd() {
		return plazaAd;
	}

	public void setPlazaAd(List<Plaza> plazaAd) {
		// Pages rebuild only after notifyDataSetChanged, which drops every page through
		// POSITION_NONE.
		this.plazaAd = plazaAd;
	}
}
