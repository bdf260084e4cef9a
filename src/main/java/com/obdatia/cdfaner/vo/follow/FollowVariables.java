/*
 * Turns a follow-list response into a FollowVariables page. It hands
 * CDFanerVO.convertJsonToCDFanerVO a JsonToVariables callback that creates the instance and fills
 * it. The callback copies count, ppp and page, derives hasMore from them, then maps each entry of
 * "list" into a FollowUser. Every key is optional: an absent or null key leaves the field at its
 * current value, so a fresh instance keeps 0, false or a null list.
 */
package com.obdatia.cdfaner.vo.follow;

import android.content.Context;
import android.util.Log;

import com.obdatia.cdfaner.httpclient.JsonToVariables;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.Variables;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowVariables extends Variables {

	private static final long serialVersionUID = 1L;
	private int count;
	private int ppp;
	private int page;
	private boolean hasMore;
	/**
	 * Null until a "list" array is converted; each conversion then puts a new list in place of any
	 * earlier one.
	 */
	private ArrayList<FollowUser> followUserList;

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
	public int getPpp() {
		return ppp;
	}

	public void setPpp(int ppp) {
		this.ppp = ppp;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public ArrayList<FollowUser> getFollowUserList() {
		return followUserList;
	}

	public void setFollowUserList(ArrayList<FollowUser> followUserList) {
		this.followUserList = followUserList;
	}
	
	private final static boolean DEBUG = true;
	private final static String TAG = "FollowVariables";

	/**
	 * Returns whatever convertJsonToCDFanerVO returns for response and cdFanerVo; this method
	 * contributes only the callback that supplies and fills a FollowVariables.
	 */
	public static CDFanerVO<Variables> convert(Context context,
			JSONObject response, CDFanerVO<Variables> cdFanerVo) {
		return CDFanerVO.convertJsonToCDFanerVO(context, response, cdFanerVo,
				new JsonToVariables<Variables>() {
										
					@Override
					public Variables getVariableInstance() {
						// convert casts obj to FollowVariables, so it needs an instance of this
						// type, such as the one created here.
						return new FollowVariables();
					}
															
					/**
					 * json转换为实体类
					 */
					public Variables convert(Variables obj, JSONObject variablesJson) {
						try {
							if (FollowVariables.hasAndNotNull(variablesJson,
									"count")) {
								((FollowVariables) obj).setCount(variablesJson
										.getInt("count"));
							}
							if (FollowVariables.hasAndNotNull(variablesJson,
									"ppp")) {
								((FollowVariables) obj).setPpp(variablesJson
										.getInt("ppp"));
							}
							if (FollowVariables.hasAndNotNull(variablesJson,
									"page")) {
								((FollowVariables) obj).setPage(variablesJson
										.getInt("page"));
							}
							// hasMore is true only when page and count are positive and page times
							// ppp is below count. For example, page 2, ppp 20 and count 45 give 40
							// < 45, so true, while page 3 gives 60 and so false. It reads the
							// fields already on obj, so it must run after the three setters above.
							if (((FollowVariables) obj).getPage() > 0
									&& ((FollowVariables) obj).getCount() > 0
									&& ((FollowVariables) obj).getPage()
											* ((FollowVariables) obj).getPpp() < ((FollowVariables) obj)
										.getCount()) {
								((FollowVariables) obj).setHasMore(true);
							} else {
								((FollowVariables) obj).setHasMore(false);
							}
							if (FollowVariables.hasAndNotNull(variablesJson,
									"list")
									&& !variablesJson.isNull("list")) {
								JSONArray jsonArr = variablesJson.getJSONArray("list");
								convertJsonToObject(((FollowVariables)obj), jsonArr);
							}
						} catch (Exception e) {
							// Any failure, such as a count that is not an integer, ends the
							// conversion early. Fields set before it keep their values, the rest
							// are skipped, and obj is still returned.
							if (DEBUG) {
								Log.e(TAG, e.getMessage(), e);
							}
						}
						return obj;
					}

					// Builds a fresh list and attaches it to obj only after every element has been
					// visited.
					private void convertJsonToObject(FollowVariables obj, JSONArray jsonArr) {
						int len = jsonArr.length();
						ArrayList<FollowUser> followUserList = new ArrayList<FollowUser>();
						for (int i=0; i<len; i++) {
							try {
								FollowUser followUser = new FollowUser();
								// The user is added before its fields are read. An element that is
								// not a JSON object therefore still leaves an empty FollowUser in
								// the list, and the loop goes on to the next index.
								followUserList.add(followUser);
								JSONObject json = jsonArr.getJSONObject(i);									
								if (FollowVariables.hasAndNotNull (json, "dateline")) {
									followUser.setDateline (json.getString("dateline"));
								}
								if (FollowVariables.hasAndNotNull (json, "followuid")) {
									followUser.setFollowuid (json.getString("followuid"));
								}
								if (FollowVariables.hasAndNotNull (json, "fusername")) {
									followUser.setFusername(json.getString("fusername"));
								}
								if (FollowVariables.hasAndNotNull (json, "mutual")) {
									followUser.setMutual (json.getString("mutual"));
								}
								if (FollowVariables.hasAndNotNull (json, "recentnote")) {									
									followUser.setRecentnote(json.getString("recentnote"));
								}
								if (FollowVariables.hasAndNotNull (json, "status")) {									
									followUser.setStatus(json.getString("status"));
								}
								if (FollowVariables.hasAndNotNull (json, "uid")) {									
									followUser.setUid(json.getString("uid"));
								}
								if (FollowVariables.hasAndNotNull (json, "username")) {									
									followUser.setUsername(json.getString("username"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}						
						// Replaces any earlier list; an empty array gives an empty list rather
						// than null.
						obj.setFollowUserList(followUserList);
					}
				});
					
	}

	
					
}
