/*
 * Parses the square JSON payload into a SquareVariables object holding count, tpp and three lists:
 * boards, forum recommendations, and forum threads with their attachments. convert2SquareInfo
 * passes CDFanerVO.convertJsonToCDFanerVO an anonymous JsonToVariables. Its getVariableInstance
 * creates an empty SquareVariables, and its convert fills that object from a variables JSON
 * object. Each key is read only when hasAndNotNull accepts it, so absent keys leave fields at 0 or
 * null instead of failing. Any exception is printed and stops the remaining steps, but the object
 * is still returned with whatever had already been set.
 */
package com.obdatia.cdfaner.vo.square;

import android.content.Context;
import android.text.TextUtils;

import com.obdatia.cdfaner.httpclient.JsonToVariables;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.Variables;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends Variables so the generic CDFanerVO<Variables> can carry it, and readers cast back to
 * SquareVariables to reach the lists.
 */
public class SquareVariables extends Variables{

	private static final long serialVersionUID = 1L;
	
	/**
	 * count and tpp stay 0 unless the JSON has those keys.
	 */
	private int count;
	private int tpp;
	
	//广场板块
	private List<Board> boardList;
	
	/**
	 * Like boardList and forumThreadList, this is null when the JSON lacks its key and an empty
	 * list when the key holds an empty array, so readers must handle both cases.
	 */
	private List<ForumRecommend> forumRecommendList;
	
	private List<ForumVO> forumThreadList;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getTpp() {
		return tpp;
	}

	public void setTpp(int tpp) {
		this.tpp = tpp;
	}

	public List<Board> getBoardList() {
		return boardList;
	}

	public void setBoardList(List<Board> boardList) {
		this.boardList = boardList;
	}

	public List<ForumRecommend> getForumRecommendList() {
		return forumRecommendList;
	}

	public void setForumRecommendList(List<ForumRecommend> forumRecommendList) {
		this.forumRecommendList = forumRecommendList;
	}

	public List<ForumVO> getForumThreadList() {
		return forumThreadList;
	}

	public void setForumThreadList(List<ForumVO> forumThreadList) {
		this.forumThreadList = forumThreadList;
	}

	/**
	 * Lists are printed through their elements' own toString, so the output grows with the number
	 * of boards, recommendations and threads.
	 */
	@Override
	public String toString() {
		return "SquareVariables [count=" + count + ", tpp=" + tpp
				+ ", boardList=" + boardList + ", forumRecommendList="
				+ forumRecommendList + ", forumThreadList=" + forumThreadList
				+ "]";
	}
	
