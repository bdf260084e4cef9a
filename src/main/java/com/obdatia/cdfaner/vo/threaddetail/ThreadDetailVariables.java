/*
 * Turns a thread-detail response into ThreadDetailVariables: convertResponseToDetail gives
 * CDFanerVO.convertJsonToCDFanerVO a callback that builds this type and fills it from the
 * variables JSON. The callback reads five sections in a fixed order: activity, fid,
 * cache_custominfo_postno, postlist and thread. From them it builds ThreadActivity, Post,
 * ForumVOAttachment and Thread objects one field at a time. A key is copied only when
 * hasAndNotNull accepts it, so an absent key leaves its field null or at its default. One catch
 * covers every section, so a failure stops parsing at that point and keeps the sections already
 * stored.
 */
package com.obdatia.cdfaner.vo.threaddetail;

import android.content.Context;

import com.obdatia.cdfaner.httpclient.JsonToVariables;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.Variables;
import com.obdatia.cdfaner.vo.square.ForumVOAttachment;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 帖子 具体详情 post
 * 
 * [Variables]:
 * 	   ...
 * 	   [ cache_custominfo_postno ]
 * 	       ...
 * 	   [ activity ]:如果当前为 活动帖，这里就是活动信息
 * 	   [ fid ]:
 * 	   [ postlist ]: 回复楼层列表
 * 	       post类
 * 	       ...
 *     [ thread ]:
 *  
 */
public class ThreadDetailVariables extends Variables {

	/**
	 * Fixed at 1, so Java serialization uses this value rather than one derived from the class
	 * shape.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * [cacheCustominfoPostno]
	 */
	private ArrayList<String> cacheCustominfoPostno = null;
	
	/**
	 * [postlist]: 回复楼层列表
	 */
	private ArrayList<Post> postList = null;
	
	/**
	 * [thread]:
	 */
	private Thread thread = null;
	
	/**
	 * fid
	 */
	private String fid = null;
	
	/**
	 * activity 活动
	 */
	private ThreadActivity activity;
	
	
	
	/**
	 * Holds the cache_custominfo_postno entries as strings in array order; it is null when the
	 * response had no such array.
	 */
	public ArrayList<String> getCacheCustominfoPostno() {
		return cacheCustominfoPostno;
	}

	public void setCacheCustominfoPostno(ArrayList<String> cacheCustominfoPostno) {
		this.cacheCustominfoPostno = cacheCustominfoPostno;
	}

	/**
	 * Posts keep the order of the postlist array. The list is stored only after every post has
	 * parsed, so it is either complete or left unset.
	 */
	public ArrayList<Post> getPostList() {
		return postList;
	}

	public void setPostList(ArrayList<Post> postList) {
		this.postList = postList;
	}

