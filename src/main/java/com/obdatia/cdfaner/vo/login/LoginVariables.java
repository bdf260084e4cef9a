/*
 * Maps a login response into LoginVariables through the same callback pattern, handing
 * CDFanerVO.convertJsonToCDFanerVO a callback that supplies a new LoginVariables. The callback
 * first reads an optional nested "allowperm" object into a LoginVariablesAllowperm, then the
 * top-level error code and message.
 */
package com.obdatia.cdfaner.vo.login;

import android.content.Context;

import com.obdatia.cdfaner.httpclient.JsonToVariables;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.Variables;

import org.json.JSONObject;

public class LoginVariables extends Variables {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Null unless the response carries a non-null allowperm object whose fields all read without
	 * error.
	 */
	private LoginVariablesAllowperm allowperm;
	/**
	 * Stays 0 when the response has no error key.
	 */
	private int error;
	private String msg;


	public LoginVariablesAllowperm getAllowperm() {
		return allowperm;
	}

	public void setAllowperm(LoginVariablesAllowperm allowperm) {
		this.allowperm = allowperm;
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	
	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	
	@Override
	public String toString() {
		// Prints allowperm and the fields inherited from Variables, but not error or msg.
		return "LoginVariables [allowperm=" + allowperm + ", auth=" + auth
				+ ", cookiepre=" + cookiepre + ", formhash=" + formhash
				+ ", groupid=" + groupid + ", hash=" + hash + ", ismoderator="
				+ ismoderator + ", memberUid=" + memberUid
				+ ", memberUsername=" + memberUsername + ", newmewssage="
				+ newmewssage + ", readaccess=" + readaccess + ", saltkey="
				+ saltkey + "]";
	}

	/**
	 * Returns the result of convertJsonToCDFanerVO for jsonObject and loginInfo; the callback
	 * below creates a LoginVariables and fills it.
	 */
	public static CDFanerVO<Variables> convertLoginReturnToLoginInfo(
			Context context, JSONObject jsonObject,
			CDFanerVO<Variables> loginInfo) {
		return CDFanerVO.convertJsonToCDFanerVO(context, jsonObject, loginInfo,
				new JsonToVariables<Variables>() {

					@Override
					public Variables getVariableInstance() {
						return new LoginVariables();
					}

					@Override
					public Variables convert(Variables obj,
							JSONObject variablesJson) {
						try {
							if (Variables.hasAndNotNull(variablesJson, "allowperm") && !variablesJson.isNull("allowperm")) {
								// The permissions object is attached only after its three keys are
								// read, so a bad value, such as an allowpost that is not an
								// integer, leaves allowperm unset.
								LoginVariablesAllowperm variablesAllowperm = new LoginVariablesAllowperm();
								JSONObject variablesAllowpermJson = variablesJson.getJSONObject("allowperm");
								
								if (Variables.hasAndNotNull(variablesAllowpermJson, "allowpost")) {
									variablesAllowperm.setAllowpost(variablesAllowpermJson.getInt("allowpost"));
								}
								if (Variables.hasAndNotNull(variablesAllowpermJson, "allowreply")) {
									variablesAllowperm.setAllowreply(variablesAllowpermJson.getInt("allowreply"));
								}
								if (Variables.hasAndNotNull(variablesAllowpermJson, "uploadhash")) {
									variablesAllowperm.setUploadhash(variablesAllowpermJson.getString("uploadhash"));
								}
								((LoginVariables)obj).setAllowperm(variablesAllowperm);
							}
							
							// These reads sit in the same try after allowperm, so an exception
							// while reading allowperm skips error and msg too.
							if (Variables.hasAndNotNull(variablesJson, "error")) {
								((LoginVariables)obj).setError(variablesJson.getInt("error"));
							}
							if (Variables.hasAndNotNull(variablesJson, "msg")) {
								((LoginVariables)obj).setMsg(variablesJson.getString("msg"));
							}			
							
						} catch (Exception e) {
							// Failures are only printed; obj is returned with the fields set so
							// far.
							e.printStackTrace();
						}
						return obj;
					}

				});
	}
}
