package com.torsazo.appstore.account.network.api;

public class GetAccountInfoRequestBean extends RequestBean<LoginResponseBean> {
	private String sessionId;

	/**
	 * Returns 0, so body() sends nothing and the session id travels only in the query string.
	 */
	@Override
	public int method() {
		return 0;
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
