/*
 * Turns a notification-list or private-conversation JSON response into a MessageVariables holding
 * the parsed Message items and the count, page and pmid values. Both public entry points give
 * CDFanerVO.convertJsonToCDFanerVO a converter from getConverter. That converter's
 * getVariableInstance supplies an empty MessageVariables, and its convert fills that object from
 * the variables JSON, building each item through convertMessage.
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
 * 通知列表（module=mynotice）和一个私信对话（module=mypm&subop=view）的 Variables：
 * list 为 Message 数组，count 为总条数，page 为本次返回的页，pmid 为对话 id（回复时带上）。
 */
public class MessageVariables extends Variables {

	private static final String TAG = "MessageVariables";
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null when the response has no list key; an empty JSON array gives an empty list
	 * instead.
	 */
	private List<Message> list;
	private int count;
	private int page;
	private String pmid;

	public List<Message> getList() {
		return list;
	}

	public void setList(List<Message> list) {
		this.list = list;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public String getPmid() {
		return pmid;
	}

	public void setPmid(String pmid) {
		this.pmid = pmid;
	}

	/**
	 * 解析通知列表（mynotice）。
	 */
	public static CDFanerVO<Variables> convertToCdfaner(Context context, CDFanerVO<Variables> cdfaner, JSONObject response) {
		return CDFanerVO.convertJsonToCDFanerVO(context, response, cdfaner, getConverter());
	}

	/**
	 * 解析私信对话（mypm&subop=view）。
	 */
	public static CDFanerVO<Variables> convert(Context context, JSONObject response, CDFanerVO<Variables> cdfaner) {
		// Does the same work as convertToCdfaner, with the response and cdfaner arguments in
		// swapped order.
		return CDFanerVO.convertJsonToCDFanerVO(context, response, cdfaner, getConverter());
	}

	/**
	 * Builds a new converter on each call, so no state is shared between parses.
	 */
	private static JsonToVariables<Variables> getConverter() {
		return new JsonToVariables<Variables>() {

			@Override
			public Variables getVariableInstance() {
				return new MessageVariables();
			}

			@Override
			public Variables convert(Variables obj, JSONObject variablesJson) {
				// The cast runs outside the try, so obj must be a MessageVariables, as
				// getVariableInstance provides; any other type throws ClassCastException to the
				// caller.
				MessageVariables variables = (MessageVariables) obj;
				try {
					// Keys are read in the order count, page, pmid, list; if getInt fails on a
					// non-numeric count, the outer catch logs the error and all later keys are
					// skipped.
					if (hasAndNotNull(variablesJson, "count")) {
						variables.setCount(variablesJson.getInt("count"));
					}
					if (hasAndNotNull(variablesJson, "page")) {
						variables.setPage(variablesJson.getInt("page"));
					}
					if (hasAndNotNull(variablesJson, "pmid")) {
						variables.setPmid(variablesJson.getString("pmid"));
					}
					if (hasAndNotNull(variablesJson, "list")) {
						JSONArray jsonArr = variablesJson.getJSONArray("list");
						List<Message> list = new ArrayList<Message>();
						// With three items where the second is not an object, the list holds two
						// Messages while count keeps the value read above.
						for (int i = 0; i < jsonArr.length(); i++) {
							// 单条解析失败只跳过这一条
							try {
								list.add(convertMessage(jsonArr.getJSONObject(i)));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						variables.setList(list);
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
				// Returns the instance that was passed in, filled as far as parsing got.
				return obj;
			}
		};
	}

	private static Message convertMessage(JSONObject json) throws JSONException {
		Message message = new Message();
		if (hasAndNotNull(json, "type")) {
			message.setType(json.getString("type"));
		}
		if (hasAndNotNull(json, "note")) {
			message.setNote(json.getString("note"));
		}
		if (hasAndNotNull(json, "from_id")) {
			message.setFromId(json.getString("from_id"));
		}
		if (hasAndNotNull(json, "authorid")) {
			message.setAuthorid(json.getString("authorid"));
		}
		if (hasAndNotNull(json, "dateline")) {
			message.setDateline(json.getString("dateline"));
		}
		if (hasAndNotNull(json, "msgfromid")) {
			message.setMsgfromid(json.getString("msgfromid"));
		}
		if (hasAndNotNull(json, "message")) {
			message.setMessage(json.getString("message"));
		}
		return message;
	}
}
