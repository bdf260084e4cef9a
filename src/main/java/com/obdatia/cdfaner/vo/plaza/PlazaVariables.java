/*
 * Holds three lists of Plaza entries, read from the plaza_ad, plaza_keywords and
 * plaza_keywords_pic keys of a response. The static convert hands CDFanerVO.convertJsonToCDFanerVO
 * a callback. Its getVariableInstance returns a new PlazaVariables, and its convert fills the
 * three lists. The private convert(JSONObject) builds each element. Errors are logged, not thrown.
 */
package com.obdatia.cdfaner.vo.plaza;

import android.content.Context;

import com.obdatia.cdfaner.httpclient.JsonToVariables;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.Variables;
import com.umeng.common.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlazaVariables extends Variables {

	private static final String TAG = "PlazaVariables";
	private static final long serialVersionUID = 1L;
	/**
	 * Each list stays as it was, null on a new instance, when its key is missing or not a JSON
	 * array.
	 */
	private ArrayList<Plaza> plazaAd;
	private ArrayList<Plaza> plazaKeywords;
	private ArrayList<Plaza> plazaKeywordsPic;

	public ArrayList<Plaza> getPlazaAd() {
		return plazaAd;
	}

	public void setPlazaAd(ArrayList<Plaza> plazaAd) {
		this.plazaAd = plazaAd;
	}

	public ArrayList<Plaza> getPlazaKeywords() {
		return plazaKeywords;
	}

	public void setPlazaKeywords(ArrayList<Plaza> plazaKeywords) {
		this.plazaKeywords = plazaKeywords;
	}

	public ArrayList<Plaza> getPlazaKeywordsPic() {
		return plazaKeywordsPic;
	}

	public void setPlazaKeywordsPic(ArrayList<Plaza> plazaKeywordsPic) {
		this.plazaKeywordsPic = plazaKeywordsPic;
	}

	/**
	 * Returns the result of convertJsonToCDFanerVO for this response and cdfaner; the callback
	 * below parses the three lists in a fixed order.
	 */
	public static CDFanerVO<Variables> convert(Context context, JSONObject response,
			CDFanerVO<Variables> cdfaner) {
		return CDFanerVO.convertJsonToCDFanerVO(context, response, cdfaner, new JsonToVariables<Variables>() {

			@Override
			public Variables getVariableInstance() {
				return new PlazaVariables();
			}

			@Override
			public Variables convert(Variables obj, JSONObject variablesJson) {
				// One try covers all three keys. A JSONException from arr.getJSONObject(i) leaves
				// the current list unset and skips every key after it.
				try {
					if (hasAndNotNull(variablesJson, "plaza_ad")) {
						Object plazaAdObj = variablesJson.get("plaza_ad");
						// A value of another type, such as an object or a string, is ignored
						// without logging.
						if(plazaAdObj instanceof JSONArray){
							JSONArray arr = variablesJson.getJSONArray("plaza_ad");
							int len = arr.length();
							ArrayList<Plaza> plazaAd = new ArrayList<Plaza>();
							for (int i = 0; i < len; i++) {
								Plaza plaza = PlazaVariables.convert(arr.getJSONObject(i));
								plazaAd.add(plaza);
							}
							((PlazaVariables) obj).setPlazaAd(plazaAd);
						}
					}
					if (hasAndNotNull(variablesJson, "plaza_keywords")) {
						Object plazaKW = variablesJson.get("plaza_keywords");
						if(plazaKW instanceof JSONArray){
							JSONArray arr = variablesJson.getJSONArray("plaza_keywords");
							int len = arr.length();
							ArrayList<Plaza> plazaKeywords = new ArrayList<Plaza>();
							for (int i = 0; i < len; i++) {
								Plaza plaza = PlazaVariables.convert(arr.getJSONObject(i));
								plazaKeywords.add(plaza);
							}
							((PlazaVariables) obj).setPlazaKeywords(plazaKeywords);
						}
					}
					if (hasAndNotNull(variablesJson, "plaza_keywords_pic")) {
						Object plaKWpic = variablesJson.get("plaza_keywords_pic");
						if(plaKWpic instanceof JSONArray){
							JSONArray arr = variablesJson.getJSONArray("plaza_keywords_pic");
							int len = arr.length();
							ArrayList<Plaza> plazaKeywordsPic = new ArrayList<Plaza>();
							for (int i = 0; i < len; i++) {
								Plaza plaza = PlazaVariables.convert(arr.getJSONObject(i));
								plazaKeywordsPic.add(plaza);
							}
							((PlazaVariables) obj).setPlazaKeywordsPic(plazaKeywordsPic);
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return obj;
			}
		});
	}
	
	/**
	 * Copies each present field as a string. It catches every exception itself, so it never
	 * throws. A failure leaves the later fields unset, but the Plaza is still returned and added
	 * to the list.
	 */
	private static Plaza convert(JSONObject json){
		Plaza plaza = new Plaza();
		try {
			if(hasAndNotNull(json, "bid")){
				plaza.setBid(json.getString("bid"));
			}
			if(hasAndNotNull(json, "displayorder")){
				plaza.setDisplayorder(json.getString("displayorder"));				
			}
			if(hasAndNotNull(json, "enddate")){
				plaza.setEnddate(json.getString("enddate"));
			}
			if(hasAndNotNull(json, "id")){
				plaza.setId(json.getString("id"));
			}
			if(hasAndNotNull(json, "idtype")){
				plaza.setIdtype(json.getString("idtype"));
			}
			if(hasAndNotNull(json, "itemid")){
				plaza.setItemid(json.getString("itemid"));
			}
			if(hasAndNotNull(json, "itemtype")){
				plaza.setItemtype(json.getString("itemtype"));
			}
			if(hasAndNotNull(json, "makethumb")){
				plaza.setMakethumb(json.getString("makethumb"));
			}
			if(hasAndNotNull(json, "pic")){
				plaza.setPic(json.getString("pic"));
			}
			if(hasAndNotNull(json, "picflag")){
				plaza.setPicflag(json.getString("picflag"));
			}
			if(hasAndNotNull(json, "related")){
				plaza.setRelated(json.getString("related"));
			}
			if(hasAndNotNull(json, "showstyle")){
				plaza.setShowstyle(json.getString("showstyle"));
			}
			if(hasAndNotNull(json, "startdate")){
				plaza.setStartdate(json.getString("startdate"));
			}
			if(hasAndNotNull(json, "summary")){
				plaza.setSummary(json.getString("summary"));
			}
			if(hasAndNotNull(json, "thumbpath")){
				plaza.setThumbpath(json.getString("thumbpath"));
			}
			if(hasAndNotNull(json, "title")){
				plaza.setTitle(json.getString("title"));
			}
			if(hasAndNotNull(json, "url")){
				plaza.setUrl(json.getString("url"));
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return plaza;
	}
}
