/*
 * Contract for building a Variables subtype from JSON: getVariableInstance supplies an instance,
 * and convert takes it plus a JSONObject and returns a T.
 */
package com.obdatia.cdfaner.httpclient;

import com.obdatia.cdfaner.vo.Variables;

import org.json.JSONObject;

public interface JsonToVariables<T extends Variables> {
	
	public abstract T convert(T variables , JSONObject jsonObj);
	
	public abstract T getVariableInstance();

}
