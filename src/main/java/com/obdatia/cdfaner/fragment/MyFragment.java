/*
 * Shows the logged-in user's home page: a profile header section followed by a paged list of the
 * user's operations, all fetched through HttpRequest.getHome. onResume either sends a user who is
 * not logged in to login or performs the first load, pull-to-refresh reloads page 1, and reaching
 * the list footer loads the next page. Each request reports to a RequestCallBack, which merges
 * results into mylist, updates both adapters and records in the list's tag whether more pages
 * exist; that tag, page, count and the refresh flag are the state shared between the listeners and
 * the callback.
 */
package com.obdatia.cdfaner.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.adapter.MultipleAdapter;
import com.obdatia.cdfaner.adapter.MyInfoTopAdapter;
import com.obdatia.cdfaner.adapter.MyListAdapter;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.ui.CDFanerActivity;
import com.obdatia.cdfaner.ui.LoginActivity;
import com.obdatia.cdfaner.ui.SettingActivity;
import com.obdatia.cdfaner.ui.ThreadDetailActivity;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.my.MyOperation;
import com.obdatia.cdfaner.vo.my.MyVariables;
import com.obdatia.cdfaner.vo.my.Userinfo;
import com.obdatia.cdfaner.widget.PullToRefreshListView;
import com.renvelor.dance.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyFragment extends Fragment  implements View.OnClickListener {
    
    /**
     * A result with this code must carry a Serializable Userinfo under the "userinfo" key; it
     * replaces the header's user.
     */
    public static final int REQUESTCODE_UPDATEINFO = 8989;
    
    private static final boolean DEBUG = true;
    private static final String TAG = "MyFragment";

    private PullToRefreshListView listview;
    
    private View listviewFooter;
    private TextView listviewFootMore;
    private ProgressBar listviewFootProgress;
    
    private ImageButton btnBack;
    private Button btnSetting;
    
    /**
     * Accumulates the items of every loaded page; the same list object is handed to the list
     * adapter after each success.
     */
    private ArrayList<MyOperation> mylist = new ArrayList<MyOperation>();
    private MultipleAdapter multipleAdapter;
    private MyListAdapter adapter;
    private MyInfoTopAdapter topAdapter;
    
    /**
     * Number of the next page to request; it starts at 1 and goes up by one after each successful
     * response.
     */
    private int page = 1;
    /**
     * Total item count from the last response, compared with mylist's size to decide whether more
     * pages exist.
     */
    private int count = 0;
    
    private Userinfo userinfo;
    private String joinTime;
    
    /**
     * Last response received; null means nothing has loaded yet, which is what makes onResume
     * fetch.
     */
    private CDFanerVO<MyVariables> myInfo;
    
    /**
     * Set only by pull-to-refresh and read and cleared by the next RequestCallBack constructor.
     */
    private boolean refresh = false;
    
    /**
     * Resets page, count and cached data so that the next onResume sees myInfo as null and loads
     * page 1 again.
     */
    public void newLogin(){
        // 清理所有数据
        try {
            
        	userinfo = null;
        	joinTime = null;
            count = 0;
            page = 1;
            myInfo = null;
            mylist.clear();
        } catch (Exception e) {
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        initView(view);
        return view;
    }
    
    private void initView(View view) {
        btnBack = (ImageButton) view.findViewById(R.id.btn_go_back);
        btnSetting = (Button) view.findViewById(R.id.btn_setting);
        btnBack.setOnClickListener(this);
        btnSetting.setOnClickListener(this);
        
        listview = (PullToRefreshListView) view.findViewById(R.id.listview);
        
        listviewFooter = getActivity().getLayoutInflater().inflate(
                R.layout.listview_footer, null);
        listviewFootMore = (TextView) listviewFooter
                .findViewById(R.id.listview_foot_more);
        listviewFootProgress = (ProgressBar) listviewFooter
                .findViewById(R.id.listview_foot_progress);

        // The footer is added here, before setAdapter further down, which older ListView versions
        // require for footers.
        listview.getRefreshableView().addFooterView(listviewFooter);
        
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging is considered only after a response that returned a non-empty list.
                if (myInfo != null && myInfo.getVariables() != null
                        && myInfo.getVariables().getMylist() != null
                        && !myInfo.getVariables().getMylist().isEmpty()) {

                    boolean scrollEnd = false;
                    try {
                        // The list counts as scrolled to the end when the footer's position is one
                        // less than the last visible position; any exception means not at the end.
                        if (view.getPositionForView(listviewFooter) == view
                                .getLastVisiblePosition() - 1)
                            scrollEnd = true;
                    } catch (Exception e) {
                        scrollEnd = false;
                    }

                    // Only the 10002 state starts a load, and switching to 10001 right away keeps
                    // further scroll events from sending duplicate requests until checkHasMore
                    // sets the state again.
                    int lvDataState = StringUtils.toInt(listview.getTag());
                    // 10002: more data available, 10001: loading
                    if (scrollEnd && lvDataState == 10002) {
                        listview.setTag(10001);
                        listviewFootMore.setText(R.string.loading_data);
                        listviewFootProgress.setVisibility(View.VISIBLE);
                        // Requests the current value of page with no loading message, since the
                        // footer's progress bar already shows activity.
                        HttpRequest.getHome(
                                getActivity(),
                                page,
                                null,
                                null,
                                new RequestCallBack(getActivity()));
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
            
        });
        
        listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onRefresh() {
            	// Must be set before the callback below is created, because its constructor
            	// captures the flag and clears it.
            	refresh = true;
                // Always asks for page 1; the callback's refresh handling resets page and the
                // accumulated list only when this response succeeds.
                HttpRequest
                .getHome(
                        getActivity(),
                        1,
                        null,
                        null,
                        new RequestCallBack(getActivity()));
            }
            
        });
        listview.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView,
                    int postion, long id) {
            	// Position 0 is skipped and the rest are shifted down by one before the
            	// multipleAdapter lookup; only MyOperation items open the thread detail, passing
            	// tid and subject.
            	if (postion != 0) {
            		Object obj = multipleAdapter.getItem(postion - 1);
            		if (obj != null && obj instanceof MyOperation) {
            			MyOperation oper = (MyOperation)obj;
            			Intent intent = new Intent(getActivity(),
                                ThreadDetailActivity.class);
                        intent.putExtra("tid", oper.getTid());
                        intent.putExtra("title", oper.getSubject());

                        startActivity(intent);
            		}
            	}

            }
            
        });
        // Section order sets row order: the header adapter first, then the operations list; the
        // header adapter receives this fragment.
        multipleAdapter = new MultipleAdapter(getActivity());
        topAdapter = new MyInfoTopAdapter(this);
        adapter = new MyListAdapter(getActivity());
        multipleAdapter.addSection(topAdapter);
        multipleAdapter.addSection(adapter);
        listview.getRefreshableView().setAdapter(multipleAdapter);
        
    }

    
    @Override
    public void onDestroy() {
        // Nothing to do
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Nothing to do
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Login is started for a result with REQUESTCODE_MY; a non-OK result leaves this screen in
        // onActivityResult, and an OK one lets this method load on the next resume.
        if (!CDFanerApplication.isLogin()) {
        	//先去登陆
        	Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent, CDFanerActivity.REQUESTCODE_MY);
        } else if(myInfo == null){
        	
        // Loads only while myInfo is null, so coming back to the fragment after data has loaded
        // does not fetch again.
        HttpRequest.getHome(
                getActivity(),
        		page,
                getActivity().getResources().getString(R.string.loading_data),
                null,
                new RequestCallBack(getActivity()));
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Any non-OK result, whatever its request code, sends the user to the index tab inside
        // CDFanerActivity or otherwise closes the hosting activity.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUESTCODE_UPDATEINFO) {
                Userinfo user = (Userinfo) data.getSerializableExtra("userinfo");
                if (user != null) {
                    userinfo = user;
                    topAdapter.setUserinfo(userinfo);
                    topAdapter.notifyDataSetChanged();
                    multipleAdapter.notifyDataSetChanged();
                }
            }
        } else {
        	//登陆失败
            if (getActivity() instanceof CDFanerActivity) {
                ((CDFanerActivity) getActivity()).changeToIndex();
            }else{
                getActivity().finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Back uses the same rule: inside CDFanerActivity it switches to the index tab, elsewhere
        // it finishes the activity.
        if(v == btnBack){
            if (getActivity() instanceof CDFanerActivity) {
                ((CDFanerActivity) getActivity()).changeToIndex();
            }else{
                getActivity().finish();
            }
        }else if(v == btnSetting){
        	 Intent intent = new Intent(getActivity(), SettingActivity.class);
             startActivity(intent);
        }
    }
    
    /**
     * Handles one getHome response, appending or replacing data and updating the footer state; it
     * must run on the main thread because it touches views.
     */
    private class RequestCallBack extends
    AbstractHttpRequestCallBack<CDFanerVO> {

		/**
		 * Captured once at construction, so a response decides whether to reset data from its own
		 * request's flag.
		 */
		private final boolean isRefresh;

		public RequestCallBack(Context context) {
			super(context);
			// The refresh flag belongs to this request alone; a page still pending cannot take it.
			isRefresh = refresh;
			refresh = false;
		}
		
		@Override
		public void onFailure(String errorMsg) {
			super.onFailure(errorMsg);
			// Calling checkHasMore puts the state back from 10001 to 10002, 10003 or 10004, so a
			// later scroll can retry the same page.
			refresh = false;
			checkHasMore();
			listview.onRefreshComplete();
		}
		
		@Override
		public void onSuccess(CDFanerVO cdfaner) {
			//refresh
			if (isRefresh) {
				mylist.clear();
				joinTime = null;
				userinfo = null;
				page = 1;
				refresh = false;
			}
			
			myInfo = cdfaner;
			// New items are appended after earlier pages; a null list adds nothing but still
			// updates count.
			if (myInfo.getVariables().getMylist() != null) {
				mylist.addAll(myInfo.getVariables().getMylist());
			}
			
			// Header data and the refresh timestamp come only from page 1 responses.
			if (page == 1) {
				userinfo = myInfo.getVariables().getUserinfo();
				joinTime = myInfo.getVariables().getRegdate();
				topAdapter.setUserinfo(userinfo);
				adapter.setUsername(userinfo.getUsername());
				adapter.setJoinTime(joinTime);
			}
			count = myInfo.getVariables().getCount();
			
			adapter.setMylist(mylist);
			
			multipleAdapter.notifyDataSetChanged();
			if (page == 1)
			listview.onRefreshComplete(getResources().getString(
                R.string.pull_to_refresh_update,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new Date())));

            // For example, with count 25 and 10 items after page 1, 10 < 25 sets the state to
            // 10002 and page becomes 2, so the next scroll to the end requests page 2.
            checkHasMore();
            page++;
		}
		
		/**
		 * Footer states kept in the list's tag: 10002 more to load, 10003 all loaded, 10004
		 * nothing at all; 10001, set by the scroll listener, means a load is running.
		 */
		private void checkHasMore() {
            if (mylist.size() < count) {
            	// Has more data to load
            	listviewFooter.setVisibility(View.VISIBLE);
            	listview.setTag(10002);
            	listviewFootMore.setText(R.string.load_more);
                listviewFootProgress.setVisibility(View.GONE);
                
            } else {
            	// All data loaded
            	listviewFooter.setVisibility(View.GONE);
            	listview.setTag(10003);
            	listviewFootMore.setText(R.string.load_full);
                listviewFootProgress.setVisibility(View.GONE);
            }
            // An empty list overrides the earlier choice with 10004, so scrolling never starts a
            // load until a refresh brings items.
            if (mylist == null || mylist.isEmpty()) {
            	// No data
            	listview.setTag(10004);
            	listviewFootMore.setText(R.string.load_empty);
                listviewFootProgress.setVisibility(View.GONE);
            }
        }
    }
    
}