	/**
	 * Thread here resolves to the same-package type with subject, views and similar setters, not
	 * to java.lang.Thread.
	 */
	public Thread getThread() {
		return thread;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public ThreadActivity getActivity() {
		return activity;
	}

	public void setActivity(ThreadActivity activity) {
		this.activity = activity;
	}



	/**
	 * Returns whatever convertJsonToCDFanerVO returns for the given response and threadDetail; the
	 * callback below only decides how the variables part is parsed.
	 */
	public static CDFanerVO<Variables> convertResponseToDetail(Context context, JSONObject response, CDFanerVO<Variables> threadDetail) {
		return CDFanerVO.convertJsonToCDFanerVO(context, response, threadDetail, new JsonToVariables<Variables>() {
			@Override
			public Variables getVariableInstance() {
				// The casts in convert below hold only if the object they receive is of this type,
				// such as the one created here.
				return new ThreadDetailVariables();
			}

			@Override
			public Variables convert(Variables threadDetailVariables, JSONObject variablesJson) {
				try {
					/**
					 *  获取  activity
					 */
					if(hasAndNotNull(variablesJson, "activity") && !variablesJson.isNull("activity")) {
						// The activity is attached only after all its keys are read, so a bad
						// value inside it leaves the activity unset and skips every later section.
						ThreadActivity activity = new ThreadActivity();
						// The extra isNull check keeps a JSON null away from getJSONObject, which
						// throws for anything that is not an object.
						JSONObject activityJson = variablesJson.getJSONObject("activity");
						// 获取 activityclose
						if(hasAndNotNull(activityJson, "activityclose")) {
							activity.setActivityclose(activityJson.getInt("activityclose"));
						}
						// 获取 activity class
						if(hasAndNotNull(activityJson, "class")) {
							activity.setStrClass(activityJson.getString("class"));
						}
						// 获取 applied
						if(hasAndNotNull(activityJson, "applied")) {
							// applied and allapplynum are read with getLong, while aboutmembers,
							// number and activityclose use getInt; a non-numeric string in any of
							// them throws and ends parsing.
							activity.setApplied(activityJson.getLong("applied"));
						}
						// 获取 starttimefrom
						if(hasAndNotNull(activityJson, "starttimefrom")) {
							activity.setStarttimefrom(activityJson.getString("starttimefrom"));
						}
						// 获取 aboutmembers
						if(hasAndNotNull(activityJson, "aboutmembers")) {
							activity.setAboutmembers(activityJson.getInt("aboutmembers"));
						}
						// 获取 number
						if(hasAndNotNull(activityJson, "number")) {
							// number goes through getInt and then widens into the long field of
							// ThreadActivity.
							activity.setNumber(activityJson.getInt("number"));
						}
						// 获取 starttimeto
						if(hasAndNotNull(activityJson, "starttimeto")) {
							activity.setStarttimeto(activityJson.getString("starttimeto"));
						}
						// 获取 place
						if(hasAndNotNull(activityJson, "place")) {
							activity.setPlace(activityJson.getString("place"));
						}
						// 获取 allapplynum
						if(hasAndNotNull(activityJson, "allapplynum")) {
							activity.setAllapplynum(activityJson.getLong("allapplynum"));
						}
						// 获取 expiration
						if(hasAndNotNull(activityJson, "expiration")) {
							activity.setExpiration(activityJson.getString("expiration"));
						}
						// 获取 thumb
						if(hasAndNotNull(activityJson, "thumb")) {
							activity.setThumb(activityJson.getString("thumb"));
						}
						((ThreadDetailVariables)threadDetailVariables).setActivity(activity);
					}
					/**
					 * 获取 fid
					 */
					if(hasAndNotNull(variablesJson, "fid")) {
						((ThreadDetailVariables)threadDetailVariables).setFid(variablesJson.getString("fid"));
					}
					
					/**
					 * 获取 cache_custominfo_postno
					 */
					if(hasAndNotNull(variablesJson, "cache_custominfo_postno") && !variablesJson.isNull("cache_custominfo_postno")) {
						// Each entry is read with getString, so numbers in the array are stored as
						// their text; an empty array gives an empty list, not null.
						JSONArray jsonArr = variablesJson.getJSONArray("cache_custominfo_postno");
						ArrayList<String> cacheCustominfoPostno = new ArrayList<String>();
						for(int i = 0; i < jsonArr.length(); i++) {
							cacheCustominfoPostno.add(jsonArr.getString(i));
						}
						((ThreadDetailVariables)threadDetailVariables).setCacheCustominfoPostno(cacheCustominfoPostno);
					}
					
					/**
					 * 获取 postlist
					 */
					if(hasAndNotNull(variablesJson, "postlist") && !variablesJson.isNull("postlist")) {
						// A postlist entry that is not an object makes getJSONObject throw, which
						// drops the whole post list and the thread section after it.
						JSONArray jsonArr = variablesJson.getJSONArray("postlist");
						ArrayList<Post> postList = new ArrayList<Post>();
						for(int i = 0; i < jsonArr.length(); i++) {
							// Each post gets its own Post, filled only from the keys present in
							// postJson.
							JSONObject postJson = jsonArr.getJSONObject(i);
							Post post = new Post();
							// 获取 adminid
							if(hasAndNotNull(postJson, "adminid")) {
								// Post fields are all strings; getString turns a numeric value
								// such as a pid of 12 into "12".
								post.setAdminid(postJson.getString("adminid"));
							}
							// 获取 anonymous
							if(hasAndNotNull(postJson, "anonymous")) {
								post.setAnonymous(postJson.getString("anonymous"));
							}
							// 获取 attachment
							if(hasAndNotNull(postJson, "attachment")) {
								post.setAttachment(postJson.getString("attachment"));
							}
							// 获取 author
							if(hasAndNotNull(postJson, "author")) {
								post.setAuthor(postJson.getString("author"));
							}
							// 获取 authorid
							if(hasAndNotNull(postJson, "authorid")) {
								post.setAuthorid(postJson.getString("authorid"));
							}
							// 获取 dateline
							if(hasAndNotNull(postJson, "dateline")) {
								post.setDateline(postJson.getString("dateline"));
							}
							// 获取 dbdateline
							if(hasAndNotNull(postJson, "dbdateline")) {
								post.setDbdateline(postJson.getString("dbdateline"));
							}
							// 获取 email
							if(hasAndNotNull(postJson, "email")) {
								post.setEmail(postJson.getString("email"));
							}
							// 获取 first
							if(hasAndNotNull(postJson, "first")) {
								post.setFirst(postJson.getString("first"));
							}
							// 获取 groupid
							if(hasAndNotNull(postJson, "groupid")) {
								post.setGroupid(postJson.getString("groupid"));
							}
							// 获取 memberstatus
							if(hasAndNotNull(postJson, "memberstatus")) {
								post.setMemberstatus(postJson.getString("memberstatus"));
							}
							// 获取 message
							if(hasAndNotNull(postJson, "message")) {
								post.setMessage(postJson.getString("message"));
							}
							// 获取 number
							if(hasAndNotNull(postJson, "number")) {
								post.setNumber(postJson.getString("number"));
							}
							// 获取 pid
							if(hasAndNotNull(postJson, "pid")) {
								post.setPid(postJson.getString("pid"));
							}
							// 获取 status
							if(hasAndNotNull(postJson, "status")) {
								post.setStatus(postJson.getString("status"));
							}
							// 获取 tid
							if(hasAndNotNull(postJson, "tid")) {
								post.setTid(postJson.getString("tid"));
							}
							// 获取 useip
							if(hasAndNotNull(postJson, "useip")) {
								// The JSON key is useip, and it is stored through setUserip.
								post.setUserip(postJson.getString("useip"));
							}
							// 获取 username
							if(hasAndNotNull(postJson, "username")) {
								post.setUsername(postJson.getString("username"));
							}
							// 获取 imagelist
							if(hasAndNotNull(postJson, "imagelist") && !postJson.isNull("imagelist")) {
								// imagelist is copied one entry at a time as strings, keeping the
								// array order.
								ArrayList<String> imageList = new ArrayList<String>();
								JSONArray imageJsonArr = postJson.getJSONArray("imagelist");
								for(int j = 0; j < imageJsonArr.length(); j++) {
									imageList.add(imageJsonArr.getString(j));
								}
								post.setImageList(imageList);
							}
							
							
							/**
							 * 获取 楼层中的图片如果不为null
							 */
							if(hasAndNotNull(postJson, "attachments") && !postJson.isNull("attachments")) {
								// 如果此层中有图片的话， 进入判断
								JSONObject attachmentsJsonObject = postJson.getJSONObject("attachments");
								// attachments is a JSON object, not an array, so its values are
								// walked through keys(); only the object under each key is kept,
								// not the key itself.
								ArrayList<ForumVOAttachment> attachementsList = new ArrayList<ForumVOAttachment>();
								// 遍历
								Iterator<String> keys = attachmentsJsonObject.keys();
								// 获取每一楼下面的每一张图片
								while(keys.hasNext()) {
									String key = keys.next();
									// Every value under attachments must itself be an object, or
									// getJSONObject throws and the rest of the response is left
									// unparsed.
									JSONObject attachmentJson = attachmentsJsonObject.getJSONObject(key);
									ForumVOAttachment attachment = new ForumVOAttachment();
									// aid
									if(hasAndNotNull(attachmentJson, "aid")) {
										// Attachment fields, including aid, are read as strings
										// whatever their JSON type.
										attachment.setAid(attachmentJson.getString("aid"));
									}
									// attachment
									if(hasAndNotNull(attachmentJson, "attachment")) {
										attachment.setAttachement(attachmentJson.getString("attachment"));
									}
									// dateline
									if(hasAndNotNull(attachmentJson, "dateline")) {
										attachment.setDateline(attachmentJson.getString("dateline"));
									}
									// description
									if(hasAndNotNull(attachmentJson, "description")) {
										attachment.setDescription(attachmentJson.getString("description"));
									}
									// display_order
									if(hasAndNotNull(attachmentJson, "display_order")) {
										// display_order is only stored as text; the list keeps the
										// order keys() yields and is not sorted by it.
										attachment.setDisplayOrder(attachmentJson.getString("display_order"));
									}
									// filename
									if(hasAndNotNull(attachmentJson, "filename")) {
										attachment.setFilename(attachmentJson.getString("filename"));
									}
									// filesize
									if(hasAndNotNull(attachmentJson, "filesize")) {
										attachment.setFilesize(attachmentJson.getString("filesize"));
									}
									// height
									if(hasAndNotNull(attachmentJson, "height")) {
										attachment.setHeight(attachmentJson.getString("height"));
									}
									// isimage
									if(hasAndNotNull(attachmentJson, "isimage")) {
										attachment.setIsimage(attachmentJson.getString("isimage"));
									}
									// picid
									if(hasAndNotNull(attachmentJson, "picid")) {
										attachment.setPicid(attachmentJson.getString("picid"));
									}
									// pid
									if(hasAndNotNull(attachmentJson, "pid")) {
										attachment.setPid(attachmentJson.getString("pid"));
									}
									// price
									if(hasAndNotNull(attachmentJson, "price")) {
										attachment.setPrice(attachmentJson.getString("price"));
									}
									// readperm
									if(hasAndNotNull(attachmentJson, "readperm")) {
										attachment.setReadperm(attachmentJson.getString("readperm"));
									}
									// remote
									if(hasAndNotNull(attachmentJson, "remote")) {
										attachment.setRemote(attachmentJson.getString("remote"));
									}
									// thumb
									if(hasAndNotNull(attachmentJson, "thumb")) {
										attachment.setThumb(attachmentJson.getString("thumb"));
									}
									// tid
									if(hasAndNotNull(attachmentJson, "tid")) {
										attachment.setTid(attachmentJson.getString("tid"));
									}
									// uid
									if(hasAndNotNull(attachmentJson, "uid")) {
										attachment.setUid(attachmentJson.getString("uid"));
									}
									// url
									if(hasAndNotNull(attachmentJson, "url")) {
										attachment.setUrl(attachmentJson.getString("url"));
									}
									// width
									if(hasAndNotNull(attachmentJson, "width")) {
										attachment.setWidth(attachmentJson.getString("width"));
									}
									
									
									// An attachment is added even when none of its keys matched,
									// which gives an object whose fields are all unset.
									attachementsList.add(attachment);
								}
								
								// This is called only when attachments was present and not null;
								// otherwise the post's attachment list is never set here.
								post.setAttachements(attachementsList);
							}
							
							// A post is appended even if none of its keys were present.
							postList.add(post);
						}
						((ThreadDetailVariables)threadDetailVariables).setPostList(postList);
					}
					
					/**
					 * 获取 Thread
					 */
					if(hasAndNotNull(variablesJson, "thread") && !variablesJson.isNull("thread")) {
						// Thread is built last, so an exception in any earlier section means it is
						// never set.
						Thread thread = new Thread();
						JSONObject threadJson = variablesJson.getJSONObject("thread");
						
						// 获取 attachment
						if(hasAndNotNull(threadJson, "attachment")) {
							thread.setAttachment(threadJson.getString("attachment"));
						}
						// 获取 author
						if(hasAndNotNull(threadJson, "author")) {
							thread.setAuthor(threadJson.getString("author"));
						}
						// 获取 summary
						if(hasAndNotNull(threadJson, "summary")) {
							// Thread counts such as replies and views are kept as strings too.
							thread.setSummary(threadJson.getString("summary"));
						}
						// 获取 authorid
						if(hasAndNotNull(threadJson, "authorid")) {
							thread.setAuthorid(threadJson.getString("authorid"));
						}
						// 获取 like
						if(hasAndNotNull(threadJson, "like")) {
							thread.setLike(threadJson.getString("like"));
						}
						// 获取 price
						if(hasAndNotNull(threadJson, "price")) {
							thread.setPrice(threadJson.getString("price"));
						}
						// 获取 recommend_add
						if(hasAndNotNull(threadJson, "recommend_add")) {
							thread.setRecommendAdd(threadJson.getString("recommend_add"));
						}
						// 获取 replies
						if(hasAndNotNull(threadJson, "replies")) {
							thread.setReplies(threadJson.getString("replies"));
						}
						// 获取 subject
						if(hasAndNotNull(threadJson, "subject")) {
							thread.setSubject(threadJson.getString("subject"));
						}
						// 获取 tid
						if(hasAndNotNull(threadJson, "tid")) {
							// Keys not named in any section are ignored, so new response fields
							// need their own check and setter call.
							thread.setTid(threadJson.getString("tid"));
						}
						// 获取views
						if(hasAndNotNull(threadJson, "views")) {
							thread.setViews(threadJson.getString("views"));
						}
						
						((ThreadDetailVariables)threadDetailVariables).setThread(thread);
					}
				
				} catch(Exception e) {
					// After the exception is printed, the object is still returned with the
					// sections stored before the failure; for example, a bad postlist entry leaves
					// activity and fid set but postList and thread unset.
					e.printStackTrace();
				}

				
				// Returns the same object that was passed in, filled in place.
				return threadDetailVariables;
			}
			
		});
	}
	
	
	

	

}
