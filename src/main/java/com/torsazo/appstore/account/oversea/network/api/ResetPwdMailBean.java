/*
 * Builds the request for the emailed password reset. The email is fixed at construction and passed
 * through encodeParameter into the "email/password/reset" query, and the reply is a
 * MailResponseBean.
 */
package com.torsazo.appstore.account.oversea.network.api;

import com.torsazo.appstore.account.network.api.RequestBean;

/**
 * Bean for reset password by mail apis
 */
public class ResetPwdMailBean extends RequestBean<MailResponseBean> {

    private final String email;

    public ResetPwdMailBean(String email) {
        this.email = email;
    }

    @Override
    public String restMethod() {
        // The email is the only parameter. method() is not overridden, so the base class default
        // picks the HTTP method.
        return "email/password/reset?email=" + encodeParameter(email);
    }

    @Override
    public String toString() {
        return "ResetPwdMailBean{" +
                "email='" + email + '\'' +
                '}';
    }
}
