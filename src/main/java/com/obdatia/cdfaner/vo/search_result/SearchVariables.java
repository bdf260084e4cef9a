/*
 * Holds the search parameters echoed back by a search response: sort direction, keyword, search id
 * and order field. convert gives CDFanerVO.convertJsonToCDFanerVO a JsonToVariables that creates a
 * SearchVariables and copies each of the four keys that is present and not null.
 */
package com.obdatia.cdfaner.vo.search_result;

import android.content.Context;

import com.obdatia.cdfaner.httpclient.JsonToVariables;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.Variables;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchVariables extends Variables{

	private static final long serialVersionUID = 1L;
	private String ascdesc;
	private String kw;
	private String searchid;
	private String orderby;

	public String getAscdesc() {
		return ascdesc;
	}
	public void setAscdesc(String ascdesc) {
		this.ascdesc = ascdesc;
	}
	public String getKw() {
		return kw;
	}
	public void setKw(String kw) {
		this.kw = kw;
	}
	public String getSearchid() {
		return searchid;
	}
	public void setSearchid(String searchid) {
		this.searchid = searchid;
	}
	public String getOrderby() {
		return orderby;
	}
	public void setOrderby(String orderby) {
		this.orderby = orderby;
	}

	@Override
	public String toString() {
		// Prints null for any field the response did not supply.
		return "SearchVariables [ascdesc=" + ascdesc + ", kw=" + kw
				+ ", searchid=" + searchid + ", orderby=" + orderby + "]";
	}

	public static CDFanerVO<Variables> convert(Context context,
											   JSONObject response, CDFanerVO<Variables> cdfaner) {
		return CDFanerVO.convertJsonToCDFanerVO(context, response, cdfaner,
				new JsonToVariables<Variables>() {

					@Override
					public Variables convert(Variables obj,
											 JSONObject variablesJson) {
						// The four reads share one try, so a JSONException on one key leaves later
						// keys unset while earlier ones keep their values; obj is returned either
						// way.
						try {
							// A missing or null key leaves the field null rather than empty, so
							// callers must null-check before using a value such as kw.
							if (Variables.hasAndNotNull(variablesJson, "ascdesc")) {
								((SearchVariables)obj).setAscdesc(variablesJson.getString("ascdesc"));
							}
							if (Variables.hasAndNotNull(variablesJson, "kw")) {
								((SearchVariables)obj).setKw(variablesJson.getString("kw"));
							}
							if (Variables.hasAndNotNull(variablesJson, "searchid")) {
								((SearchVariables)obj).setSearchid(variablesJson.getString("searchid"));
							}
							if (Variables.hasAndNotNull(variablesJson, "orderby")) {
								((SearchVariables)obj).setOrderby(variablesJson.getString("orderby"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return obj;
					}

					@Override
					public Variables getVariableInstance() {
						return new SearchVariables();
					}
				});
	}
}
