/*
 * Models the common envelope of a server JSON response (version, charset, a message and a
 * Variables payload) and fills it in convertJsonToCDFanerVO. Parsing also has side effects. A
 * messageval containing one of four markers shows a toast, clears login state and opens
 * LoginActivity. The member uid clears login or re-registers the push alias. A parsed newmessage2
 * block is broadcast. Fields specific to a subclass are filled by the JsonToVariables callback
 * after the shared ones, and convert passes a callback that only creates a plain Variables. A
 * parsing exception stops the parse silently and returns what was filled so far.
 */
package com.obdatia.cdfaner.vo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.obdatia.cdfaner.httpclient.JsonToVariables;
import com.obdatia.cdfaner.ui.LoginActivity;
import com.obdatia.cdfaner.util.Utils;
import com.renvelor.dance.R;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * T is the payload type, but the static converters here work only with the base Variables type.
 */
public class CDFanerVO<T extends Variables> implements Serializable {
	private static final String TAG = "CDFanerVO";
	/**
	 * False, so exceptions inside convertJsonToCDFanerVO are swallowed without any trace.
	 */
	private static final boolean DEBUG = false;
	private static final long serialVersionUID = 1L;
	protected String charset;
	protected T variables;
	protected Message message;
	protected String version;
	
	
	
	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public T getVariables() {
		return variables;
	}

	public void setVariables(T variables) {
		this.variables = variables;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return "CDFanerVO [charset=" + charset + ", message=" + message
				+ ", variables=" + variables + ", version=" + version + "]";
	}

