/*
 * Wraps the app's mobile API calls in static methods. Each method builds a URL, and for POST calls
 * a RequestParams body, then starts an asynchronous request through the client from
 * HttpAPI.getAsyncHttpClient. Most methods also open the shared progress dialog first and close it
 * in every reply branch. A reply's JSON goes to a Variables converter, and the result goes to the
 * caller's HttpRequestCallBack. getSquareList also reads and writes a per-URL reply cache through
 * sendCacheContent and Utils.saveCache. updateUserAvatar and searchResult start a second request
 * from inside the first reply, and newThread resubmits itself after a connection timeout.
 */
package com.obdatia.cdfaner.httpclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obdatia.cdfaner.listener.HttpRequestCallBack;
import com.obdatia.cdfaner.util.StringUtils;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.Variables;
import com.obdatia.cdfaner.vo.follow.FollowVariables;
import com.obdatia.cdfaner.vo.indexad.AdVariables;
import com.obdatia.cdfaner.vo.login.LoginVariables;
import com.obdatia.cdfaner.vo.message.MessageVariables;
import com.obdatia.cdfaner.vo.message.PrivateMessageVariables;
import com.obdatia.cdfaner.vo.my.MyVariables;
import com.obdatia.cdfaner.vo.plaza.PlazaVariables;
import com.obdatia.cdfaner.vo.postpage.PostPageVariables;
import com.obdatia.cdfaner.vo.search_result.SearchResultVariables;
import com.obdatia.cdfaner.vo.search_result.SearchVariables;
import com.obdatia.cdfaner.vo.square.SquareVariables;
import com.obdatia.cdfaner.vo.threaddetail.FastReplyVariables;
import com.obdatia.cdfaner.vo.threaddetail.ThreadDetailVariables;
import com.obdatia.cdfaner.vo.user.PmUserVariables;
import com.obdatia.cdfaner.vo.user.UserVariables;
import com.renvelor.dance.R;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

/**
 * 网络数据访问
 */
public class HttpRequest {
	/** Log TAG */
	private static final String TAG = "HttpRequest";

	/** 是否调试 */
	private static final boolean DEBUG = false;

	/**
	 * Charset handed to most JsonHttpResponseHandler instances for decoding the reply body.
	 * getBoard, getFollowing, newThread's siblings that use the no-argument constructor, and the
	 * nested second-step handlers fall back to the library's default charset instead.
	 */
	private static final String ENCODING = "UTF-8";

	/**
	 * The one progress dialog shared by every request in this class, or null when none is open.
	 * showProgressDialog replaces it and hideProgressDialog dismisses and clears it. Because it is
	 * a single static slot, the first request to finish closes whatever dialog is open, even one
	 * opened for another request still in flight.
	 */
	private static ProgressDialog pd = null;

	/**
	 * Answers a request from the local cache instead of the network, and calls the handler's
	 * success or failure method directly and synchronously on the caller's thread. The url must be
	 * built exactly as when the reply was saved, because it is the cache lookup key.
	 */
	public static void sendCacheContent(String url, AsyncHttpResponseHandler responseHandler) {
		
		// A JSON handler receives a parsed JSONObject through onSuccess(JSONObject); any other
		// handler gets the cached text through onSuccess(String). The cache is read in the form
		// the handler expects.
		if (responseHandler instanceof JsonHttpResponseHandler) {
			JSONObject cacheJson = Utils.getCacheContentToJson(url);
			// A null result is treated as "no cached copy" and turned into a failure with a fixed
			// no-network message. The caller's failure callback therefore sees that message rather
			// than any real network error.
			if (cacheJson == null) {
				responseHandler.onFailure(new Exception("无法访问网络"), "无法访问网络");
			} else {
				((JsonHttpResponseHandler) responseHandler).onSuccess(cacheJson);
			}
		} else {
			String cacheContent = Utils.getCacheContent(url);
			// TextUtils.isEmpty treats both null and "" as a miss, so an empty cached string also
			// becomes a failure instead of an empty success.
			if (TextUtils.isEmpty(cacheContent)) {
				responseHandler.onFailure(new Exception("无法访问网络"), "无法访问网络");
			} else {
				responseHandler.onSuccess(cacheContent);
			}
		}
	}

