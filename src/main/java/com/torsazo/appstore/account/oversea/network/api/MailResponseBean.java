/*
 * Holds the reply to the email captcha, register and reset-mail calls: redirect URL, error
 * message, status text and error code. isSuccess decides the outcome from the status text alone.
 */
package com.torsazo.appstore.account.oversea.network.api;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Bean for response of get captcha by mail apis
 */
public class MailResponseBean implements Serializable {
    /**
     * The string fields start empty, so their getters return "" rather than null until a setter
     * stores something else.
     */
    private String redirectUrl = "";
    private String errMsg = "";
    private String status = "";
    /**
     * The error code stays 0 when no code was set.
     */
    private int errCode;

    public String getRedirect_url() {
        return redirectUrl;
    }

    public void setRedirect_url(String redirect_url) {
        this.redirectUrl = redirect_url;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErr_msg(String err_msg) {
        this.errMsg = err_msg;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErr_code(int err_code) {
        this.errCode = err_code;
    }

    public boolean isSuccess() {
        // The match is exact and case-sensitive: "success" passes, while "SUCCESS", "" or null
        // give false. errCode is never consulted here.
        return !TextUtils.isEmpty(status) && TextUtils.equals(status, "success");
    }

    @Override
    public String toString() {
        return "MailResponseBean{" +
                "redirect_url='" + redirectUrl + '\'' +
                ", err_msg='" + errMsg + '\'' +
                ", status='" + status + '\'' +
                ", err_code=" + errCode +
                '}';
    }
}
