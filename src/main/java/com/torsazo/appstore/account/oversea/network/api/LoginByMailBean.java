/*
 * Carries the email-and-password login call, which is answered with a LoginResponseBean. The
 * constructor fixes email, password and app name, and the device id is added later through its
 * setter. restMethod names the "login" endpoint, and the HTTP method stays at the base class
 * default.
 */
package com.torsazo.appstore.account.oversea.network.api;

import com.torsazo.appstore.account.network.api.LoginResponseBean;
import com.torsazo.appstore.account.network.api.RequestBean;

/**
 * Bean for login by mail apis
 */
public class LoginByMailBean extends RequestBean<LoginResponseBean> {
    private String email;
    private String password;
    private String appName;
    private String deviceId;

    public LoginByMailBean(String email, String password) {
        this.email = email;
        this.password = password;
        // No setter exists for the app name, so every instance sends this same value.
        this.appName = "TicwearAppStore";
    }

    @Override
    public String restMethod() {
        return "login";
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The device id stays null unless this is called before the bean is sent.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        return "LoginByMailBean{" +
                "email='" + email + '\'' +
                ", password='" + password + '\'' +
                '}';
    }
}
