/*
 * Shows a private-message conversation with the user given by the "uid" and "username" extras, and
 * sends replies to them. loadData fetches one page and puts it in front of the messages already
 * loaded. It then rebuilds the year groups that PmlistAdapter shows with every group expanded.
 * Pulling down asks for the next older page while loadMore is true. The refresh button and a
 * successful reply raise the refresh flag, so the next load replaces everything, restarts from
 * page 0 and scrolls to the newest message.
 */
package com.obdatia.cdfaner.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.adapter.PmlistAdapter;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.MyEntry;
import com.obdatia.cdfaner.vo.message.Message;
import com.obdatia.cdfaner.vo.message.MessageVariables;
import com.renvelor.dance.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PmlistActivity extends BaseActivity implements View.OnClickListener
{
	private PmlistAdapter adapter;
	private PullToRefreshExpandableListView listView;
	private ImageButton btnBack;
	private ImageButton btnRefresh;
	private TextView tvTitle;
	/**
	 * Page to ask for on the next pull-down; after each load it becomes the server's page number,
	 * minus one while older messages remain.
	 */
	private int currentPage = 0;
    private List<Message> messageList = new ArrayList<Message>();
    /**
     * Year label to the messages of that year, rebuilt in full from messageList after every
     * successful load.
     */
    private List<MyEntry<String,List<Message>>> groupList = new ArrayList<MyEntry<String,List<Message>>>();
    private Button btnSend;
    private EditText etMsg;
    private CDFanerVO<MessageVariables> messageInfo;
    /**
     * When false, pulling down only ends the refresh animation and sends no request.
     */
    private boolean loadMore = true;
    private boolean refresh;
    private String strUid;
    private String strUsername;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pmlist);
		strUid = getIntent().getStringExtra("uid");
		strUsername = getIntent().getStringExtra("username");
		initView();
	}
	private void initView()
	{
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
		tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(strUsername);
		btnSend = (Button) findViewById(R.id.btn_send);
		etMsg = (EditText) findViewById(R.id.msg);
		listView = (PullToRefreshExpandableListView) findViewById(R.id.listview);
		// No group indicator is drawn, since groups cannot be collapsed (the group click listener
		// below consumes every click).
		listView.getRefreshableView().setGroupIndicator(null);
		adapter = new PmlistAdapter(this);
		listView.getRefreshableView().setAdapter(adapter);
		
		listView.setPullLabel("下拉加载更多...", PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		listView.setReleaseLabel("松手加载更多...", PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		listView.setRefreshingLabel("正在加载更多...", PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if(loadMore)
				{
					loadData(null, currentPage);
				}
				else
				{
					listView.onRefreshComplete();
				}
			}
		});
		listView.getRefreshableView().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes the click, so a group stays expanded and its header does
				// nothing.
				return true;
			}
		});
		btnBack.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
		btnSend.setOnClickListener(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Only loads when nothing is shown yet, so coming back to this screen keeps the pages
		// already loaded.
		if(groupList == null || groupList.isEmpty())
		{
			loadData("正在加载数据...", 0);
		}
	}
	
	/**
	 * The message text is passed on to HttpRequest with the request; a pull-down passes null. The
	 * page number picks which page the server returns.
	 */
	private void loadData(String message, int page){
		// The refresh flag belongs to this request alone; an older page still pending cannot take it.
		final boolean isRefresh = refresh;
		refresh = false;
		HttpRequest.getPrivateMsgList(PmlistActivity.this, message, strUid, page, 
			new AbstractHttpRequestCallBack<CDFanerVO>(PmlistActivity.this)
			{
				@Override
				public void onSuccess(CDFanerVO cdfaner) 
				{
					messageInfo = cdfaner;
					// Groups are rebuilt from the whole messageList, so the old grouping is
					// dropped first.
					groupList.clear();
					boolean scrollToLast = false;
					if(isRefresh)
					{
						scrollToLast = true;
						// On refresh the pages gathered so far are thrown away, and the fetched
						// page becomes the whole list.
						messageList.clear();
						currentPage = 0;
						refresh = false;
					}
                	if(messageInfo.getVariables().getList() != null)
                	{
                		// Inserted at the front, so each page fetched by a pull-down sits before
                		// the messages loaded earlier.
                		messageList.addAll(0,messageInfo.getVariables().getList());
                	}
                	String key = null;
                	MyEntry<String,List<Message>> entry = null;
                	for(Message m : messageList)
                	{
                		// The dateline is parsed as seconds and multiplied into milliseconds, e.g.
                		// "1400000000" becomes 1400000000000 ms; a non-numeric value makes
                		// Long.valueOf throw.
                		String year = StringUtils.getFormatTime(new Date(Long.valueOf(m.getDateline()) * 1000L), "yyyy年");
                		// Only the previous message's year is compared, so a year forms one group
                		// only while messageList stays in time order. The first message always
                		// starts a group, because key begins null.
                		if(year.equals(key))
                		{
                			entry.getValue().add(m);
                		}
                		else
                		{
                			key = year;
                			List<Message> list = new ArrayList<Message>();
							list.add(m);
							entry = new MyEntry<String, List<Message>>(key,list);
							groupList.add(entry);
                		}
                	}
                	adapter.setList(groupList);
                	adapter.notifyDataSetChanged();
                	// Every group is expanded, since the click listener stops the user from doing
                	// it.
                	for(int i = 0 ; i < groupList.size() ; i++)
                	{
                		listView.getRefreshableView().expandGroup(i);
                	}
					// Only while currentPage is still 0 and the server reports a non-zero page,
					// the last message of the first year group is selected.
					if(currentPage == 0 && messageInfo.getVariables().getPage() != 0)
					{
						listView.getRefreshableView().setSelectedChild(0, adapter.getGroup(0).getValue().size() - 1, true);
					}
                	listView.onRefreshComplete();
                	//更新页数
                	currentPage = messageInfo.getVariables().getPage();
                	// Example: count 25 with 20 messages loaded gives 20 < 24, so loadMore stays
                	// true; a server page of 3 makes the next pull-down ask for page 2. With 24
                	// loaded, 24 < 24 fails and paging stops.
                	if(messageList.size() < messageInfo.getVariables().getCount() - 1)
                	{
                		loadMore = true;
                		currentPage--;
                	}
                	else
                	{
                		loadMore = false;
                	}
                	// After a refresh, jump to the last child of the last group, the newest
                	// message.
                	if(scrollToLast)
                	{
                		listView.getRefreshableView().setSelectedChild(adapter.getGroupCount() - 1, adapter.getChildrenCount(adapter.getGroupCount() - 1) - 1, true);
                	}
				}
				
				@Override
				public void onFailure(String error)
				{
					super.onFailure(error);
					refresh = false;
					// Ends the pull-to-refresh animation on failure too, so the list does not stay
					// stuck in its loading state.
					listView.onRefreshComplete();
				}
			}
		);
	
	}
	@Override
	public void onClick(View view) 
	{
		if(view == btnBack)
		{
			finish();
		}
		else if(view == btnRefresh)
		{
			// Marks the next load as a refresh: the list is replaced, paging restarts from 0 and
			// the view scrolls to the newest message.
			refresh = true;
			loadData("正在刷新...", 0);
		}
		else if(view == btnSend)
		{
			reply();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}
	
	/**
	 * Empty input only shows a toast. Otherwise the message is sent with the login formhash, the
	 * pmid of the last loaded conversation (null if none has loaded yet) and the other user's uid.
	 */
	private void reply()
	{
		String content = etMsg.getText().toString();
		if(TextUtils.isEmpty(content))
		{
			Utils.showToast(PmlistActivity.this, R.string.please_input_pm_content);
		}
		else
		{
			HttpRequest.sendPrivateMessage(PmlistActivity.this, "正在回复...", ((CDFanerApplication)getApplication()).getLoginInfo().getVariables().getFormhash(), content, messageInfo == null ? null : messageInfo.getVariables().getPmid(), strUid, 
					new AbstractHttpRequestCallBack<CDFanerVO>(PmlistActivity.this)
					{
						@Override
						public void onSuccess(CDFanerVO cdFaner) 
						{
							// The reply is judged by the server message. With no message, or with
							// an empty message text, the generic failure string is shown.
							// "do_success" shows the server text, clears the input and reloads as
							// a refresh. Any other result shows the server text.
							if(cdFaner.getMessage() == null)
							{//回复失败
								Utils.showToast(PmlistActivity.this, R.string.sending_pm_failure);
							}
							else if(TextUtils.equals(cdFaner.getMessage().getMessageval(), "do_success"))
							{//回复成功
								Utils.showToast(PmlistActivity.this, cdFaner.getMessage().getMessagestr());
								etMsg.setText("");
								refresh = true;		//刷新数据
								loadData("正在刷新...", 0);
							}
							else if(TextUtils.isEmpty(cdFaner.getMessage().getMessagestr()))
							{
								Utils.showToast(PmlistActivity.this, R.string.sending_pm_failure);
							}
							else
							{
								Utils.showToast(PmlistActivity.this, cdFaner.getMessage().getMessagestr());
							}
						}
					}
			);
		}
	}
}
