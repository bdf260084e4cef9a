/*
 * Holds one page of a user's list together with their profile, and fills itself from a JSON
 * response. The static convert hands CDFanerVO.convertJsonToCDFanerVO a callback: its
 * getVariableInstance returns a new MyVariables, and its convert fills the object it is given.
 * That convert reads the paging numbers first and derives hasMore from them. It then builds the
 * MyOperation list through convertJsonToObject and a Userinfo from the nested object. Parse
 * failures are logged, not thrown, so callers get a partly filled object rather than an error.
 */
package com.obdatia.cdfaner.vo.my;

import android.content.Context;
import android.util.Log;

import com.obdatia.cdfaner.httpclient.JsonToVariables;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.Variables;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVariables extends Variables {
	
	private static final String TAG = "MyVariables";
	private static final long serialVersionUID = 1L;
	private int count;
	private int ppp;
	private int page;
	private String regdate;
	private Userinfo userinfo;
	private ArrayList<MyOperation> mylist;
	/**
	 * Never read from JSON; convert derives it from page, ppp and count.
	 */
	private boolean hasMore;

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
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

	public int getPpp() {
		return ppp;
	}

	public void setPpp(int ppp) {
		this.ppp = ppp;
	}

	public String getRegdate() {
		return regdate;
	}

	public void setRegdate(String regdate) {
		this.regdate = regdate;
	}

	public ArrayList<MyOperation> getMylist() {
		return mylist;
	}

	public void setMylist(ArrayList<MyOperation> mylist) {
		this.mylist = mylist;
	}

	public Userinfo getUserinfo() {
		return userinfo;
	}

	public void setUserinfo(Userinfo userinfo) {
		this.userinfo = userinfo;
	}

	/**
	 * Returns whatever convertJsonToCDFanerVO returns for this response and cdFanerVO; the
	 * anonymous callback below is the only place this class's fields are filled from JSON.
	 */
	public static CDFanerVO<Variables> convert(Context context, JSONObject response, CDFanerVO<Variables> cdFanerVO) {
		return CDFanerVO.convertJsonToCDFanerVO(context, response, cdFanerVO,
				new JsonToVariables<Variables>() {

					@Override
					public Variables getVariableInstance() {
						return new MyVariables();
					}

					@Override
					public Variables convert(Variables obj, JSONObject variablesJson) {
						// One try covers every step, so the first failure skips all later steps.
						// That failure could be a getInt on a non-numeric value, or obj not being
						// a MyVariables. Fields set before it keep their values.
						try {
							if(hasAndNotNull(variablesJson, "count")){
								((MyVariables) obj).setCount(variablesJson.getInt("count"));
							}
							
							if(hasAndNotNull(variablesJson, "ppp")){
								((MyVariables) obj).setPpp(variablesJson.getInt("ppp"));
							}
							
							if(hasAndNotNull(variablesJson, "page")){
								((MyVariables) obj).setPage(variablesJson.getInt("page"));
							}
							
							if(hasAndNotNull(variablesJson, "regdate")){
								((MyVariables) obj).setRegdate(variablesJson.getString("regdate"));
							}
							
							// Uses whatever page, ppp and count obj holds at this point, so these
							// three must be parsed first. Example: page 2, ppp 20, count 50 gives
							// 40 < 50, so hasMore is true; page 3 gives 60, which is not below 50,
							// so it is false. With ppp at 0 the product is 0, so any positive page
							// and count give true.
							if(((MyVariables) obj).getPage()>0&&((MyVariables) obj).getCount()>0&&((MyVariables) obj).getPage()*((MyVariables) obj).getPpp()<((MyVariables) obj).getCount()){
								((MyVariables) obj).setHasMore(true);
							}else{
								((MyVariables) obj).setHasMore(false);
							}

							// Elements are parsed one by one in convertJsonToObject, each in its
							// own try, so one bad element does not drop the rest.
							if(hasAndNotNull(variablesJson, "mylist") && !variablesJson.isNull("mylist")){
								JSONArray jsonArr = variablesJson.getJSONArray("mylist");
								convertJsonToObject((MyVariables) obj, jsonArr);
							}
							
							// The Userinfo is attached only when this whole block completes; an
							// exception from any getter here lands in the outer catch and leaves
							// userinfo unset.
							if(hasAndNotNull(variablesJson, "userinfo") && !variablesJson.isNull("userinfo")){
								JSONObject jsonObj = variablesJson.getJSONObject("userinfo");
								Userinfo userinfo = new Userinfo();
								if(hasAndNotNull(jsonObj, "uid")){
									userinfo.setUid(jsonObj.getString("uid"));
								}
								if(hasAndNotNull(jsonObj, "gender")){
									userinfo.setGender(jsonObj.getString("gender"));
								}
								if(hasAndNotNull(jsonObj, "username")){
									userinfo.setUsername(jsonObj.getString("username"));
								}
								if(hasAndNotNull(jsonObj, "follower")){
									userinfo.setFollower(jsonObj.getString("follower"));
								}
								if(hasAndNotNull(jsonObj, "following")){
									userinfo.setFollowing(jsonObj.getString("following"));
								}
								if(hasAndNotNull(jsonObj, "sightml")){
									userinfo.setSightml(jsonObj.getString("sightml"));
								}
								if(hasAndNotNull(jsonObj, "is_follow")){
									userinfo.setIsFollow(jsonObj.getString("is_follow"));
								}
								if(hasAndNotNull(jsonObj, "is_self")){
									// Read as a boolean, unlike the string fields above. A value
									// other than a boolean or the text true/false throws.
									userinfo.setSelf(jsonObj.getBoolean("is_self"));
								}
								((MyVariables) obj).setUserinfo(userinfo);
							}
						} catch (Exception e) {
							// Logs the message with the full exception and falls through, so the
							// partly filled obj is still returned.
							Log.e(TAG, e.getMessage(), e);
						}
						return obj;
					}
					
					// Builds a fresh list and replaces obj's list with it, so an empty JSON array
					// yields an empty list, not null.
					private void convertJsonToObject(MyVariables obj, JSONArray jsonArr){
						int len = jsonArr.length();
						ArrayList<MyOperation> mylist = new ArrayList<MyOperation>();
						for(int i=0;i<len;i++){
							try {
								MyOperation operation = new MyOperation();
								// Added before any field is read, so an element that throws still
								// appears in the list, partly or fully empty.
								mylist.add(operation);
								JSONObject json = jsonArr.getJSONObject(i);
								if (hasAndNotNull(json, "author")) {
									operation.setAuthor(json.getString("author"));
								}
								if (hasAndNotNull(json, "image")) {
									// Throws if image is not a JSON object; the per-element catch
									// then skips this element's remaining fields.
									JSONObject imageObj = json.getJSONObject("image");
									Image image = new Image();
									if(hasAndNotNull(imageObj, "img_first")){
										image.setImgFirst(imageObj.getString("img_first"));
									}
									if(hasAndNotNull(imageObj, "height")){
										image.setHeight(imageObj.getString("height"));
									}
									if(hasAndNotNull(imageObj, "width")){
										image.setWidth(imageObj.getString("width"));
									}
									operation.setImage(image);
								}
								if (hasAndNotNull(json, "authorid")) {
									operation.setAuthorid(json.getString("authorid"));
								}
								if (hasAndNotNull(json, "dateline")) {
									operation.setDateline(json.getString("dateline"));
								}
								if (hasAndNotNull(json, "dbdateline")) {
									operation.setDbdateline(json.getString("dbdateline"));
								}
								if (hasAndNotNull(json, "fid")) {
									operation.setFid(json.getString("fid"));
								}
								if (hasAndNotNull(json, "forumname")) {
									operation.setForumname(json.getString("forumname"));
								}
								if (hasAndNotNull(json, "lastpost")) {
									operation.setLastpost(json.getString("lastpost"));
								}
								if (hasAndNotNull(json, "like")) {
									// The only numeric field of an operation; the others are kept
									// as strings.
									operation.setLike(json.getInt("like"));
								}
								if (hasAndNotNull(json, "message")) {
									operation.setMessage(json.getString("message"));
								}
								if (hasAndNotNull(json, "mobile")) {
									operation.setMobile(json.getString("mobile"));
								}
								if (hasAndNotNull(json, "recommendtime")) {
									operation.setRecommendtime(json.getString("recommendtime"));
								}
								if (hasAndNotNull(json, "replies")) {
									operation.setReplies(json.getString("replies"));
								}
								if (hasAndNotNull(json, "subject")) {
									operation.setSubject(json.getString("subject"));
								}
								if (hasAndNotNull(json, "tid")) {
									operation.setTid(json.getString("tid"));
								}
								if (hasAndNotNull(json, "type")) {
									operation.setType(json.getString("type"));
								}
								if (hasAndNotNull(json, "views")) {
									operation.setViews(json.getString("views"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						obj.setMylist(mylist);
					}
				});
	}
}
