/*
 * Holds the data for the "pwd/reset" call. It has the same fields and captcha-type default as the
 * register bean, but the reply is parsed as the general ResponseBean, not MailResponseBean.
 * Callers therefore check the result through ResponseBean, not through MailResponseBean's status
 * test.
 */
package com.torsazo.appstore.account.oversea.network.api;

import com.torsazo.appstore.account.network.api.RequestBean;
import com.torsazo.appstore.account.network.api.ResponseBean;

/**
 * ResetPasswordByMail request bean.
 */

public class ResetPasswordByMailRequestBean extends RequestBean<ResponseBean> {

    private String email;

    private String phone;

    private String password;

    private String captcha;

    /**
     * The captcha type is "email" unless setCaptcha_type changes it.
     */
    private String captchaType = "email";

    @Override
    public String restMethod() {
        // No query string is built, so none of the fields are copied into this path here.
        return "pwd/reset";
    }

    public void setCaptcha_type(String captchaType) {
        this.captchaType = captchaType;
    }

    public String getCaptcha_type() {
        return captchaType;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }
}
