package com.torsazo.appstore.account.network.api;

import com.android.volley.Request;

public class GetAccountInfoRequestBean extends RequestBean<LoginResponseBean> {
	private String sessionId;

	/**
	 * Returns GET, so body() sends nothing and the session id travels only in the query string.
	 */
	@Override
	public int method() {
		return Request.Method.GET;
	}

	@Override
	public String restMethod() {
		return "info/get?sessionId=" + sessionId + "&app=ExampleStore";
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
