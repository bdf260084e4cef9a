package com.obdatia.multipicselect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import java.util.ArrayList;

/**
 * Image grid of one folder. Started by ServiceActivity with ServiceActivity.MAX_SELECT_IMAGE and
 * "dir_name", which FragmentRoot reads from this activity's intent. The picked file paths come
 * back as RESULT_OK with the ArrayList<String> extra "selectedPaths".
 */
public class AssetActivity extends FragmentActivity implements CursorFilesListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView; requesting a feature after content is added
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_asset);

		// After a rotation the retained fragment is restored by the fragment manager.
		if (savedInstanceState == null) {
			// Starts with no ticked positions.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.asset_fragment, FragmentRoot.newInstance(new ArrayList<Integer>()))
					.commit();
		}
	}

	@Override
	public void onCursorAssetsSelect(String singleFilePath) {
		// A single pick returns the same extra as a multi-pick, as a one-item list.
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(singleFilePath);
		onDeliverCursorAssets(paths);
	}

	@Override
	public void onDeliverCursorAssets(ArrayList<String> filePaths) {
		Intent data = new Intent();
		data.putExtra("selectedPaths", filePaths);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
