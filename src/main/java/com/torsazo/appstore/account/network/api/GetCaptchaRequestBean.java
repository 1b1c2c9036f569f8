/*
 * Request bean for the captcha/phone REST method; phone is the number the SMS goes to, and the
 * answer is a plain ResponseBean with no result data.
 */
package com.torsazo.appstore.account.network.api;

/**
 * Asks for an SMS captcha; type is "register" or "reset_pwd".
 */
public class GetCaptchaRequestBean extends RequestBean<ResponseBean> {
	private String phone;
	private String type;

	@Override
	public String restMethod() {
		return "captcha/phone";
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