	/**
	 * 获取话题列表，无网络或请求失败时读取缓存
	 * 
	 * @param context
	 * @param page
	 * @param gid
	 * @param fid
	 * @param order
	 * @param msg
	 * @param callBack
	 */
	public static void getSquareList(final Context context, int page, final String gid, final String fid, final String order,
			String msg, final HttpRequestCallBack<CDFanerVO> callBack) {
		// The dialog is opened before the connectivity check so that the cache path and the
		// network path both close it from their own handlers.
		showProgressDialog(context, msg);
		// A gid or fid of "0" means "no filter" and adds nothing to the query; note that gid is
		// sent as fid and fid as zid. Example: page 2, gid "5", fid "0", order "new" gives
		// "...module=topicnew&page=2&fid=5&order=new".
		String gidParm = TextUtils.equals("0", gid) ? "" : "&fid=" + gid;
		String fidParm = TextUtils.equals("0", fid) ? "" : "&zid=" + fid;
		// Declared final because the anonymous handlers below capture it. It is the cache key on
		// both the read side (sendCacheContent) and the write side (saveCache), so any change to
		// its format orphans previously cached replies.
		final String url = "https://api.app.example/api/mobile/?version=3&module=topicnew&page=" + page + gidParm + fidParm
				+ "&order=" + order;
		// With no connection, the network is skipped entirely and the cached copy for this exact
		// URL is served instead. The early return below keeps a request from also being sent.
		if (!Utils.checkNet(context)) {
			sendCacheContent(url, new JsonHttpResponseHandler() {

				@Override
				public void onFailure(Throwable error, String msg) {
					super.onFailure(error, msg);
					try {
						// Exceptions from the caller's callback are dropped so that
						// hideProgressDialog on the next line still runs. Without this, a throwing
						// callback would leave the dialog open.
						callBack.onFailure(msg);
					} catch (Exception e) {
					}
					hideProgressDialog();
				}

				@Override
				public void onSuccess(JSONObject response) {
					super.onSuccess(response);
					// A fresh holder is passed to the converter, and the converter's return value
					// replaces it. Callers receive whatever object the converter returns.
					CDFanerVO<Variables> squareInfo = new CDFanerVO<Variables>();
					try {
						squareInfo = SquareVariables.convert2SquareInfo(context, response, squareInfo);
						callBack.onSuccess(squareInfo);
					} catch (Exception e) {
					}
					hideProgressDialog();
				}

			});
			// Stops here so the offline path never falls through to the network request below.
			return;
		}

		// Online path: the reply is decoded with ENCODING. A failure of any kind (HTTP status,
		// I/O, or unparseable JSON) lands in the four-argument onFailure.
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				// DEBUG is a compile-time false constant, so this logging, and every identical
				// block in this class, never runs unless the constant is changed.
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());

