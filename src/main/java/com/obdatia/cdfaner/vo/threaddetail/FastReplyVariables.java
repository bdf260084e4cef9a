/*
 * Turns the reply-to-floor response into a Variables subtype that adds a floor number and a reply
 * id. convert gives CDFanerVO.convertJsonToCDFanerVO a callback that builds a FastReplyVariables
 * and copies floor and pid from the variables JSON.
 */
package com.obdatia.cdfaner.vo.threaddetail;

import android.content.Context;

import com.obdatia.cdfaner.httpclient.JsonToVariables;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.Variables;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快速回复层主的Variables， 需要 floor、 pid这两个成员，其他跟父类一样
 */
public class FastReplyVariables extends Variables {
	
	private static final boolean DEBUG = true;
	
	private static final long serialVersionUID = 1L;

	// 属于的层主位置
	private int floor;
	// 主回复id
	private String pid;
	

	public int getFloor() {
		return floor;
	}


	public void setFloor(int floor) {
		this.floor = floor;
	}


	public String getPid() {
		return pid;
	}


	public void setPid(String pid) {
		this.pid = pid;
	}


	/**
	 * The casts in the callback hold only when the object passed in is a FastReplyVariables, such
	 * as the one getVariableInstance returns.
	 */
	public static CDFanerVO<Variables> convert(Context context, JSONObject response, CDFanerVO<Variables> fastReplyInfo) {
		return CDFanerVO.convertJsonToCDFanerVO(context, response, fastReplyInfo, new JsonToVariables<Variables>() {
			@Override
			public Variables getVariableInstance() {
				return new FastReplyVariables();
			}

			@Override
			public Variables convert(Variables obj, JSONObject variablesJson) {
				// Keys are read in order, so a non-numeric floor throws before pid is read, and
				// pid then stays null.
				try {

					/**
					 * 层主位置
					 */
					if(variablesJson.has("floor")) {
						((FastReplyVariables)obj).setFloor(variablesJson.getInt("floor"));
					}
					

					/**
					 * 主回复id
					 */
					if(variablesJson.has("pid")) {
						((FastReplyVariables)obj).setPid(variablesJson.getString("pid"));
					}
					
				} catch (JSONException e) {
					if(DEBUG) e.printStackTrace();
				}
				return obj;
			}

		});
	}
	
	
	
}