	/**
	 * fanerVO<Variables>
	 * 转换为fanerVO<SquareInfo>
	 * @param context
	 * @param json
	 * @param squareInfo
	 * @return 转换完成（已经填充了数据）的CDFanerVO<SquareInfo> 实例
	 */
	public static CDFanerVO<Variables> convert2SquareInfo(Context context, JSONObject json,CDFanerVO<Variables> squareInfo){
		// The result comes from convertJsonToCDFanerVO. The anonymous class below only decides
		// which Variables subtype is created and how its fields are filled.
		return CDFanerVO.convertJsonToCDFanerVO(context, json, squareInfo, new JsonToVariables<Variables>(){
	    	@Override
	        public Variables getVariableInstance() {
	        	return new SquareVariables();
	        }

			// Reads the keys in a fixed order: count, tpp, board, forum_recommend, then
			// forum_threadlist. Each list is built in a local ArrayList and assigned only after
			// its loop ends, so a failure partway through an array leaves that list field unset
			// rather than half filled.
			@Override
			public Variables convert(Variables obj,
					JSONObject variablesJson) {
				try {
					// getInt accepts a JSON number or a numeric string such as "12". A value such
					// as "abc" throws JSONException, which skips every later key.
					if (hasAndNotNull(variablesJson, "count")) ((SquareVariables)obj).setCount(variablesJson.getInt("count"));
					if (hasAndNotNull(variablesJson, "tpp")) ((SquareVariables)obj).setTpp(variablesJson.getInt("tpp"));
					
					// isNull is true for an absent key or a JSON null. getJSONArray still throws
					// if the value is an object or a string, which ends the parse here and leaves
					// boards and every later list unset.
					if (hasAndNotNull(variablesJson, "board") && !variablesJson.isNull("board")) {
						List<Board> boardList = new ArrayList<Board>();
						JSONArray boardJsonArray = variablesJson.getJSONArray("board");
						// Every element must be an object, because getJSONObject throws on a
						// number or string element. Board values are all read with getString, so a
						// numeric id such as 3 is stored as the text "3".
						for(int i = 0; i< boardJsonArray.length(); i++){
							Board board = new Board();
							JSONObject boardJson = boardJsonArray.getJSONObject(i);
							if(hasAndNotNull(boardJson, "color")) board.setColor(boardJson.getString("color"));
							if(hasAndNotNull(boardJson, "fid")) board.setFid(boardJson.getString("fid"));
							if(hasAndNotNull(boardJson, "gid")) board.setGid(boardJson.getString("gid"));
							if(hasAndNotNull(boardJson, "name")) board.setName(boardJson.getString("name"));
							if(hasAndNotNull(boardJson, "typeid")) board.setTypeid(boardJson.getString("typeid"));
							if(hasAndNotNull(boardJson, "sortid")) board.setSortid(boardJson.getString("sortid"));
							if(hasAndNotNull(boardJson, "icon")) board.setIcon(boardJson.getString("icon"));
							// The JSON key is default, but the value goes to setDef.
							if(hasAndNotNull(boardJson, "default")) board.setDef(boardJson.getString("default"));
							boardList.add(board);
						}
						((SquareVariables)obj).setBoardList(boardList);
					}
					// Works the same way as the board step. An empty forum_recommend array gives
					// an empty list, while a bad element leaves forumRecommendList null and skips
					// forum_threadlist entirely.
					if (hasAndNotNull(variablesJson, "forum_recommend") && !variablesJson.isNull("forum_recommend")) {
						List<ForumRecommend> forumRecommendList = new ArrayList<ForumRecommend>();
						JSONArray forumRecommendJsonArray = variablesJson.getJSONArray("forum_recommend");
						for(int i = 0; i< forumRecommendJsonArray.length(); i++){
							ForumRecommend forumRecommend = new ForumRecommend();
							JSONObject forumRecommendJson = forumRecommendJsonArray.getJSONObject(i);
							if(hasAndNotNull(forumRecommendJson, "bid")) forumRecommend.setBid(forumRecommendJson.getString("bid"));
							if(hasAndNotNull(forumRecommendJson, "displayorder")) forumRecommend.setDisplayOrder(forumRecommendJson.getString("displayorder"));
							if(hasAndNotNull(forumRecommendJson, "enddate")) forumRecommend.setEnddate(forumRecommendJson.getString("enddate"));
							if(hasAndNotNull(forumRecommendJson, "id")) forumRecommend.setId(forumRecommendJson.getString("id"));
							if(hasAndNotNull(forumRecommendJson, "idtype")) forumRecommend.setIdtype(forumRecommendJson.getString("idtype"));
							if(hasAndNotNull(forumRecommendJson, "itemid")) forumRecommend.setItemid(forumRecommendJson.getString("itemid"));
							if(hasAndNotNull(forumRecommendJson, "itemtype")) forumRecommend.setItemtype(forumRecommendJson.getString("itemtype"));
							if(hasAndNotNull(forumRecommendJson, "makethumb")) forumRecommend.setMakethumb(forumRecommendJson.getString("makethumb"));
							if(hasAndNotNull(forumRecommendJson, "pic")) forumRecommend.setPic(forumRecommendJson.getString("pic"));
							if(hasAndNotNull(forumRecommendJson, "picflag")) forumRecommend.setPicflag(forumRecommendJson.getString("picflag"));
							if(hasAndNotNull(forumRecommendJson, "related")) forumRecommend.setRelated(forumRecommendJson.getString("related"));
							if(hasAndNotNull(forumRecommendJson, "showstyle")) forumRecommend.setShowstyle(forumRecommendJson.getString("showstyle"));
							if(hasAndNotNull(forumRecommendJson, "startdate")) forumRecommend.setStartdate(forumRecommendJson.getString("startdate"));
							if(hasAndNotNull(forumRecommendJson, "summary")) forumRecommend.setSummary(forumRecommendJson.getString("summary"));
							if(hasAndNotNull(forumRecommendJson, "thumbpath")) forumRecommend.setThumbpath(forumRecommendJson.getString("thumbpath"));
							if(hasAndNotNull(forumRecommendJson, "title")) forumRecommend.setTitle(forumRecommendJson.getString("title"));
							if(hasAndNotNull(forumRecommendJson, "url")) forumRecommend.setUrl(forumRecommendJson.getString("url"));
							forumRecommendList.add(forumRecommend);
						}
						((SquareVariables)obj).setForumRecommendList(forumRecommendList);
					}
					
					// Each thread becomes a ForumVO. Most values, including dateline, replies and
					// views, are stored as Strings, so readers must parse them.
					if (hasAndNotNull(variablesJson, "forum_threadlist") && !variablesJson.isNull("forum_threadlist")) {
						JSONArray forumThreadJsonArray = variablesJson.getJSONArray("forum_threadlist");
						List<ForumVO> forumThreadList = new ArrayList<ForumVO>();
						for(int i = 0; i< forumThreadJsonArray.length(); i++){
							JSONObject forumThreadJson = forumThreadJsonArray.getJSONObject(i);
							ForumVO forum = new ForumVO();
							if (hasAndNotNull(forumThreadJson, "boardname")) forum.setBoardname(forumThreadJson.getString("boardname"));
							if (hasAndNotNull(forumThreadJson, "boardcolor")) forum.setBoardcolor(forumThreadJson.getString("boardcolor"));
							if (hasAndNotNull(forumThreadJson, "author")) forum.setAuthor(forumThreadJson.getString("author"));
							if (hasAndNotNull(forumThreadJson, "authorid")) forum.setAuthorid(forumThreadJson.getString("authorid"));
							if (hasAndNotNull(forumThreadJson, "dateline")) forum.setDateline(forumThreadJson.getString("dateline"));
							if (hasAndNotNull(forumThreadJson, "dbdateline")) forum.setDbdateline(forumThreadJson.getString("dbdateline"));
							if (hasAndNotNull(forumThreadJson, "fid")) forum.setFid(forumThreadJson.getString("fid"));
							if (hasAndNotNull(forumThreadJson, "lastpost")) forum.setLastpost(forumThreadJson.getString("lastpost"));
							if (hasAndNotNull(forumThreadJson, "lastposter")) forum.setLastposter(forumThreadJson.getString("lastposter"));
							if (hasAndNotNull(forumThreadJson, "like")) forum.setLike(forumThreadJson.getString("like"));
							if (hasAndNotNull(forumThreadJson, "message")) forum.setMessage(forumThreadJson.getString("message"));
							if (hasAndNotNull(forumThreadJson, "readperm")) forum.setReadperm(forumThreadJson.getString("readperm"));
							// recommend_add is the only thread value read with getInt. A
							// non-numeric value here throws and ends the parse, which drops this
							// thread and every later one and leaves forumThreadList null.
							if (hasAndNotNull(forumThreadJson, "recommend_add")) forum.setRecommendAdd(forumThreadJson.getInt("recommend_add"));
							if (hasAndNotNull(forumThreadJson, "replies")) forum.setReplies(forumThreadJson.getString("replies"));
							if (hasAndNotNull(forumThreadJson, "subject")) forum.setSubject(forumThreadJson.getString("subject"));
							if (hasAndNotNull(forumThreadJson, "thread_name")) forum.setThreadName(forumThreadJson.getString("thread_name"));
							if (hasAndNotNull(forumThreadJson, "tid")) forum.setTid(forumThreadJson.getString("tid"));
							if (hasAndNotNull(forumThreadJson, "views")) forum.setViews(forumThreadJson.getString("views"));
							// attachments is read as an object whose values are attachment
							// objects, not as an array, so a JSON array here makes getJSONObject
							// throw and ends the parse.
							if (hasAndNotNull(forumThreadJson, "attachments") && !forumThreadJson.isNull("attachments")) {
								JSONObject attachmentsJson = forumThreadJson.getJSONObject("attachments");
								// The keys themselves are not stored; only the nested objects they
								// point to are converted.
								Iterator<String> it = attachmentsJson.keys();
								List<ForumVOAttachment> attachementList = new ArrayList<ForumVOAttachment>();
								while(it.hasNext()){
									String key = it.next();
									ForumVOAttachment attachment = new ForumVOAttachment();
									JSONObject jsonObj = attachmentsJson.getJSONObject(key);
									if (hasAndNotNull(jsonObj, "aid")) attachment.setAid(jsonObj.getString("aid"));
									if (hasAndNotNull(jsonObj, "attachment")) attachment.setAttachement(jsonObj.getString("attachment"));
									if (hasAndNotNull(jsonObj, "dateline")) attachment.setDateline(jsonObj.getString("dateline"));
									if (hasAndNotNull(jsonObj, "description")) attachment.setDescription(jsonObj.getString("description"));
									if (hasAndNotNull(jsonObj, "display_order")) attachment.setDisplayOrder(jsonObj.getString("display_order"));
									if (hasAndNotNull(jsonObj, "filename")) attachment.setFilename(jsonObj.getString("filename"));
									if (hasAndNotNull(jsonObj, "filesize")) attachment.setFilesize(jsonObj.getString("filesize"));
									if (hasAndNotNull(jsonObj, "height")) attachment.setHeight(jsonObj.getString("height"));
									if (hasAndNotNull(jsonObj, "isimage")) attachment.setIsimage(jsonObj.getString("isimage"));
									if (hasAndNotNull(jsonObj, "picid")) attachment.setPicid(jsonObj.getString("picid"));
									if (hasAndNotNull(jsonObj, "pid")) attachment.setPid(jsonObj.getString("pid"));
									if (hasAndNotNull(jsonObj, "price")) attachment.setPrice(jsonObj.getString("price"));
									if (hasAndNotNull(jsonObj, "readperm")) attachment.setReadperm(jsonObj.getString("readperm"));
									if (hasAndNotNull(jsonObj, "remote")) attachment.setRemote(jsonObj.getString("remote"));
									if (hasAndNotNull(jsonObj, "thumb")) attachment.setThumb(jsonObj.getString("thumb"));
									if (hasAndNotNull(jsonObj, "tid")) attachment.setTid(jsonObj.getString("tid"));
									if (hasAndNotNull(jsonObj, "uid")) attachment.setUid(jsonObj.getString("uid"));
									if (hasAndNotNull(jsonObj, "url")) attachment.setUrl(jsonObj.getString("url"));
									if (hasAndNotNull(jsonObj, "width")) attachment.setWidth(jsonObj.getString("width"));
									// TextUtils.isEmpty treats null and "" alike, so an attachment
									// is kept only when both url and attachment are non-empty. For
									// example, an entry with url set but no attachment key is
									// dropped.
									if (!TextUtils.isEmpty(attachment.getUrl()) && !TextUtils.isEmpty(attachment.getAttachement())) attachementList.add(attachment);
								}
								// This runs even when every entry was filtered out, giving an
								// empty list. A thread without the attachments key never reaches
								// setAttachements at all.
								forum.setAttachements(attachementList);
							}
							forumThreadList.add(forum);
						}
						((SquareVariables)obj).setForumThreadList(forumThreadList);
					}
				} catch (Exception e) {
					// Catching Exception also covers a ClassCastException from the casts when obj
					// is not a SquareVariables. The failure is only printed to standard error, and
					// the caller receives obj as usual.
					e.printStackTrace();
				}
				// Returns the same instance it was given, filled in place, whether or not parsing
				// finished.
				return obj;
			}
	    });
	}
}
