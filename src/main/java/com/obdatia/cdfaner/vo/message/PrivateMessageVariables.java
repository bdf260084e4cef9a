/*
 * Turns a conversation-list JSON response into a PrivateMessageVariables holding the total count
 * and the parsed PrivateMessage items. convertToCdfaner gives CDFanerVO.convertJsonToCDFanerVO an
 * anonymous converter that first supplies an empty instance and then fills it, building each item
 * through convertPrivateMessage.
 */
package com.obdatia.cdfaner.vo.message;

import android.content.Context;
import android.util.Log;

import com.obdatia.cdfaner.httpclient.JsonToVariables;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.Variables;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私信会话列表（module=mypm）的 Variables：list 为 PrivateMessage 数组，count 为总条数。
 */
public class PrivateMessageVariables extends Variables {

	private static final String TAG = "PrivateMessageVariables";
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null when the response has no list key; an empty array gives an empty list.
	 */
	private List<PrivateMessage> list;
	private int count;

	public List<PrivateMessage> getList() {
		return list;
	}

	public void setList(List<PrivateMessage> list) {
		this.list = list;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public static CDFanerVO<Variables> convertToCdfaner(Context context, CDFanerVO<Variables> cdfaner, JSONObject response) {
		return CDFanerVO.convertJsonToCDFanerVO(context, response, cdfaner, new JsonToVariables<Variables>() {

			@Override
			public Variables getVariableInstance() {
				return new PrivateMessageVariables();
			}

			@Override
			public Variables convert(Variables obj, JSONObject variablesJson) {
				// The cast is outside the try, so obj must be a PrivateMessageVariables, which
				// getVariableInstance provides.
				PrivateMessageVariables variables = (PrivateMessageVariables) obj;
				try {
					// If count cannot be read as an int, the outer catch logs the error and the
					// list key is never read.
					if (hasAndNotNull(variablesJson, "count")) {
						variables.setCount(variablesJson.getInt("count"));
					}
					if (hasAndNotNull(variablesJson, "list")) {
						JSONArray jsonArr = variablesJson.getJSONArray("list");
						List<PrivateMessage> list = new ArrayList<PrivateMessage>();
						// A bad item is skipped, so for a four-item array with one non-object
						// entry the list holds three items while count is unchanged.
						for (int i = 0; i < jsonArr.length(); i++) {
							// 单条解析失败只跳过这一条
							try {
								list.add(convertPrivateMessage(jsonArr.getJSONObject(i)));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						variables.setList(list);
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return obj;
			}
		});
	}

	/**
	 * Each key is copied only when hasAndNotNull passes for it; a getString failure throws
	 * JSONException, and the loop above then skips that item.
	 */
	private static PrivateMessage convertPrivateMessage(JSONObject json) throws JSONException {
		PrivateMessage msg = new PrivateMessage();
		if (hasAndNotNull(json, "msgfromid")) {
			msg.setMsgfromid(json.getString("msgfromid"));
		}
		if (hasAndNotNull(json, "msgfrom")) {
			msg.setMsgfrom(json.getString("msgfrom"));
		}
		if (hasAndNotNull(json, "touid")) {
			msg.setTouid(json.getString("touid"));
		}
		if (hasAndNotNull(json, "tousername")) {
			msg.setTousername(json.getString("tousername"));
		}
		if (hasAndNotNull(json, "dateline")) {
			msg.setDateline(json.getString("dateline"));
		}
		if (hasAndNotNull(json, "message")) {
			msg.setMessage(json.getString("message"));
		}
		return msg;
	}
}