				// Network failures are not reported straight away. The cached copy of the same URL
				// is tried first, and the caller sees onFailure only when no cache exists. In that
				// case the message is the fixed no-network text, not the network error.
				sendCacheContent(url, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, String msg) {
						super.onFailure(error, msg);
						try {
							callBack.onFailure(msg);
						} catch (Exception e) {
						}
						hideProgressDialog();
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						CDFanerVO<Variables> squareInfo = new CDFanerVO<Variables>();
						try {
							squareInfo = SquareVariables.convert2SquareInfo(context, response, squareInfo);
							callBack.onSuccess(squareInfo);
						} catch (Exception e) {
						}
						hideProgressDialog();
					}

				});
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());

				// The raw reply is stored under the request URL before conversion. A later offline
				// call, or a failed call with the same page and filters, can then be answered with
				// it even if conversion below throws.
				Utils.saveCache(url, response);

				CDFanerVO<Variables> squareInfo = new CDFanerVO<Variables>();
				try {
					// Same conversion as the two cache paths above, so cached and live replies
					// produce the same kind of result for the caller.
					squareInfo = SquareVariables.convert2SquareInfo(context, response, squareInfo);
					callBack.onSuccess(squareInfo);
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 获取我的中心
	 * 
	 * @param context
	 * @param page
	 * @param msg
	 * @param uid
	 * @param callBack
	 */
	public static void getHome(final Context context, int page, String msg, String uid,
			final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		// A null uid drops the uid parameter rather than sending the text "null". Example: uid
		// "7", page 1 gives "...module=home&uid=7&page=1", and uid null gives
		// "...module=home&page=1".
		String url = "https://api.app.example/api/mobile/?version=3&module=home"
				+ (uid == null ? "" : ("&uid=" + uid)) + "&page=" + page;
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					// error.getMessage() is passed through as is, so the callback may receive null
					// when the throwable has no message. Unlike updateUserAvatar and searchResult,
					// no fallback text is supplied here.
					callBack.onFailure(error.getMessage());
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> cdfaner = new CDFanerVO<Variables>();
				try {
					// MyVariables.convert shapes the reply; any exception in conversion or in the
					// callback is dropped, and the dialog is closed regardless.
					cdfaner = MyVariables.convert(context, response, cdfaner);
					callBack.onSuccess(cdfaner);
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 首页广告
	 * 
	 * @param context
	 * @param callBack
	 */
	public static void getIndexAd(final Context context, final HttpRequestCallBack<CDFanerVO> callBack) {
		// No dialog is opened here, and neither handler below calls hideProgressDialog, so this
		// request runs silently and never touches the shared pd.
		String url = "https://api.app.example/api/mobile/?version=3&module=indexad";
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					// Failure goes to the callback; there is no cache fallback for the ad request.
					callBack.onFailure(error.getMessage());
				} catch (Exception e) {
				}
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> cdfaner = new CDFanerVO<Variables>();
				try {
					// Ad replies are shaped by AdVariables.convert2AdInfo. As elsewhere, the
					// holder passed in is replaced by the converter's return value.
					cdfaner = AdVariables.convert2AdInfo(context, response, cdfaner);
					callBack.onSuccess(cdfaner);
				} catch (Exception e) {
				}
			}

		});
	}

	/**
	 * 微博登录
	 * 
	 * @param context
	 * @param msg
	 *            登陆中...
	 * @param uid
	 * @param accessToken
	 * @param screenName
	 *            新浪微博昵称
	 * @param callBack
	 */
	public static void wbLogin(final Context context, String msg, String uid, String accessToken, String screenName,
			final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		// Only screenName is URL-encoded; accessToken and uid are inserted as given. The
		// one-argument URLEncoder.encode uses the platform default charset and turns spaces into
		// '+'.
		String url = "https://api.app.example/sso/wb/callback2.php?access_token=" + accessToken + "&uid=" + uid
				+ "&screen_name=" + URLEncoder.encode(screenName);
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					callBack.onFailure(error.getMessage());
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> loginInfo = new CDFanerVO<Variables>();
				try {
					// wbLogin, qqLogin and doLogin all shape their reply with the same converter,
					// so callers handle each login result in one way.
					loginInfo = LoginVariables.convertLoginReturnToLoginInfo(context, response, loginInfo);
					callBack.onSuccess(loginInfo);
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * QQ登录
	 * 
	 * @param context
	 * @param msg
	 *            登陆中...
	 * @param uid
	 * @param accessToken
	 * @param screenName
	 *            QQ昵称
	 * @param callBack
	 */
	public static void qqLogin(final Context context, String msg, String uid, String accessToken, String screenName,
			final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		// Same request and handling as wbLogin, differing only in the callback path on the server.
		String url = "https://api.app.example/sso/qq/callback2.php?access_token=" + accessToken + "&uid=" + uid
				+ "&screen_name=" + URLEncoder.encode(screenName);
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					callBack.onFailure(error.getMessage());
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> loginInfo = new CDFanerVO<Variables>();
				try {
					loginInfo = LoginVariables.convertLoginReturnToLoginInfo(context, response, loginInfo);
					callBack.onSuccess(loginInfo);
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 大广场首页
	 * 
	 * @param context
	 * @param msg
	 * @param callBack
	 */
	public static void plazaIndex(final Context context, String msg, final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		// Fixed URL with no paging; each call fetches the whole plaza index.
		String url = "https://api.app.example/api/mobile/?version=3&module=plaza";
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					callBack.onFailure(error.getMessage());
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> cdfaner = new CDFanerVO<Variables>();
				try {
					// PlazaVariables.convert shapes the reply; conversion errors are swallowed
					// together with callback errors.
					cdfaner = PlazaVariables.convert(context, response, cdfaner);
					callBack.onSuccess(cdfaner);
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * Fetches one page of notices. page is concatenated directly, so for example page 3 gives
	 * "&page=3".
	 */
	public static void getMyNotice(final Context context, int page, String msg,
			final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		String url = "https://api.app.example/api/mobile/?version=3&module=mynotice&page=" + page;
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					callBack.onFailure(error.getMessage());
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> cdfaner = new CDFanerVO<Variables>();
				try {
					// MessageVariables.convertToCdfaner takes the holder before the JSON, the
					// reverse of most converters in this class.
					cdfaner = MessageVariables.convertToCdfaner(context, cdfaner, response);
					callBack.onSuccess(cdfaner);
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 上传用户头像
	 * 
	 * @param context
	 * @param msg
	 *            正在上传头像...
	 * @param bmpPath
	 *            小尺寸头像文件路径
	 * @param midImgPath
	 *            中尺寸头像文件路径
	 * @param bigImgPath
	 *            大尺寸头像文件路径
	 * @param callBack
	 */
	public static void updateUserAvatar(final Context context, String msg, final String bmpPath, final String midImgPath,
			final String bigImgPath, final HttpRequestCallBack<CDFanerVO> callBack) {
		// Two-step upload: a GET to setavatar obtains upload parameters, then a multipart POST
		// sends the three image files. The dialog opened here stays up across both steps and is
		// closed by whichever step ends the flow.
		showProgressDialog(context, msg);
		String url = "https://api.app.example/api/mobile/?version=3&module=setavatar";
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					// StringUtils.isEmpty decides whether the error carries text; when it does
					// not, a fixed avatar-failure message is sent so the caller never receives an
					// empty reason.
					if (StringUtils.isEmpty(error.getMessage())) {
						callBack.onFailure("修改头像失败！");
					} else {
						callBack.onFailure(error.getMessage());
					}
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> cdfaner = new CDFanerVO<Variables>();
				// This conversion is not inside a try block. The cast on the next line relies on
				// UserVariables.convert having stored a UserVariables as the variables.
				cdfaner = UserVariables.convert(context, response, cdfaner);
				// A null avatar parameter means the first step gave nothing to upload with. The
				// caller is told the change failed, the dialog is closed, and the return stops the
				// POST from being built.
				if (((UserVariables) cdfaner.getVariables()).getAvatarParam() == null) {
					try {
						callBack.onFailure("修改头像失败！");
					} catch (Exception e) {
					}
					hideProgressDialog();
					return;
				}
				String uploadUrl = "https://api.app.example/uc_server/index.php?m=user&inajax=1&a=rectavatarcd&avatartype=virtual";
				// The form carries input and appid taken from the first reply's avatar parameter,
				// plus the three image files added below.
				RequestParams params = new RequestParams();
				params.put("input", ((UserVariables) cdfaner.getVariables()).getAvatarParam().getInput());
				params.put("appid", ((UserVariables) cdfaner.getVariables()).getAvatarParam().getAppid());
				// RequestParams.put with a File throws FileNotFoundException when the file is
				// missing. If any one of the three paths is missing, the whole upload is abandoned
				// and the caller gets the failure message.
				try {
					params.put("small", new File(bmpPath));
					params.put("middle", new File(midImgPath));
					params.put("big", new File(bigImgPath));
				} catch (FileNotFoundException e) {
					try {
						callBack.onFailure("修改头像失败！");
					} catch (Exception e1) {
					}
					hideProgressDialog();
					return;
				}

				// The upload uses a handler with the default charset. Its callbacks, not the outer
				// onSuccess, close the dialog, because the outer handler returns right after
				// starting this request.
				HttpAPI.getAsyncHttpClient(context).post(uploadUrl, params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						if (DEBUG)
							Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody
									+ ";errorMsg:" + error.getMessage());
						try {
							if (StringUtils.isEmpty(error.getMessage())) {
								// The fallback text here differs from the one used in the first
								// step, so the caller can't tell the two failing stages apart by
								// message alone when the error has no text.
								callBack.onFailure("修改资料失败！");
							} else {
								callBack.onFailure(error.getMessage());
							}
						} catch (Exception e) {
						}
						hideProgressDialog();
					}

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						if (DEBUG)
							Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
						try {
							// The "error" field is read as a string. "1" shows a success toast and
							// calls onSuccess(null); "-1" asks the user to log in; "0" shows a
							// failure toast. For "-1", "0" and any other value the caller's
							// callback is not called at all.
							if (TextUtils.equals("1", response.getString("error"))) {
								Utils.showToast(context.getApplicationContext(), "修改成功");
								// Success passes null, so a callback used with this method must
								// not dereference its argument.
								callBack.onSuccess(null);
							} else if (TextUtils.equals("-1", response.getString("error"))) {
								Utils.showToast(context.getApplicationContext(), "请先登录");
							} else if (TextUtils.equals("0", response.getString("error"))) {
								Utils.showToast(context.getApplicationContext(), "修改失败");
							}
						} catch (Exception e) {
							// A missing "error" key makes getString throw JSONException, which
							// lands here and is shown as a failed change without notifying the
							// callback.
							Utils.showToast(context.getApplicationContext(), "修改失败");
						}
						hideProgressDialog();
					}

				});
			}

		});
	}

	/**
	 * 搜索
	 * 
	 * @param context
	 * @param msg
	 * @param srchtxt
	 * @param callBack
	 */
	public static void searchResult(final Context context, String msg, String srchtxt,
			final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		// Search is a two-step flow: this request registers the query text and returns a search
		// id, then a second request fetches the results. srchtxt is URL-encoded with the platform
		// default charset.
		String url = "https://api.app.example/api/mobile/?version=3&module=search&srchtxt="
				+ URLEncoder.encode(srchtxt);
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					if (StringUtils.isEmpty(error.getMessage())) {
						callBack.onFailure("数据加载失败！");
					} else {
						callBack.onFailure(error.getMessage());
					}
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> cdfaner = new CDFanerVO<Variables>();
				// The first reply is converted outside any try block. Its searchid, orderby,
				// ascdesc and kw feed the results URL, and only kw is URL-encoded there.
				SearchVariables searchVariables = (SearchVariables) SearchVariables.convert(context, response, cdfaner)
						.getVariables();
				String searchResultUrl = "https://api.app.example/api/mobile/?version=3&module=searchresult&searchid="
						+ searchVariables.getSearchid() + "&orderby=" + searchVariables.getOrderby() + "&ascdesc="
						+ searchVariables.getAscdesc() + "&kw=" + URLEncoder.encode(searchVariables.getKw());
				// The nested results request uses the default charset. Its handlers close the
				// dialog, which stays open from the first request until the results arrive or
				// fail.
				HttpAPI.getAsyncHttpClient(context).get(searchResultUrl, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						if (DEBUG)
							Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody
									+ ";errorMsg:" + error.getMessage());
						try {
							if (StringUtils.isEmpty(error.getMessage())) {
								// Same fallback text as the first step, so an empty error from
								// either stage reads the same to the caller.
								callBack.onFailure("数据加载失败！");
							} else {
								callBack.onFailure(error.getMessage());
							}
						} catch (Exception e) {
						}
						hideProgressDialog();
					}

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						if (DEBUG)
							Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
						CDFanerVO<Variables> cdfaner = new CDFanerVO<Variables>();
						try {
							// Results are shaped by SearchResultVariables.convert, a different
							// converter from the one used for the first step's reply.
							cdfaner = SearchResultVariables.convert(context, response, cdfaner);
							callBack.onSuccess(cdfaner);
						} catch (Exception e) {
						}
						hideProgressDialog();
					}

				});
			}

		});
	}

	/**
	 * 更新用户信息
	 * 
	 * @param context
	 * @param msg
	 * @param formhash
	 * @param gender
	 * @param sightml
	 * @param callBack
	 */
	public static void updateUserinfo(final Context context, String msg, String formhash, String gender,
			String sightml, final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		// Profile edits are sent as a POST form to the base userinfo operation.
		String url = "https://api.app.example/api/mobile/?version=3&module=userinfo&op=base";
		RequestParams params = new RequestParams();
		// profilesubmit is always sent as "true", alongside formhash.
		params.add("profilesubmit", "true");
		params.put("formhash", formhash);
		// A null gender or sightml leaves that field out of the form, so callers can update either
		// one alone. For example, gender "1" with sightml null sends only profilesubmit, formhash
		// and gender.
		if (gender != null) {
			params.put("gender", gender);
		}
		if (sightml != null) {
			params.put("sightml", sightml);
		}
		HttpAPI.getAsyncHttpClient(context).post(url, params, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					if (StringUtils.isEmpty(error.getMessage())) {
						callBack.onFailure("修改资料失败！");
					} else {
						callBack.onFailure(error.getMessage());
					}
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> cdfaner = new CDFanerVO<Variables>();
				try {
					// CDFanerVO.convert is the generic conversion also used by sendPm; it reads no
					// type-specific variables.
					cdfaner = CDFanerVO.convert(context, response, cdfaner);
					callBack.onSuccess(cdfaner);
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 我的关注
	 * 
	 * @param context
	 * @param page
	 * @param msg
	 * @param uid
	 * @param callBack
	 */
	public static void getMyFollowing(final Context context, int page, String msg, String uid,
			final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		// uid is concatenated as is, so a null uid becomes the literal text "null" in the query.
		// Unlike getHome, nothing is omitted. Example: uid "7", page 2 gives "&uid=7&page=2".
		String url = "https://api.app.example/api/mobile/?version=3&module=myfollowing&uid=" + uid + "&page=" + page;
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					callBack.onFailure(error.getMessage());
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> cdfaner = new CDFanerVO<Variables>();
				try {
					// Following and follower lists are both shaped by FollowVariables.convert.
					cdfaner = FollowVariables.convert(context, response, cdfaner);
					callBack.onSuccess(cdfaner);
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 我的粉丝
	 * 
	 * @param context
	 * @param page
	 * @param msg
	 * @param uid
	 * @param callBack
	 */
	public static void getMyFollower(final Context context, int page, String msg, String uid,
			final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		// Same query shape as getMyFollowing, with the myfollower module; a null uid likewise
		// turns into "null".
		String url = "https://api.app.example/api/mobile/?version=3&module=myfollower&uid=" + uid + "&page=" + page;
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					callBack.onFailure(error.getMessage());
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> cdfaner = new CDFanerVO<Variables>();
				try {
					cdfaner = FollowVariables.convert(context, response, cdfaner);
					callBack.onSuccess(cdfaner);
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 添加关注
	 * 
	 * @param context
	 * @param hash
	 * @param fuid
	 * @param msg
	 * @param callBack
	 */
	public static void addFollow(final Context context, String hash, String fuid, String msg,
			final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		// Both hash and fuid go into the query string unencoded; a null for either appears as the
		// text "null".
		String url = "https://api.app.example/api/mobile/?version=3&module=addfollow&hash=" + hash + "&fuid=" + fuid;
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					callBack.onFailure(error.getMessage());
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> cdfaner = new CDFanerVO<Variables>();
				try {
					// The adapter supplies a new Variables and returns it unchanged from convert,
					// adding no fields of its own. The caller gets only what
					// convertJsonToCDFanerVO itself reads from the reply.
					cdfaner = CDFanerVO.convertJsonToCDFanerVO(context, response, cdfaner, new JsonToVariables<Variables>() {

						@Override
						public Variables getVariableInstance() {
							return new Variables();
						}

						@Override
						public Variables convert(Variables obj, JSONObject variablesJson) {
							return obj;
						}

					});
					callBack.onSuccess(cdfaner);
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 取消关注
	 * 
	 * @param context
	 * @param fuid
	 * @param msg
	 * @param callBack
	 */
	public static void delFollow(final Context context, String fuid, String msg,
			final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		// Unlike addFollow, unfollowing sends no hash, only the target fuid.
		String url = "https://api.app.example/api/mobile/?version=3&module=delfollow&fuid=" + fuid;
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					callBack.onFailure(error.getMessage());
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> cdfaner = new CDFanerVO<Variables>();
				try {
					// Same pass-through adapter as addFollow, so only the common reply fields
					// reach the callback.
					cdfaner = CDFanerVO.convertJsonToCDFanerVO(context, response, cdfaner, new JsonToVariables<Variables>() {

						@Override
						public Variables getVariableInstance() {
							return new Variables();
						}

						@Override
						public Variables convert(Variables obj, JSONObject variablesJson) {
							return obj;
						}

					});
					callBack.onSuccess(cdfaner);
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 获取短信
	 * 
	 * @param context
	 * @param page
	 * @param msg
	 * @param callBack
	 */
	public static void getMyPm(final Context context, int page, String msg, final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		// Lists one page of the private-message inbox. getPrivateMsgList uses the same module with
		// subop=view for a single conversation.
		String url = "https://api.app.example/api/mobile/?version=3&module=mypm&page=" + page;
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					callBack.onFailure(error.getMessage());
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> cdfaner = new CDFanerVO<Variables>();
				try {
					// PrivateMessageVariables.convertToCdfaner takes the holder before the JSON,
					// like MessageVariables.convertToCdfaner.
					cdfaner = PrivateMessageVariables.convertToCdfaner(context, cdfaner, response);
					callBack.onSuccess(cdfaner);
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 获取版块数据，按话题列表解析
	 * 
	 * @param context
	 * @param msg
	 * @param callBack
	 */
	public static void getBoard(final Context context, String msg, final HttpRequestCallBack<CDFanerVO> callBack) {
		// No ENCODING argument here, so the reply is decoded with the handler's default charset.
		showProgressDialog(context, msg);
		String url = "https://api.app.example/api/mobile/?version=3&module=getboard";
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					callBack.onFailure(error.getMessage());
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> squareInfo = new CDFanerVO<Variables>();
				try {
					// Board data is shaped with the same converter as getSquareList, but there is
					// no cache read or write on this path.
					squareInfo = SquareVariables.convert2SquareInfo(context, response, squareInfo);
					callBack.onSuccess(squareInfo);
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 我关注的
	 * 
	 * @param context
	 * @param msg
	 * @param callBack
	 */
	public static void getFollowing(final Context context, String msg, final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		String url = "https://api.app.example/api/mobile/?version=3&module=following";
		// Default-charset handler, like getBoard.
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					callBack.onFailure(error.getMessage());
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> cdfaner = new CDFanerVO<Variables>();
				try {
					// The followed-users list is shaped by PmUserVariables.convert rather than
					// FollowVariables, unlike getMyFollowing.
					cdfaner = PmUserVariables.convert(context, response, cdfaner);
					callBack.onSuccess(cdfaner);
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 发送短信
	 * 
	 * @param context
	 * @param msg
	 * @param paramsMap
	 * @param callBack
	 */
	public static void sendPm(final Context context, String msg, Map<String, String> paramsMap,
			final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		// The action flags are fixed in the query string; the message fields themselves come from
		// paramsMap in the POST body.
		String url = "https://api.app.example/api/mobile/?version=3&module=sendpm&handlekey=pmsend&pmsubmit=true";
		// Each map entry becomes one form field, so the caller must supply every field the server
		// expects. sendPrivateMessage builds the same kind of request from named arguments
		// instead.
		RequestParams params = new RequestParams(paramsMap);
		HttpAPI.getAsyncHttpClient(context).post(url, params, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					callBack.onFailure(error.getMessage());
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> cdfaner = new CDFanerVO<Variables>();
				try {
					cdfaner = CDFanerVO.convert(context, response, cdfaner);
					callBack.onSuccess(cdfaner);
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 获取帖子内容
	 * 
	 * @param context
	 * @param msg
	 * @param page
	 * @param tid
	 * @param ppp
	 *            每页条数
	 * @param callBack
	 */
	public static void getThreadDetail(final Context context, String msg, int page, String tid, int ppp,
			final HttpRequestCallBack<CDFanerVO> callBack) {
		// Built before the dialog opens; the order makes no difference because nothing here is
		// asynchronous until get. Example: tid "100", page 3, ppp 20 gives
		// "&tid=100&page=3&ppp=20".
		final String url = "https://api.app.example/api/mobile/?version=3&module=viewthread&tid=" + tid + "&page=" + page
				+ "&ppp=" + ppp;
		showProgressDialog(context, msg);
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					callBack.onFailure(error.getMessage());
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> threadDetail = new CDFanerVO<Variables>();
				try {
					// ThreadDetailVariables.convertResponseToDetail shapes the thread page; any
					// exception in it or in the callback is dropped before the dialog closes.
					threadDetail = ThreadDetailVariables.convertResponseToDetail(context, response, threadDetail);
					callBack.onSuccess(threadDetail);
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 帖子点赞
	 * 
	 * @param context
	 * @param msg
	 * @param tid
	 * @param callBack
	 */
	public static void like(final Context context, String msg, String tid, final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		// A like is sent as a GET carrying only the thread id.
		String url = "https://api.app.example/api/mobile/?version=3&module=like&tid=" + tid;
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					callBack.onFailure(error.getMessage());
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> cdFanerVO = new CDFanerVO<Variables>();
				try {
					// Same pass-through adapter as addFollow: the caller receives only the common
					// reply fields.
					cdFanerVO = CDFanerVO.convertJsonToCDFanerVO(context, response, cdFanerVO, new JsonToVariables<Variables>() {

						@Override
						public Variables getVariableInstance() {
							return new Variables();
						}

						@Override
						public Variables convert(Variables obj, JSONObject variablesJson) {
							return obj;
						}

					});
					callBack.onSuccess(cdFanerVO);
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 帖子回复
	 * 
	 * @param context
	 * @param msg
	 * @param formhash
	 * @param fid
	 * @param tid
	 * @param paramsMap
	 * @param callBack
	 */
	public static void reply(final Context context, String msg, String formhash, String fid, String tid, Map<String, String> paramsMap,
			final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		// formhash, fid and tid travel in the query string, while the reply content comes from
		// paramsMap in the POST body. All three are concatenated unencoded.
		String url = "https://api.app.example/api/mobile/?version=3&module=sendreply&submodule=checkpost"
				+ "&replysubmit=yes&handlekey=fastpost" + "&formhash=" + formhash + "&fid=" + fid + "&tid=" + tid;
		RequestParams params = new RequestParams(paramsMap);
		HttpAPI.getAsyncHttpClient(context).post(url, params, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					callBack.onFailure(error.getMessage());
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> fastReplyInfo = new CDFanerVO<Variables>();
				try {
					// The reply result is shaped by FastReplyVariables.convert.
					fastReplyInfo = FastReplyVariables.convert(context, response, fastReplyInfo);
					callBack.onSuccess(fastReplyInfo);
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 发新帖，连接超时时重新提交
	 * 
	 * @param context
	 * @param msg
	 * @param paramsMap
	 * @param callBack
	 */
	public static void newThread(final Context context, final String msg, final Map<String, String> paramsMap,
			final HttpRequestCallBack<CDFanerVO> callBack) {
		// msg and paramsMap are final so the timeout handler below can pass the same arguments to
		// a resubmission.
		showProgressDialog(context, msg);
		String url = "https://api.app.example/api/mobile/?version=3&module=newthread&submodule=checkpost&topicsubmit=yes";
		RequestParams params = new RequestParams(paramsMap);
		// The only request here that passes context to post. AsyncHttpClient ties such a request
		// to that context, so cancelling requests for the context can stop it.
		HttpAPI.getAsyncHttpClient(context).post(context, url, params, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					// On a connection timeout the caller is not told. It hears only the outcome of
					// the resubmission; every other error goes to onFailure.
					if (!(error instanceof ConnectTimeoutException))
						callBack.onFailure(error.getMessage());
				} catch (Exception e) {

				}
				// The dialog is closed before any retry. For a non-empty msg the retry opens a
				// fresh one through showProgressDialog; for an empty msg no dialog is shown during
				// the retry.
				hideProgressDialog();
				// 连接未建立时帖子未送达，重新提交；读超时时服务器可能已保存，不再提交
				if (error instanceof ConnectTimeoutException) {
					// The retry starts a new asynchronous request from inside this callback rather
					// than looping. No counter is kept, so each connection timeout triggers
					// another submission with the same paramsMap.
					newThread(context, msg, paramsMap, callBack);
				}
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> cdFanerVO = new CDFanerVO<Variables>();
				try {
					cdFanerVO = CDFanerVO.convertJsonToCDFanerVO(context, response, cdFanerVO, new JsonToVariables<Variables>() {

						@Override
						public Variables getVariableInstance() {
							return new Variables();
						}

						@Override
						public Variables convert(Variables obj, JSONObject variablesJson) {
							return obj;
						}

					});
					// Same pass-through adapter as addFollow; the caller gets only the common
					// reply fields.
					callBack.onSuccess(cdFanerVO);
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 登录
	 * 
	 * @param context
	 * @param msg
	 * @param username
	 * @param password
	 * @param needQuestion
	 * @param questionid
	 * @param answer
	 * @param callBack
	 */
	public static void doLogin(final Context context, String msg, String username, String password, boolean needQuestion,
			String questionid, String answer, final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		// Credentials go in the POST body, not in this URL; the query carries only the fixed login
		// flags.
		String url = "https://api.app.example/api/mobile/?version=3&module=login&loginsubmit=yes&loginfield=auto"
				+ "&submodule=checkpost&lssubmit=yes";
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("username", username);
		paramsMap.put("password", password);
		// questionid and answer are added only when needQuestion is true; otherwise they are not
		// sent even if non-null.
		if (needQuestion) {
			paramsMap.put("questionid", questionid);
			paramsMap.put("answer", answer);
		}
		RequestParams params = new RequestParams(paramsMap);
		HttpAPI.getAsyncHttpClient(context).post(url, params, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					// Login failure is shown as a toast (R.string.login_error when the error has
					// no text) and the caller's callback is not called. A login screen can't rely
					// on onFailure to reset its state.
					if (TextUtils.isEmpty(error.getMessage())) {
						Utils.showToast(context, R.string.login_error);
					} else {
						Utils.showToast(context, error.getMessage());
					}
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> loginInfo = new CDFanerVO<Variables>();
				try {
					// Success uses the same converter as the third-party logins, so every login
					// path yields the same result shape.
					loginInfo = LoginVariables.convertLoginReturnToLoginInfo(context, response, loginInfo);
					callBack.onSuccess(loginInfo);
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 获取楼层所在页
	 * 
	 * @param context
	 * @param msg
	 * @param ptid
	 *            帖子id
	 * @param pid
	 *            楼层id
	 * @param handler
	 */
	public static void getTidPage(final Context context, String msg, String ptid, String pid,
			final JsonHttpResponseHandler handler) {
		// Hands the raw JSON to the caller's handler instead of converting it. getPostPage calls
		// the same endpoint but converts the reply with PostPageVariables.
		showProgressDialog(context, msg);
		String url = "https://api.app.example/api/mobile/?version=3&module=getpostfloor&ptid=" + ptid + "&pid=" + pid;
		if (DEBUG)
			Log.d(TAG, "url:" + url);
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				// On failure only a toast is shown; the caller's handler is never told the request
				// failed.
				try {
					if (TextUtils.isEmpty(error.getMessage())) {
						Utils.showToast(context, "获取帖子信息失败");
					} else {
						Utils.showToast(context, error.getMessage());
					}
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				try {
					// The caller's onSuccess(JSONObject) is called directly, skipping the
					// library's status-code overloads, so a handler that overrides only
					// onSuccess(int, JSONObject) sees nothing.
					handler.onSuccess(response);
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * Loads one page of a single private conversation with touid, using the mypm module in view
	 * mode.
	 */
	public static void getPrivateMsgList(final Context context, String msg, String touid, int page,
			final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		String url = "https://api.app.example/api/mobile/?version=3&module=mypm"
				+ "&subop=view&touid=" + touid + "&page=" + page;
		if (DEBUG)
			Log.d(TAG, "url:" + url);
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					// As with the other toast-only failures, the callback is not called, so the
					// caller's list stays as it was.
					if (TextUtils.isEmpty(error.getMessage())) {
						Utils.showToast(context, "获取私信失败");
					} else {
						Utils.showToast(context, error.getMessage());
					}
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> cdFanerVO = new CDFanerVO<Variables>();
				try {
					// The conversation is shaped by MessageVariables.convert, not the
					// convertToCdfaner used for notices.
					cdFanerVO = MessageVariables.convert(context, response, cdFanerVO);
					callBack.onSuccess(cdFanerVO);
				} catch (Exception e) {
				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 获取评论页
	 * 
	 * @param context
	 * @param msg
	 * @param ptid
	 *            帖子id
	 * @param pid
	 *            楼层id
	 * @param callBack
	 */
	public static void getPostPage(final Context context, String msg, String ptid, String pid,
			final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		// Same endpoint and query as getTidPage; here the reply is converted and passed to a
		// callback.
		String url = "https://api.app.example/api/mobile/?version=3&module=getpostfloor&ptid=" + ptid + "&pid=" + pid;
		HttpAPI.getAsyncHttpClient(context).get(url, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					if (TextUtils.isEmpty(error.getMessage())) {
						Utils.showToast(context, "获取帖子信息失败");
					} else {
						Utils.showToast(context, error.getMessage());
					}
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> cdFanerVO = new CDFanerVO<Variables>();
				try {
					// PostPageVariables.convert shapes the floor page; errors from it or the
					// callback are dropped.
					cdFanerVO = PostPageVariables.convert(context, response, cdFanerVO);
					callBack.onSuccess(cdFanerVO);
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 发送私信
	 * 
	 * @param context
	 * @param msg
	 * @param formhash
	 * @param message
	 * @param pmid
	 * @param touid
	 * @param callBack
	 */
	public static void sendPrivateMessage(final Context context, String msg, String formhash, String message, String pmid,
			String touid, final HttpRequestCallBack<CDFanerVO> callBack) {
		showProgressDialog(context, msg);
		// Same endpoint as sendPm; here the four fields are set individually instead of coming
		// from a map.
		String url = "https://api.app.example/api/mobile/?version=3&module=sendpm" + "&handlekey=pmsend&pmsubmit=true";
		RequestParams params = new RequestParams();
		// Fields are put even when null. The callback is notified only on success; failure shows a
		// reply-failed toast instead.
		params.put("formhash", formhash);
		params.put("message", message);
		params.put("pmid", pmid);
		params.put("touid", touid);
		HttpAPI.getAsyncHttpClient(context).post(url, params, new JsonHttpResponseHandler(ENCODING) {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";responseBody:" + responseBody + ";errorMsg:"
							+ error.getMessage());
				try {
					if (TextUtils.isEmpty(error.getMessage())) {
						Utils.showToast(context, "回复失败");
					} else {
						Utils.showToast(context, error.getMessage());
					}
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (DEBUG)
					Log.d(TAG, "statusCode:" + statusCode + ";response:" + response.toString());
				CDFanerVO<Variables> cdFanerVO = new CDFanerVO<Variables>();
				try {
					// Same pass-through adapter as addFollow, so only the common reply fields
					// reach the caller.
					cdFanerVO = CDFanerVO.convertJsonToCDFanerVO(context, response, cdFanerVO, new JsonToVariables<Variables>() {

						@Override
						public Variables getVariableInstance() {
							return new Variables();
						}

						@Override
						public Variables convert(Variables obj, JSONObject variablesJson) {
							return obj;
						}

					});
					callBack.onSuccess(cdFanerVO);
				} catch (Exception e) {

				}
				hideProgressDialog();
			}

		});
	}

	/**
	 * 注销
	 */
	public static void removeCookie() {
		// Logging out here clears cookies through HttpAPI; nothing in this class holds session
		// state itself.
		HttpAPI.removeCookie();
	}

	/**
	 * 取消请求
	 * 
	 * @param context
	 */
	public static void cancelRequest(Context context) {
		// Cancellation goes through HttpAPI with the context. Only newThread passes a context to
		// its request, so only that request is tied to it here.
		HttpAPI.cancelRequest(context);
	}

	/** 显示等待框 */
	private static void showProgressDialog(Context context, String msg) {
		// An empty or null msg leaves any existing dialog untouched and shows none, which is how
		// callers run a request without a dialog.
		if (!TextUtils.isEmpty(msg)) {
			// 上一个等待框可能属于别的界面和消息，关掉后为本次请求新建
			hideProgressDialog();
			// ProgressDialog needs a context that can host a window, normally an Activity. show
			// throws when it cannot, for example with an application context or a finishing
			// Activity. The exception is dropped below, leaving pd pointing at a dialog that never
			// appeared.
			pd = new ProgressDialog(context);
			pd.setMessage(msg);

			try {
				pd.show();
			} catch (Exception e) {
			}
		}
	}

	/** 隐藏等待框 */
	private static void hideProgressDialog() {
		// Repeated calls do nothing after the first, because pd is cleared; every reply handler
		// can therefore call this without checking whether a dialog was opened.
		if (pd != null) {

			try {
				pd.dismiss();
			} catch (Exception e) {
			} finally {
				// Cleared in finally so a dismiss that throws, for example after the window is
				// gone, still leaves pd null for the next showProgressDialog.
				pd = null;
			}
		}
	}
}
