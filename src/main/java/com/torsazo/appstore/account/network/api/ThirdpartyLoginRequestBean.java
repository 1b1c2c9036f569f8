/*
 * A POST request to "auth_v/" whose JSON body carries third_party and request_info. Callers fill
 * requestInfo with JSON that is already serialized, so it is sent as one string value and not as a
 * nested object.
 */
package com.torsazo.appstore.account.network.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.android.volley.Request;

public class ThirdpartyLoginRequestBean extends RequestBean<LoginResponseBean> {

    @JSONField(name = "third_party")
    private String thirdParty;
    @JSONField(name = "request_info")
    private String requestInfo;

    @Override
    public int method() {
        return Request.Method.POST;
    }

    @Override
    public String restMethod() {
        return "auth_v/";
    }

    public String getThirdParty() {
        return thirdParty;
    }

    public void setThirdParty(String thirdParty) {
        this.thirdParty = thirdParty;
    }

    public String getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(String requestInfo) {
        this.requestInfo = requestInfo;
    }

}
