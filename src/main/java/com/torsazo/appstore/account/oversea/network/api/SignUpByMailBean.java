/*
 * Same shape as ResetPwdMailBean, but for "email/register": one final email, passed through
 * encodeParameter into the query, with the reply read as a MailResponseBean.
 */
package com.torsazo.appstore.account.oversea.network.api;

import com.torsazo.appstore.account.network.api.RequestBean;

/**
 * Bean for SignUp by mail apis
 */
public class SignUpByMailBean extends RequestBean<MailResponseBean> {

    private final String email;

    public SignUpByMailBean(String email) {
        this.email = email;
    }

    @Override
    public String restMethod() {
        // method() is not overridden here, so the base class default decides the HTTP method.
        return "email/register?email=" + encodeParameter(email);
    }

    @Override
    public String toString() {
        return "SignUpByMailBean{" +
                "email='" + email + '\'' +
                '}';
    }
}
