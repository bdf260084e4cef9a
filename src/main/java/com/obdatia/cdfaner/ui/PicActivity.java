/*
 * Shows one local image full-screen from the serialized ContentItem extra and lets the caller
 * remove it. Cancel just closes; Delete returns RESULT_OK carrying back the "position" extra it
 * was given, so the caller knows which item to drop.
 */
package com.obdatia.cdfaner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obdatia.cdfaner.vo.ContentItem;
import com.obdatia.cdfaner.widget.ZoomImageView;
import com.renvelor.dance.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PicActivity extends BaseActivity implements View.OnClickListener
{
	private ZoomImageView image;
	private Button btnCancel;
	private Button btnDelete;
	private ContentItem item;
	private int position;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic);
		item = (ContentItem) getIntent().getSerializableExtra("item");
		// Defaults to -1 when the caller passed no position, and that -1 is what Delete would
		// return.
		position = getIntent().getIntExtra("position", -1);
		initView();
	}
	private void initView()
	{
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnDelete = (Button) findViewById(R.id.btn_delete);
		image = (ZoomImageView) findViewById(R.id.image);
		// The builder caches the image in memory and on disc and clears the view before loading.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory()
	                .cacheOnDisc().resetViewBeforeLoading().canDownLoad(true)
	                .build();
		ImageLoader.getInstance().displayImage("file://" + item.getUrl(),image,options,null);
		btnCancel.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
	}
	@Override
	public void onClick(View v)
	{
		if(v == btnCancel)
		{
			finish();
		}
		else if(v == btnDelete)
		{
			Intent data = new Intent();
			data.putExtra("position", position);
			// Only Delete sets a result; Cancel finishes without one, so the caller gets the
			// default canceled result.
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
