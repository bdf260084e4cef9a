/*
 * Settings screen that shows login state, draft count, update status and social-account bindings,
 * and routes taps on its rows to other screens or account actions. onCreateView inflates the
 * layout, wires the views and the update listener, and sets up an SSO-capable social service.
 * onResume refreshes login, draft and binding labels and starts an update check whose result lands
 * in updateResponse. onClick reads that stored response and the current binding state.
 * onActivityResult forwards results to the SSO handler that matches their request code.
 */
package com.obdatia.cdfaner.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.ui.DraftsActivity;
import com.obdatia.cdfaner.ui.LoginActivity;
import com.obdatia.cdfaner.ui.WhatsNewActivity;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.Draft;
import com.renvelor.dance.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.db.OauthHelper;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class SettingFragment extends Fragment implements View.OnClickListener {

	private RelativeLayout draftsLine;
	private RelativeLayout updateLine;
	private RelativeLayout userNameLine;
	private RelativeLayout weiboBindLine;
	private RelativeLayout tencentBindLine;
	private TextView aboutLine;
	private TextView btnFeedBack;
	private Button btnLogout;
	private ToggleButton saveFlowMode;
	private TextView appNewVersion;
	private ImageButton btnBack;
	private TextView draftNum;
	private TextView username;
	private ImageView sendIcon;
	private ImageView hasNew;
	private TextView weiboBind;
	private TextView tencentBind;

	/**
	 * Set by the update listener and cleared when the check reports status 1; null makes the
	 * update row show a toast instead of a dialog.
	 */
	private UpdateResponse updateResponse;

	/**
	 * Created in onCreateView; onClick and onActivityResult both dereference it, so they rely on
	 * the view having been created first.
	 */
	private UMSocialService mController;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, container, false);
		initView(view);

		// Both SSO handlers are registered here so that onActivityResult can later look them up by
		// request code.
		mController = UMServiceFactory.getUMSocialService("com.umeng.login", RequestType.SOCIAL);
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());

		return view;
	}

	private void initView(View view) {
		aboutLine = (TextView) view.findViewById(R.id.about_line);
		btnBack = (ImageButton) view.findViewById(R.id.btn_go_back);
		weiboBind = (TextView) view.findViewById(R.id.weibo_bind);
		tencentBind = (TextView) view.findViewById(R.id.tencent_bind);

		userNameLine = (RelativeLayout) view.findViewById(R.id.user_name_line);
		weiboBindLine = (RelativeLayout) view.findViewById(R.id.weibo_bind_line);
		tencentBindLine = (RelativeLayout) view.findViewById(R.id.tencent_bind_line);

		appNewVersion = (TextView) view.findViewById(R.id.app_version);
		hasNew = (ImageView) view.findViewById(R.id.has_new);
		updateLine = (RelativeLayout) view.findViewById(R.id.update_line);
		btnFeedBack = (TextView) view.findViewById(R.id.btn_feedback);
		saveFlowMode = (ToggleButton) view.findViewById(R.id.save_flow_mode);
		// The toggle's state is set before its listener is attached, so this initial sync does not
		// write the value back to the application.
		saveFlowMode.setChecked(((CDFanerApplication) getActivity().getApplication()).isAutoDownloadImage());

		username = (TextView) view.findViewById(R.id.user_name);
		sendIcon = (ImageView) view.findViewById(R.id.send_icon);
		draftsLine = (RelativeLayout) view.findViewById(R.id.drafts_line);
		draftNum = (TextView) view.findViewById(R.id.send_num);
		btnLogout = (Button) view.findViewById(R.id.btn_logout);

		saveFlowMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				((CDFanerApplication) getActivity().getApplication()).setAutoDownloadImage(isChecked);
			}
		});

		draftsLine.setOnClickListener(this);
		btnLogout.setOnClickListener(this);
		btnFeedBack.setOnClickListener(this);
		updateLine.setOnClickListener(this);
		weiboBindLine.setOnClickListener(this);
		tencentBindLine.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		aboutLine.setOnClickListener(this);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		// With auto-popup off, a found update only changes this screen's labels; the dialog
		// appears only when the user taps the update row.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				// Status 0 stores the response and shows its version and the new-version marker,
				// status 1 clears both, and any other status leaves the current state as it was.
				switch (updateStatus) {
				case 0:
					updateResponse = updateInfo;
					appNewVersion.setText(updateResponse.version);
					appNewVersion.setVisibility(View.VISIBLE);
					hasNew.setVisibility(View.VISIBLE);
					break;
				case 1:
					updateResponse = null;
					appNewVersion.setVisibility(View.GONE);
					hasNew.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The update check runs on every resume, so its result is refreshed each time the screen
		// returns to the foreground.
		UmengUpdateAgent.update(getActivity());
		// Stays 0 when logged out, which hides the draft marker and shows "0" below.
		int count = 0;
		// Treated as logged in only if the static flag is set and login info is present; otherwise
		// the logged-out branch runs.
		if (CDFanerApplication.isLogin() && ((CDFanerApplication) getActivity().getApplicationContext()).getLoginInfo() != null) {
			count = Draft.getDraftsCount(getActivity());
			username.setText(((CDFanerApplication) getActivity().getApplicationContext()).getLoginInfo().getVariables().getMemberUsername());
			btnLogout.setVisibility(View.VISIBLE);
			// The name row opens the login screen only while logged out, so its listener is
			// removed here and restored in the else branch.
			userNameLine.setOnClickListener(null);
		} else {
			username.setText("尚未登录");
			btnLogout.setVisibility(View.GONE);
			userNameLine.setOnClickListener(this);
		}

		if (count == 0) {
			sendIcon.setVisibility(View.GONE);
		} else {
			sendIcon.setVisibility(View.VISIBLE);
		}

		if (OauthHelper.isAuthenticated(getActivity(), SHARE_MEDIA.SINA)) {
			weiboBind.setText("已绑定");
		} else {
			weiboBind.setText("未绑定");
		}

		if (OauthHelper.isAuthenticated(getActivity(), SHARE_MEDIA.TENCENT)) {
			tencentBind.setText("已绑定");
		} else {
			tencentBind.setText("未绑定");
		}

		// Shows the count from the login branch, or 0 when logged out.
		draftNum.setText(String.valueOf(count));
	}

	/**
	 * Identifies the tapped view by reference against the fields set in initView; a view matching
	 * none of them does nothing.
	 */
	@Override
	public void onClick(View v) {

		if (v == draftsLine) {
			Intent intent = new Intent(getActivity(), DraftsActivity.class);
			startActivity(intent);
		} else if (v == btnLogout) {
			MobclickAgent.onEvent(getActivity(), "Logout");
			// After clearing the stored login, the views are reset by hand to the same state that
			// the logged-out branch of onResume produces; the binding labels stay as they are.
			Utils.clearLoginInfo(getActivity());
			username.setText("尚未登录");
			sendIcon.setVisibility(View.GONE);
			draftNum.setText("0");
			btnLogout.setVisibility(View.GONE);
			userNameLine.setOnClickListener(this);
		} else if (v == userNameLine) {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			// Started from the activity rather than the fragment, so the login result is delivered
			// to the host activity.
			getActivity().startActivityForResult(intent, LoginActivity.REQUESTCODE_LOGIN);
		} else if (v == btnFeedBack) {
			MobclickAgent.onEvent(getActivity(), "Feedback");
			FeedbackAgent agent = new FeedbackAgent(getActivity());
			agent.startFeedbackActivity();
		} else if (v == updateLine) {
			// A null response means no update response is stored, either because no check has
			// reported status 0 or because the last one reported status 1.
			if (updateResponse == null) {
				Toast toast = Toast.makeText(getActivity(), "已经是最新版本", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				UmengUpdateAgent.showUpdateDialog(getActivity(), updateResponse);
			}
		} 
		  else if (v == btnBack) {
			getActivity().finish();
		} else if (v == aboutLine) {
			MobclickAgent.onEvent(getActivity(), "AboutUs");
			Intent intent = new Intent(getActivity(), WhatsNewActivity.class);
			// The extra asks the target activity to open in its about mode.
			intent.putExtra("is_about", true);
			startActivity(intent);
		} else if (v == weiboBindLine) {
			// A bound account gets a confirmation dialog before it is unbound; an unbound one
			// starts OAuth through mController.
			if (OauthHelper.isAuthenticated(getActivity(), SHARE_MEDIA.SINA)) {
				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				adb.setMessage("确定取消新浪微博绑定？");
				adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				adb.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes the stored SINA authorization, so later isAuthenticated checks
						// in onResume and onClick report it unbound.
						OauthHelper.remove(getActivity(), SHARE_MEDIA.SINA);
						weiboBind.setText("未绑定");
						dialog.dismiss();
					}
				});
				adb.create().show();
			} else {
				mController.doOauthVerify(getActivity(), SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
					@Override
					public void onStart(SHARE_MEDIA platform) {
					}

					@Override
					public void onError(SocializeException e, SHARE_MEDIA platform) {
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						// The label changes only when the result bundle carries a non-empty uid;
						// errors, cancels and uid-less results leave it unbound.
						if (value != null && !StringUtils.isEmpty(value.getString("uid"))) {
							weiboBind.setText("已绑定");
						} 
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
					}
				});
			}
		} else if (v == tencentBindLine) {
			// Same flow as the SINA branch, applied to the TENCENT platform.
			if (OauthHelper.isAuthenticated(getActivity(), SHARE_MEDIA.TENCENT)) {
				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				adb.setMessage("确定取消腾讯微博绑定？");
				adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				adb.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						OauthHelper.remove(getActivity(), SHARE_MEDIA.TENCENT);
						tencentBind.setText("未绑定");
						dialog.dismiss();
					}
				});
				adb.create().show();
			} else {
				mController.doOauthVerify(getActivity(), SHARE_MEDIA.TENCENT, new SocializeListeners.UMAuthListener() {
					@Override
					public void onStart(SHARE_MEDIA platform) {
					}

					@Override
					public void onError(SocializeException e, SHARE_MEDIA platform) {
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						// As with SINA, only a non-empty uid in the result marks the account as
						// bound.
						if (value != null && !StringUtils.isEmpty(value.getString("uid"))) {
							tencentBind.setText("已绑定");
						} 
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
					}
				});
			}
		}

	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returns the SSO handler registered for this request code; null means the result is not
        // an SSO login, and it is ignored.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
