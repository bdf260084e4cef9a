/*
 * Callback pair for an HTTP request: a parsed CDFanerVO result, or an error message.
 */
package com.obdatia.cdfaner.listener;

import com.obdatia.cdfaner.vo.CDFanerVO;

public interface HttpRequestCallBack<T extends CDFanerVO> {
	
	public void onSuccess(T cDFaner);
	public void onFailure(String errorMsg);
}
