/*
 * Request bean for the pwd/reset REST method, answered by a plain ResponseBean; callers must first
 * pass captcha/check for the same phone, using a captcha requested with type reset_pwd.
 */
package com.torsazo.appstore.account.network.api;

/**
 * Carries no captcha: the server accepts it for a phone whose reset captcha it has just checked.
 */
public class ResetPasswordRequestBean extends RequestBean<ResponseBean> {
	private String phone;
	private String password;

	@Override
	public String restMethod() {
		return "pwd/reset";
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
