package com.torsazo.appstore.account.network.api;

import com.alibaba.fastjson.annotation.JSONField;

public class LogoutRequestBean extends RequestBean<ResponseBean> {
	private static final String APP_STORE = "ExampleStore";
	/**
	 * Serialized as session_id in the JSON body that body() builds, because method() stays POST.
	 */
	@JSONField(name = "session_id")
	private String sessionId;
	private String app = APP_STORE;

	@Override
	public String restMethod() {
		return "logout";
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}
}
