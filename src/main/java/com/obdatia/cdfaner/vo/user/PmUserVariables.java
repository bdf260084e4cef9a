/*
 * Parses the "list" object of a response's variables into named groups of users: each key of that
 * object names a group, and its value is an array of user entries. convert passes the shared
 * response handling to CDFanerVO.convertJsonToCDFanerVO. It supplies a fresh PmUserVariables
 * through getVariableInstance and this class's group parsing for the response-specific part.
 * Groups come out sorted by key, and each user carries only an id and a name.
 */
package com.obdatia.cdfaner.vo.user;

import android.content.Context;

import com.obdatia.cdfaner.httpclient.JsonToVariables;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.MyEntry;
import com.obdatia.cdfaner.vo.Variables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 对应接口文档中的Variables属性(已关注你的人)
 */
public class PmUserVariables extends Variables {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until a non-null "list" is parsed; an empty list object gives an empty list, not
	 * null.
	 */
	private List<MyEntry<String,List<Userinfo>>> list = null ;
	
	public List<MyEntry<String,List<Userinfo>>> getList() {
		return list;
	}

	public void setList(List<MyEntry<String,List<Userinfo>>> list) {
		this.list = list;
	}

	
	public static CDFanerVO<Variables> convert(Context context,JSONObject response,CDFanerVO<Variables> cdfaner) {
		return CDFanerVO.convertJsonToCDFanerVO(context, response, cdfaner, new JsonToVariables<Variables>() {
			
			@Override
			public Variables convert(Variables obj, JSONObject variablesJson) {
				//完全针对每个接口特有的返回变量进行转换，非标准变量的转换都放到此处
			
				try {
					if(hasAndNotNull(variablesJson, "list") && !variablesJson.isNull("list")) {
						//如果特有变量中对应的值不为null，则进行转换
						JSONObject groupsJson = variablesJson.getJSONObject("list");
						// If "list" is not an object, getJSONObject throws, the catch below only
						// prints it, and list stays unset.
						convertJsonToObject((PmUserVariables)obj,groupsJson);
					}
				} catch (Exception e) {
					//忽略 key不存在的错误
					e.printStackTrace();
				}
				
				return obj;
			}
			
			private void convertJsonToObject(PmUserVariables obj, JSONObject json) throws JSONException {
				Iterator<String> keys = json.keys();
				List<String> groupKeys = new ArrayList<String>();
				while (keys.hasNext()) {
					String key = keys.next();
					groupKeys.add(key);
				}
				// Keys sort as strings, so "10" comes before "9", and the JSON object's own key
				// order is not kept.
				Collections.sort(groupKeys);
				List<MyEntry<String,List<Userinfo>>> list = new ArrayList<MyEntry<String,List<Userinfo>>>();
				for (String key : groupKeys) {
					// Keys that fail hasAndNotNull get no entry; a value that is not an array
					// makes getJSONArray throw out of this method.
					if (hasAndNotNull(json, key)) {
						JSONArray jsonArr = json.getJSONArray(key);
						List<Userinfo> userinfoList = new ArrayList<Userinfo>();
						int len = jsonArr.length();
						for (int i = 0; i < len; i++) {
							// One element that is not an object throws and aborts the whole list,
							// since nothing is set before the loop ends.
							userinfoList.add(convertUser(jsonArr.getJSONObject(i)));
						}
						MyEntry<String, List<Userinfo>> entry = new MyEntry<String, List<Userinfo>>(key,userinfoList);
						list.add(entry);
					}
				}
			
				obj.setList(list);
			}
			
			@Override
			public Variables getVariableInstance() {
				return new PmUserVariables();
			}
		});
	}
	
	/**
	 * Maps followuid to uid and fusername to username; missing keys leave those fields unset.
	 */
	private static Userinfo convertUser(JSONObject json) throws JSONException {
		Userinfo user = new Userinfo();
		if (hasAndNotNull(json, "followuid")) {
			user.setUid(json.getString("followuid"));
		}
		
		if (hasAndNotNull(json, "fusername")) {
			user.setUsername(json.getString("fusername"));
		}
		
		return user;
	}
}
