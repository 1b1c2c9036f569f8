/*
 * Adds the raw result object to ResponseBean's status, left as a fastjson JSONObject for callers
 * to read; it is null when the answer has no result.
 */
package com.torsazo.appstore.account.network.api;

import com.alibaba.fastjson.JSONObject;

/**
 * Answer of a login or an account-info request; result holds the session (see AccountInfo.parseFrom).
 */
public class LoginResponseBean extends ResponseBean {
	private JSONObject result;

	public JSONObject getResult() {
		return result;
	}

	public void setResult(JSONObject result) {
		this.result = result;
	}
}
