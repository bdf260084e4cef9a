/*
 * Shows a member's personal page by placing one of two fragments into the main container. The
 * shown fragment is decided by comparing the "uid" extra with the logged-in member's uid, not by
 * the "is_mine" extra. A match shows MyFragment; anything else, including having no login info,
 * shows TaFragment set up with that uid.
 */
package com.obdatia.cdfaner.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.fragment.MyFragment;
import com.obdatia.cdfaner.fragment.TaFragment;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.login.LoginVariables;
import com.renvelor.dance.R;

public class PersonalPageActivity extends BaseFragmentActivity
{
	private FragmentManager fragmentManager;
	private boolean isMine;
	private MyFragment myFragment;
	private TaFragment taFragment;
	
	private String uid;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_page);
		fragmentManager = getSupportFragmentManager();
		// Read from the intent but overwritten on every path below.
		isMine = getIntent().getBooleanExtra("is_mine", false);
		uid = getIntent().getStringExtra("uid");
		FragmentTransaction ft = fragmentManager.beginTransaction();
        CDFanerVO<LoginVariables> loginInfo = ((CDFanerApplication) getApplication()).getLoginInfo();
        if(loginInfo != null && loginInfo.getVariables() != null){
        	if(StringUtils.equals(loginInfo.getVariables().getMemberUid(), uid)){
        		isMine = true;
        	}else{
        		isMine = false;
        	}
        }else{
    		isMine = false;
    	}
		if(isMine)
		{
			// The fragment fields start null in each new activity, so this branch creates and adds
			// the fragment every time onCreate runs.
			if(myFragment == null)
			{
				myFragment = new MyFragment();
				ft.add(R.id.main_fragment, myFragment, "my_fragment");
			}
			ft.show(myFragment);
		}
		else
		{
			if(taFragment == null)
			{
				taFragment = new TaFragment();
				taFragment.setUid(uid);
				ft.add(R.id.main_fragment, taFragment, "ta_fragment");
			}
			ft.show(taFragment);
		}
		// Allows the commit even after the state has been saved, at the cost that this change may
		// be missing when the activity is restored.
		ft.commitAllowingStateLoss();
	}

}
