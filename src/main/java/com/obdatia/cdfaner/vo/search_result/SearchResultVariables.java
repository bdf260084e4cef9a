/*
 * Turns the "postlist" array of a search response into a list of ForumVO entries, each with its
 * filtered attachments. convert gives CDFanerVO.convertJsonToCDFanerVO a JsonToVariables whose
 * getVariableInstance makes a SearchResultVariables and whose convert fills it; the cast in
 * convert relies on receiving that instance. Each post and attachment field is copied only when
 * its key exists and is not null, so missing keys leave the value objects' own defaults. The list
 * is stored only after every element has parsed, so any failure leaves postList as it was.
 */
package com.obdatia.cdfaner.vo.search_result;

import android.content.Context;
import android.text.TextUtils;

import com.obdatia.cdfaner.httpclient.JsonToVariables;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.Variables;
import com.obdatia.cdfaner.vo.square.ForumVO;
import com.obdatia.cdfaner.vo.square.ForumVOAttachment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultVariables extends Variables{

	private static final long serialVersionUID = 1L;
	/**
	 * Stays null when the response has no non-null postlist or when parsing fails, while an empty
	 * JSON array yields an empty list, so callers must treat null and empty differently.
	 */
	private ArrayList<ForumVO> postList = null;

	public ArrayList<ForumVO> getPostList() {
		return postList;
	}

	public void setPostList(ArrayList<ForumVO> postList) {
		this.postList = postList;
	}


	public static CDFanerVO<Variables> convert(Context context,
											   JSONObject response, CDFanerVO<Variables> cdfaner) {
		return CDFanerVO.convertJsonToCDFanerVO(context, response, cdfaner,
				new JsonToVariables<Variables>() {
					@Override
					public Variables convert(Variables obj,
											 JSONObject variablesJson) {
						// One try covers the whole array: a bad element, such as a non-object
						// entry or a non-numeric recommend_add, stops parsing and discards every
						// post already built, since setPostList runs only after the loop.
						try {
							if (Variables.hasAndNotNull(variablesJson, "postlist")
									&& !variablesJson.isNull("postlist")) {
								JSONArray forumThreadJsonArray = variablesJson
										.getJSONArray("postlist");
								// Built locally and published only at the end, so obj never holds
								// a half-filled list.
								ArrayList<ForumVO> forumThreadList = new ArrayList<ForumVO>();
								for (int i = 0; i < forumThreadJsonArray.length(); i++) {
									JSONObject forumThreadJson = forumThreadJsonArray
											.getJSONObject(i);
									ForumVO forum = new ForumVO();

									// Each key is guarded by hasAndNotNull so a JSON null never
									// reaches getString; every field except recommend_add is read
									// as a string, which org.json coerces from numbers.
									if (Variables.hasAndNotNull(forumThreadJson,
											"boardname")) {
										forum.setBoardname(forumThreadJson
												.getString("boardname"));
									}
									if (Variables.hasAndNotNull(forumThreadJson,
											"forumname")) {
										forum.setForumname(forumThreadJson
												.getString("forumname"));
									}
									if (Variables.hasAndNotNull(forumThreadJson,
											"boardcolor")) {
										forum.setBoardcolor(forumThreadJson
												.getString("boardcolor"));
									}
									if (Variables.hasAndNotNull(forumThreadJson,
											"author")) {
										forum.setAuthor(forumThreadJson
												.getString("author"));
									}
									if (Variables.hasAndNotNull(forumThreadJson,
											"authorid")) {
										forum.setAuthorid(forumThreadJson
												.getString("authorid"));
									}
									if (Variables.hasAndNotNull(forumThreadJson,
											"dateline")) {
										forum.setDateline(forumThreadJson
												.getString("dateline"));
									}
									if (Variables.hasAndNotNull(forumThreadJson,
											"dbdateline")) {
										forum.setDbdateline(forumThreadJson
												.getString("dbdateline"));
									}
									if (Variables.hasAndNotNull(forumThreadJson,
											"fid")) {
										forum.setFid(forumThreadJson
												.getString("fid"));
									}
									if (Variables.hasAndNotNull(forumThreadJson,
											"lastpost")) {
										forum.setLastpost(forumThreadJson
												.getString("lastpost"));
									}
									if (Variables.hasAndNotNull(forumThreadJson,
											"lastposter")) {
										forum.setLastposter(forumThreadJson
												.getString("lastposter"));
									}
									if (Variables.hasAndNotNull(forumThreadJson,
											"like")) {
										forum.setLike(forumThreadJson
												.getString("like"));
									}
									if (Variables.hasAndNotNull(forumThreadJson,
											"message")) {
										forum.setMessage(forumThreadJson
												.getString("message"));
									}
									if (Variables.hasAndNotNull(forumThreadJson,
											"readperm")) {
										forum.setReadperm(forumThreadJson
												.getString("readperm"));
									}
									if (Variables.hasAndNotNull(forumThreadJson,
											"recommend_add")) {
										// The only post field read as an int; getInt accepts a
										// number or a numeric string such as "5", and anything
										// else throws and aborts the whole list.
										forum.setRecommendAdd(forumThreadJson
												.getInt("recommend_add"));
									}
									if (Variables.hasAndNotNull(forumThreadJson,
											"replies")) {
										forum.setReplies(forumThreadJson
												.getString("replies"));
									}
									if (Variables.hasAndNotNull(forumThreadJson,
											"subject")) {
										forum.setSubject(forumThreadJson
												.getString("subject"));
									}
									if (Variables.hasAndNotNull(forumThreadJson,
											"thread_name")) {
										forum.setThreadName(forumThreadJson
												.getString("thread_name"));
									}
									if (Variables.hasAndNotNull(forumThreadJson,
											"tid")) {
										forum.setTid(forumThreadJson
												.getString("tid"));
									}
									if (Variables.hasAndNotNull(forumThreadJson,
											"views")) {
										forum.setViews(forumThreadJson
												.getString("views"));
									}
									// When the key is missing or null, setAttachements is never
									// called, so the post keeps whatever attachment list ForumVO
									// starts with rather than an empty one.
									if (Variables.hasAndNotNull(forumThreadJson,
											"attachments")
											&& !forumThreadJson
											.isNull("attachments")) {
										// Attachments arrive as a JSON object whose values are
										// attachment objects; getJSONObject throws if the field is
										// an array or any value is not an object, which ends
										// parsing of all posts.
										JSONObject attachmentsJson = forumThreadJson
												.getJSONObject("attachments");
										Iterator<String> it = attachmentsJson
												.keys();
										// The list order follows the order in which keys() yields
										// the entries.
										List<ForumVOAttachment> attachementList = new ArrayList<ForumVOAttachment>();
										while (it.hasNext()) {
											String key = it.next();
											// A fresh object per key; fields absent from the JSON
											// stay at ForumVOAttachment's defaults, which the
											// filter below then checks.
											ForumVOAttachment attachment = new ForumVOAttachment();
											JSONObject jsonObj = attachmentsJson.getJSONObject(key);
											if (Variables.hasAndNotNull(jsonObj, "aid")) {
												attachment.setAid(jsonObj.getString("aid"));
											}
											if (Variables.hasAndNotNull(jsonObj, "attachment")) {
												attachment.setAttachement(jsonObj.getString("attachment"));
											}
											if (Variables.hasAndNotNull(jsonObj, "dateline")) {
												attachment.setDateline(jsonObj.getString("dateline"));
											}
											if (Variables.hasAndNotNull(jsonObj, "description")) {
												attachment.setDescription(jsonObj.getString("description"));
											}
											if (Variables.hasAndNotNull(jsonObj, "display_order")) {
												attachment.setDisplayOrder(jsonObj.getString("display_order"));
											}
											if (Variables.hasAndNotNull(jsonObj, "filename")) {
												attachment.setFilename(jsonObj.getString("filename"));
											}
											if (Variables.hasAndNotNull(jsonObj, "filesize")) {
												attachment.setFilesize(jsonObj.getString("filesize"));
											}
											if (Variables.hasAndNotNull(jsonObj, "height")) {
												attachment.setHeight(jsonObj.getString("height"));
											}
											if (Variables.hasAndNotNull(jsonObj, "isimage")) {
												attachment.setIsimage(jsonObj.getString("isimage"));
											}
											if (Variables.hasAndNotNull(jsonObj, "picid")) {
												attachment.setPicid(jsonObj.getString("picid"));
											}
											if (Variables.hasAndNotNull(jsonObj, "pid")) {
												attachment.setPid(jsonObj.getString("pid"));
											}
											if (Variables.hasAndNotNull(jsonObj, "price")) {
												attachment.setPrice(jsonObj.getString("price"));
											}
											if (Variables.hasAndNotNull(jsonObj, "readperm")) {
												attachment.setReadperm(jsonObj.getString("readperm"));
											}
											if (Variables.hasAndNotNull(jsonObj, "remote")) {
												attachment.setRemote(jsonObj.getString("remote"));
											}
											if (Variables.hasAndNotNull(jsonObj, "thumb")) {
												attachment.setThumb(jsonObj.getString("thumb"));
											}
											if (Variables.hasAndNotNull(jsonObj, "tid")) {
												attachment.setTid(jsonObj.getString("tid"));
											}
											if (Variables.hasAndNotNull(jsonObj, "uid")) {
												attachment.setUid(jsonObj.getString("uid"));
											}
											if (Variables.hasAndNotNull(jsonObj, "url")) {
												attachment.setUrl(jsonObj.getString("url"));
											}
											if (Variables.hasAndNotNull(jsonObj, "width")) {
												attachment.setWidth(jsonObj.getString("width"));
											}
											// Only keep attachments that have both a url and a file path
											if (!TextUtils.isEmpty(attachment.getUrl()) && !TextUtils.isEmpty(attachment.getAttachement())) {
												attachementList.add(attachment);
											}
										}
										// Set even when every attachment was filtered out, giving
										// the post an empty list; for example, three entries where
										// one lacks a url yield two.
										forum.setAttachements(attachementList);
									}
									// Every array element is added, even one with none of the
									// known keys, so the list length matches the JSON array
									// length.
									forumThreadList.add(forum);
								}
								((SearchResultVariables) obj)
										.setPostList(forumThreadList);
							}
						} catch (Exception e) {
							// Any exception, including a ClassCastException from the cast or a
							// JSONException, is only logged; obj is still returned, so the
							// surrounding conversion continues with postList unchanged.
							e.printStackTrace();
						}
						return obj;
					}

					@Override
					public Variables getVariableInstance() {
						return new SearchResultVariables();
					}
				});
	}
}
