/*
 * Builds the GET request that asks the server to email a captcha. The constructor sets the
 * language from the device locale. Callers then fill in email, usage, origin and language through
 * the setters. restMethod folds these fields into the query string that the base RequestBean
 * sends, and the reply is read as a MailResponseBean.
 */
package com.torsazo.appstore.account.oversea.network.api;

import com.android.volley.Request;
import com.torsazo.appstore.account.network.api.RequestBean;

import java.util.Locale;

/**
 * Bean for get captcha by mail apis
 */
public class GetCaptchaByMailRequestBean extends RequestBean<MailResponseBean> {

    public static final String TYPE_REGISTER = "register";
    public static final String TYPE_RESET_PWD = "reset_pwd";

    private String email;
    private String type = TYPE_REGISTER;
    private String language;
    private String usage;
    private String origin = "email";

    public GetCaptchaByMailRequestBean() {
        // The language is read once, at construction. A later locale change is not picked up
        // unless setLanguage is called.
        language = detectLanguage();
    }

    @Override
    public int method() {
        return Request.Method.GET;
    }

    @Override
    public String restMethod() {
        // Only the email goes through encodeParameter; usage, origin and language are appended
        // unchanged. If usage was never set, string concatenation writes the text "null" into the
        // query.
        return "captcha/email?email=" + encodeParameter(email) + "&usage=" + usage + "&origin=" + origin + "&language=" + language;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getOrigin() {
        return origin;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getUsage() {
        return usage;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return detectLanguage();
    }

    private String detectLanguage() {
        String language = Locale.getDefault().getLanguage();
        // Every locale other than "en" maps to "chinese", so a device set to "fr" sends
        // language=chinese.
        return "en".equals(language) ? "english" : "chinese";
    }

}
