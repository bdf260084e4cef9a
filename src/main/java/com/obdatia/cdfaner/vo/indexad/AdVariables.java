/*
 * Converts an ad or index response into AdVariables by giving CDFanerVO.convertJsonToCDFanerVO a
 * callback that supplies a new AdVariables and fills it. Only the "forum_recommend" array is read.
 * Each element becomes a ForumRecommend whose string fields are copied when their keys are present
 * and not null. The list is attached only once the whole array has been read, so the result holds
 * either every entry or none.
 */
package com.obdatia.cdfaner.vo.indexad;

import android.content.Context;

import com.obdatia.cdfaner.httpclient.JsonToVariables;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.Variables;
import com.obdatia.cdfaner.vo.square.ForumRecommend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdVariables extends Variables{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays null unless forum_recommend is present and every element converts; an empty array
	 * yields an empty list.
	 */
	private List<ForumRecommend> forumRecommendList;

	public List<ForumRecommend> getForumRecommendList() {
		return forumRecommendList;
	}

	public void setForumRecommendList(List<ForumRecommend> forumRecommendList) {
		this.forumRecommendList = forumRecommendList;
	}

	@Override
	public String toString() {
		// Lists only forumRecommendList and relies on the list's own toString for the elements.
		return "AdVariables [forumRecommendList=" + forumRecommendList + "]";
	}

	/**
	 * 绑定数据
	 * 
	 * @param jsonObject
	 *            接口返回的JSONObject对象
	 */
	public static CDFanerVO<Variables> convert2AdInfo(Context context,
			JSONObject jsonObject,
			CDFanerVO<Variables> adInfo) {
		// Returns whatever convertJsonToCDFanerVO returns for jsonObject and adInfo; this method
		// contributes only the callback.
		return CDFanerVO.convertJsonToCDFanerVO(context, jsonObject, adInfo,
				new JsonToVariables<Variables>() {

					@Override
					public Variables getVariableInstance() {
						// convert casts obj to AdVariables, so it needs an instance of this type,
						// such as the one created here.
						return new AdVariables();
					}

					@Override
					public Variables convert(Variables obj,
							JSONObject variablesJson) {
						try {
							// 论坛推荐
							if (Variables.hasAndNotNull(variablesJson, "forum_recommend") && !variablesJson.isNull("forum_recommend")) {
								// The list is built locally and set on obj only after the loop. A
								// failure on any element therefore discards the whole list and
								// leaves the field as it was.
								List<ForumRecommend> forumRecommendList = new ArrayList<ForumRecommend>();
								JSONArray forumRecommendJsonArray = variablesJson
										.getJSONArray("forum_recommend");
								for (int i = 0; i < forumRecommendJsonArray.length(); i++) {
									ForumRecommend forumRecommend = new ForumRecommend();
									// getJSONObject throws for an element that is not an object,
									// and the catch below then ends the whole conversion.
									JSONObject forumRecommendJson = forumRecommendJsonArray.getJSONObject(i);
									//以下属性都有不为空的判断
									if (Variables.hasAndNotNull(forumRecommendJson, "bid")) {
										forumRecommend.setBid(forumRecommendJson.getString("bid"));
									}
									if (Variables.hasAndNotNull(forumRecommendJson, "displayorder")) {
										forumRecommend.setDisplayOrder(forumRecommendJson.getString("displayorder"));
									}
									if (Variables.hasAndNotNull(forumRecommendJson, "enddate")) {
										forumRecommend.setEnddate(forumRecommendJson.getString("enddate"));
									}
									if (Variables.hasAndNotNull(forumRecommendJson, "id")) {
										forumRecommend.setId(forumRecommendJson.getString("id"));
									}
									if (Variables.hasAndNotNull(forumRecommendJson, "idtype")) {
										forumRecommend.setIdtype(forumRecommendJson.getString("idtype"));
									}
									if (Variables.hasAndNotNull(forumRecommendJson, "itemid")) {
										forumRecommend.setItemid(forumRecommendJson.getString("itemid"));
									}
									if (Variables.hasAndNotNull(forumRecommendJson, "itemtype")) {
										forumRecommend.setItemtype(forumRecommendJson.getString("itemtype"));
									}
									if (Variables.hasAndNotNull(forumRecommendJson, "makethumb")) {
										forumRecommend.setMakethumb(forumRecommendJson.getString("makethumb"));
									}
									if (Variables.hasAndNotNull(forumRecommendJson, "pic")) {
										forumRecommend.setPic(forumRecommendJson.getString("pic"));
									}
									if (Variables.hasAndNotNull(forumRecommendJson, "picflag")) {
										forumRecommend.setPicflag(forumRecommendJson.getString("picflag"));
									}
									if (Variables.hasAndNotNull(forumRecommendJson, "related")) {
										forumRecommend.setRelated(forumRecommendJson.getString("related"));
									}
									if (Variables.hasAndNotNull(forumRecommendJson, "showstyle")) {
										forumRecommend.setShowstyle(forumRecommendJson.getString("showstyle"));
									}
									if (Variables.hasAndNotNull(forumRecommendJson, "startdate")) {
										forumRecommend.setStartdate(forumRecommendJson.getString("startdate"));
									}
									if (Variables.hasAndNotNull(forumRecommendJson, "summary")) {
										forumRecommend.setSummary(forumRecommendJson.getString("summary"));
									}
									if (Variables.hasAndNotNull(forumRecommendJson, "thumbpath")) {
										forumRecommend.setThumbpath(forumRecommendJson.getString("thumbpath"));
									}
									if (Variables.hasAndNotNull(forumRecommendJson, "title")) {
										forumRecommend.setTitle(forumRecommendJson.getString("title"));
									}
									if (Variables.hasAndNotNull(forumRecommendJson, "url")) {
										forumRecommend.setUrl(forumRecommendJson.getString("url"));
									}

									// Added only after all its fields are read, so entries keep
									// the array's order and a failed element never appears
									// half-filled.
									forumRecommendList.add(forumRecommend);
								}
								
								((AdVariables)obj).setForumRecommendList(forumRecommendList);
							}
						} catch (Exception e) {
							// The exception is printed and obj is returned unchanged, because
							// setForumRecommendList is the last step and has not run yet.
							e.printStackTrace();
						}
						return obj;
					}

				});
	}
	

}
