/*
 * Shows the signed-in user's list from HttpRequest.getFollowing as a grouped, pull-to-refreshable
 * list whose groups stay expanded, and opens the message screen for the tapped person. initView
 * wires the views and listeners. onResume calls loadData only while no response is held.
 * loadData's success callback stores the response, rebuilds the flat users list through setUsers,
 * hands the grouped list to the adapter and expands every group. The flat list is what the search
 * header passes to the search screen, so it is rebuilt in the same callback as the adapter data.
 */
package com.obdatia.cdfaner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.obdatia.cdfaner.adapter.SelectUserAdapter;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.MyEntry;
import com.obdatia.cdfaner.vo.user.PmUserVariables;
import com.obdatia.cdfaner.vo.user.Userinfo;
import com.renvelor.dance.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 选择要发送消息的人(好友)
 * 
 */
public class SelectUserActivity extends BaseActivity implements View.OnClickListener {

    private PullToRefreshExpandableListView listView;
    private RelativeLayout topView;
    private ImageButton btnBack;
    private ImageButton btnRefresh;
    private View headerView;
    private SelectUserAdapter adapter;
    /**
     * Only chooses the wording of the progress message in loadData. It is set by a pull or the
     * refresh button and cleared when the request succeeds or fails.
     */
    private boolean isRefresh;
    /**
     * Last response. It stays null until a load succeeds, or becomes null when a success delivers
     * null, and null is what makes onResume fetch again.
     */
    private CDFanerVO<PmUserVariables> pmUserInfo;
    /**
     * Flattened copy of every group's users, passed whole to the search screen. It is cleared and
     * refilled on each successful load.
     */
    private ArrayList<Userinfo> users = new ArrayList<Userinfo>();    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_user);

        initView();
    }

    private void initView() {
        topView = (RelativeLayout) findViewById(R.id.top);
        btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
        listView = (PullToRefreshExpandableListView) findViewById(R.id.listview);
        listView.getRefreshableView().setGroupIndicator(null);
        // The header is inflated without a parent and added before setAdapter, since older
        // ListView versions reject headers added after an adapter is set.
        headerView = LayoutInflater.from(this).inflate(R.layout.select_user_search_bar, null);
        listView.getRefreshableView().addHeaderView(headerView);
        adapter = new SelectUserAdapter(this);
        listView.getRefreshableView().setAdapter(adapter);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            public void onRefresh() {
                isRefresh = true;
                loadData();
            }
        });
        listView.getRefreshableView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Group and child positions come from the expandable list rather than flat
                // positions, so the header does not shift them and they index the adapter
                // directly. A null child is ignored, but the click is still consumed.
                Userinfo userinfo = adapter.getChild(groupPosition, childPosition);
                if (userinfo != null) {
                    Intent intent = new Intent(SelectUserActivity.this, SendPmActivity.class);
                    intent.putExtra("userinfo", userinfo);
                    startActivity(intent);
                }
                
                return true;
            }
        });
        listView.getRefreshableView().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consuming every group click stops groups from collapsing, which keeps the
                // all-groups-expanded state set after each load.
                return true;
            }
        });

        headerView.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Brings back the top bar that is hidden when the search screen is opened from the header.
        topView.setVisibility(View.VISIBLE);
        // Loads on first display and retries after an earlier failure. It does not reload when
        // returning from the message or search screen once data is held.
        if (pmUserInfo == null){
            loadData();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            finish();
            
        } else if (v == btnRefresh) {
            isRefresh = true;
            loadData();
            
        } else if (v == headerView) {
            topView.setVisibility(View.GONE);
            Intent intent = new Intent(this, SearchUserActivity.class);
            // Sends the snapshot built by setUsers, which is empty if no load has succeeded yet.
            intent.putExtra("users", users);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }
    
    private void setUsers(){
        // Clearing first keeps repeated loads from duplicating users. Example: entries
        // (A,[u1,u2]), (B,null), (C,[u3]) give [u1,u2,u3]; null groups are skipped, and a missing
        // response or list leaves the list empty.
        users.clear();
        if (pmUserInfo != null && pmUserInfo.getVariables() != null && pmUserInfo.getVariables().getList() != null){
            for(MyEntry<String, List<Userinfo>> entry: pmUserInfo.getVariables().getList()){
                if (entry.getValue() != null){
                    users.addAll(entry.getValue());
                }
            }        
        }
    }

    private void loadData() {

        String message = "正在加载数据...";
        if (isRefresh) {
            message = "正在刷新数据...";
        }
        HttpRequest.getFollowing(this, message, new AbstractHttpRequestCallBack<CDFanerVO>(this) {

            @Override
            public void onSuccess(CDFanerVO cdfaner) {
                pmUserInfo = cdfaner;
                setUsers();
                // A null list is handed over when the response or its variables are missing, so
                // the adapter and the flat users list are emptied together.
                adapter.setList(pmUserInfo != null && pmUserInfo.getVariables() != null ? pmUserInfo.getVariables()
                        .getList() : null);
                adapter.notifyDataSetChanged();
                isRefresh = false;
                // Ends the pull animation with a label that puts the current time, formatted as
                // year-month-day hours:minutes:seconds, into the pull_to_refresh_update string.
                listView.onRefreshComplete(getResources().getString(R.string.pull_to_refresh_update, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
                // Expansion runs after notifyDataSetChanged, so it covers the new group count.
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    listView.getRefreshableView().expandGroup(i);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                super.onFailure(errorMsg);
                // A failure keeps the previous response and adapter data; only the refresh state
                // and the pull animation are reset.
                isRefresh = false;
                listView.onRefreshComplete();
            }
        });
    }
}
