/*
 * Variables subtype for user responses, holding an avatar parameter block, a user list and a
 * count. convert passes the shared response parsing to CDFanerVO.convertJsonToCDFanerVO. It
 * supplies a new UserVariables and a converter that fills only avatarParam from the "avatar_param"
 * object. userList and count are not touched by this parser and keep their defaults unless set
 * elsewhere.
 */
package com.obdatia.cdfaner.vo.user;

import android.content.Context;

import com.obdatia.cdfaner.httpclient.JsonToVariables;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.Variables;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 对应接口文档中的Variables属性
 */
public class UserVariables extends Variables{
	
	private static final long serialVersionUID = 1L;
	private AvatarParam avatarParam;
	private ArrayList<Userinfo> userList;//用户列表
	private int count;

	
	/**
	 * @return the avatarParam
	 */
	public AvatarParam getAvatarParam() {
		return avatarParam;
	}

	/**
	 * @param avatarParam the avatarParam to set
	 */
	public void setAvatarParam(AvatarParam avatarParam) {
		this.avatarParam = avatarParam;
	}
	

	@Override
	public String toString() {
		// Only avatarParam is printed; userList and count are left out.
		return "UserVariables [avatarParam=" + avatarParam + "]";
	}

	
	
	/**
	 * @return the userList
	 */
	public ArrayList<Userinfo> getUserList() {
		return userList;
	}

	/**
	 * @param userList the userList to set
	 */
	public void setUserList(ArrayList<Userinfo> userList) {
		this.userList = userList;
	}
	
	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @param count the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}

	public static CDFanerVO<Variables> convert(Context context, JSONObject response, CDFanerVO<Variables> cdfaner) {
		return CDFanerVO.convertJsonToCDFanerVO(context, response, cdfaner, new JsonToVariables<Variables>() {

			@Override
			public Variables getVariableInstance() {
				return new UserVariables();
			}
			
			@Override
			public Variables convert(Variables obj,JSONObject variablesJson) {
				//转换Variables属性
				try {
					// A missing key and an explicit JSON null both skip parsing, leaving
					// avatarParam null.
					if(variablesJson.has("avatar_param") && !variablesJson.isNull("avatar_param")) {
						//如果特有变量中对应的值不为null，则进行转换
						JSONObject avatarParamJson = variablesJson.getJSONObject("avatar_param");
						AvatarParam param = new AvatarParam();
						// Each of the four keys is copied only when present, so absent keys leave
						// the matching field null.
						if(avatarParamJson.has("agent")) {
							param.setAgent(avatarParamJson.getString("agent"));
						}
						if(avatarParamJson.has("appid")) {
							param.setAppid(avatarParamJson.getString("appid"));
						}
						if(avatarParamJson.has("input")) {
							param.setInput(avatarParamJson.getString("input"));
						}
						if(avatarParamJson.has("ucapi")) {
							param.setUcapi(avatarParamJson.getString("ucapi"));
						}
						
						
						((UserVariables)obj).setAvatarParam(param);
					}
				} catch (JSONException e) {
					// The error is only printed and obj is still returned; because setAvatarParam
					// runs after all four reads, a failure on any one drops the whole param.
					e.printStackTrace();
				}
				
				return obj;
			}
		});
	}
}
