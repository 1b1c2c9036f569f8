/*
 * Request bean for the captcha/check REST method, carrying the phone and the captcha the user
 * typed; the answer is a plain ResponseBean.
 */
package com.torsazo.appstore.account.network.api;

public class CheckCaptchaRequestBean extends RequestBean<ResponseBean> {
	private String phone;
	private String captcha;

	@Override
	public String restMethod() {
		return "captcha/check";
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getCaptcha() {
		return captcha;
	}

	public void setCaptcha(String captcha) {
		this.captcha = captcha;
	}
}
