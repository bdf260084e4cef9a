package com.obdatia.cdfaner.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Placeholder of the Post tab in CDFanerActivity: the tab itself opens PostActivity, so this
 * fragment only holds an empty view.
 */
public class PostFragment extends Fragment {

	/**
	 * The framework re-creates fragments through this public no-argument constructor.
	 */
	public PostFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A plain empty View. Nothing in this fragment reads it.
		return new View(getActivity());
	}
}