	/**
	 * Reuses and updates an existing cdFaner and its variables in place, so fields absent from the
	 * JSON keep their earlier values. A null cdFaner is created fresh, and null variables come
	 * from implementsVO. A null jsonObject returns the object with no fields parsed.
	 */
	public static CDFanerVO<Variables> convertJsonToCDFanerVO(
			Context context, JSONObject jsonObject,
			CDFanerVO<Variables> cdFaner, 
			JsonToVariables<Variables> implementsVO) {
		if (DEBUG) {
			Log.d(TAG, "decode json:" + jsonObject);
		}
		if (cdFaner == null) {
			cdFaner = new CDFanerVO<Variables>();
		}
		if (cdFaner.getVariables() == null) {
			cdFaner.setVariables(implementsVO.getVariableInstance());
		}
		if (jsonObject != null) {
			try {
				// Each field is read only when it is present and not JSON null, so a null in the
				// response never overwrites an earlier value.
				if (hasAndNotNull(jsonObject, "Version")) {
					cdFaner.setVersion(jsonObject.getString("Version"));
				}
				if (hasAndNotNull(jsonObject, "Charset")) {
					cdFaner.setCharset(jsonObject.getString("Charset"));
				}
				if (hasAndNotNull(jsonObject, "Message")) {
					if (!jsonObject.isNull("Message")) {
						Message message = new Message();
						JSONObject messageJson = jsonObject.getJSONObject("Message");
						if (hasAndNotNull(messageJson, "messageval")) {
							message.setMessageval(messageJson.getString("messageval"));
							// Any of four markers triggers the logout path, for example a value
							// containing to_login. The toast appears whenever a context is given.
							// Login state is cleared and LoginActivity is started only for an
							// Activity, with request code 40001 for the caller's onActivityResult.
							if ((message.getMessageval()!=null &&
									(message.getMessageval().contains("not_loggedin") ||
										message.getMessageval().contains("replyperm_login_nopermission")))
									||message.getMessageval().contains("login_before_enter_home")
									||message.getMessageval().contains("to_login")) {
								if (context != null) {
									Utils.showToast(context, R.string.unlogin);
									if (context instanceof Activity) {
										Utils.clearLoginInfo((Activity) context);
										Intent intent = new Intent(context, LoginActivity.class);
										((Activity) context).startActivityForResult(intent, 40001);
									}
								}
							}
						}
						if (hasAndNotNull(messageJson, "messagestr")) {
							message.setMessagestr(messageJson.getString("messagestr"));
						}
						// A new Message replaces any earlier one whenever the Message key is
						// present, even if it holds neither field.
						cdFaner.setMessage(message);
					}
				}
				if (hasAndNotNull(jsonObject, "Variables")) {
					if (!jsonObject.isNull("Variables")) {
						// Writes into the existing variables object, which was set above if it was
						// null.
						Variables variables = cdFaner.getVariables();
						JSONObject variablesJson = jsonObject.getJSONObject("Variables");
						if (hasAndNotNull(variablesJson, "appversion")) {
							variables.setAppversion(variablesJson.getString("appversion"));
						}
						if (hasAndNotNull(variablesJson, "androidversion")) {
							variables.setAndroidversion(variablesJson.getString("androidversion"));
						}
						if (hasAndNotNull(variablesJson, "android_apk")) {
							variables.setAndroidApk(variablesJson.getString("android_apk"));
						}
						if (hasAndNotNull(variablesJson, "cookiepre")) {
							variables.setCookiepre(variablesJson.getString("cookiepre"));
						}
						if (hasAndNotNull(variablesJson, "auth")) {
							variables.setAuth(variablesJson.getString("auth"));
						}
						if (hasAndNotNull(variablesJson, "saltkey")) {
							variables.setSaltkey(variablesJson.getString("saltkey"));
						}
						if (hasAndNotNull(variablesJson, "member_uid")) {
							variables.setMemberUid(variablesJson.getString("member_uid"));
						}
						
						// Runs right after member_uid, so it sees either the new uid or one kept
						// from an earlier parse. A uid of "0" clears login only for an Activity
						// context. Any other value, including null, resets the push alias and then
						// sets it to that uid.
						if ("0".equals(variables.getMemberUid())) {
							if (context instanceof Activity) {
								Utils.clearLoginInfo((Activity) context);
							}
						} else {
							if (context != null) {
								JPushInterface.setAliasAndTags(context,"", null);
								JPushInterface.setAliasAndTags(context,variables.getMemberUid(), null);
							}
						}
						
						if (hasAndNotNull(variablesJson, "member_username")) {
							variables.setMemberUsername(variablesJson.getString("member_username"));
						}
						if (hasAndNotNull(variablesJson, "groupid")) {
							variables.setGroupid(variablesJson.getString("groupid"));
						}
						if (hasAndNotNull(variablesJson, "formhash")) {
							variables.setFormhash(variablesJson.getString("formhash"));
						}
						if (hasAndNotNull(variablesJson, "ismoderator")) {
							variables.setIsmoderator(variablesJson.getString("ismoderator"));
						}
						if (hasAndNotNull(variablesJson, "readaccess")) {
							variables.setReadaccess(variablesJson.getString("readaccess"));
						}
						if (hasAndNotNull(variablesJson, "hash")) {
							variables.setHash(variablesJson.getString("hash"));
						}
						
						// Counts missing from the JSON keep whatever a new NewMessage starts with,
						// and the whole object is replaced on each parse.
						if (hasAndNotNull(variablesJson, "newmessage")) {
							if (!variablesJson.isNull("newmessage")) {
								NewMessage newMessage = new NewMessage();
								JSONObject newMessageJson = variablesJson.getJSONObject("newmessage");
								if (hasAndNotNull(newMessageJson, "allcount")) {
									// A non-numeric count throws, and the outer catch then
									// abandons the rest of the parse, including the callback and
									// the broadcast.
									newMessage.setAllcount(newMessageJson.getInt("allcount"));
								}
								if (hasAndNotNull(newMessageJson, "atcount")) {
									newMessage.setAtcount(newMessageJson.getInt("atcount"));
								}
								if (hasAndNotNull(newMessageJson, "postcount")) {
									newMessage.setPostcount(newMessageJson.getInt("postcount"));
								}
								if (hasAndNotNull(newMessageJson, "pmcount")) {
									newMessage.setPmcount(newMessageJson.getInt("pmcount"));
								}
								if (hasAndNotNull(newMessageJson, "othercount")) {
									newMessage.setOthercount(newMessageJson.getInt("othercount"));
								}
								variables.setNewMessage(newMessage);
							}
						}
						
						if (hasAndNotNull(variablesJson, "newmessage2")) {
							if (!variablesJson.isNull("newmessage2")) {
								NewMessage2 newMessage2 = new NewMessage2();
								
								JSONObject newMessage2Json = variablesJson.getJSONObject("newmessage2");
								if (hasAndNotNull(newMessage2Json, "allcount")) {
									newMessage2.setAllcount(newMessage2Json.getInt("allcount"));
								}
								if (hasAndNotNull(newMessage2Json, "notice")) {
									newMessage2.setNotice(newMessage2Json.getInt("notice"));
								}
								if (hasAndNotNull(newMessage2Json, "pmcount")) {
									newMessage2.setPmcount(newMessage2Json.getInt("pmcount"));
								}
								variables.setNewmewssage2(newMessage2);
							}

						}
						
						// The callback runs after the shared fields so it can rely on them. Its
						// return value is ignored, so it must fill variables in place.
						implementsVO.convert(variables, variablesJson);
						if (context != null && variables.getNewmewssage2() != null) {
							// Sent every time Variables with newmessage2 is parsed and a context
							// exists.
							Intent intent = new Intent("update_msg");
							intent.putExtra("newmessage2", variables.getNewmewssage2());
							context.sendBroadcast(intent);
						}
						cdFaner.setVariables(variables);
					}
				}
			} catch (Exception e) {
				if (DEBUG) {
					e.printStackTrace();
				}
			}
		}
		return cdFaner;
	}
	
	/**
	 * True only when the key exists and its value is not JSON null; an empty string still counts
	 * as present.
	 */
	public static boolean hasAndNotNull(JSONObject jsonObject, String key) {
		return jsonObject.has(key) && !jsonObject.isNull(key);
	}
	
	/**
	 * Parses only the shared envelope, because this callback creates a base Variables and adds
	 * nothing in convert.
	 */
	public static CDFanerVO<Variables> convert(Context context, JSONObject response,
			CDFanerVO<Variables> cdfaner) {
		return convertJsonToCDFanerVO(context, response, cdfaner, new JsonToVariables<Variables>() {
					
					@Override
					public Variables convert(Variables obj, JSONObject variablesJson) {
						return obj;
					}

					@Override
					public Variables getVariableInstance() {
						return new Variables();
					}
				});
	}

}
