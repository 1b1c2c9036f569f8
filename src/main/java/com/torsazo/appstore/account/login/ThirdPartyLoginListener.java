/*
 * Turns a finished Weibo or QQ sign-in into a login at the account server. Each success callback
 * passes the platform name, the user id and the platform's access token to login, which sends a
 * ThirdpartyLoginRequestBean through AccountApi. A successful answer is stored through
 * AccountStore, which also raises the login event, and then the profile screen starts. A server
 * refusal or a network error ends in onFailure, which only shows a toast. Cancellations do
 * nothing.
 */
package com.torsazo.appstore.account.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.sina.weibo.sdk.exception.WeiboException;
import com.torsazo.appstore.R;
import com.torsazo.appstore.account.network.AccountApi;
import com.torsazo.appstore.account.network.NetworkCallbacks;
import com.torsazo.appstore.account.network.api.LoginResponseBean;
import com.torsazo.appstore.account.network.api.ThirdpartyLoginRequestBean;
import com.torsazo.appstore.account.util.AccountStore;
import com.torsazo.appstore.activity.ProfileEntryActivity;
import com.torsazo.appstore.util.AppConfig;
import com.torsazo.assistant.account.data.info.AccountInfo;
import com.torsazo.assistant.account.login.LoginListener;
import com.torsazo.assistant.account.login.SsoFactory;

/**
 * Hears the sign-up screen's Weibo, QQ and WeChat sign-ins. A sign-in that succeeds is exchanged
 * for a session at the account server (as the overseas login does), saved, and the profile opens;
 * a failed one shows its message.
 */
public class ThirdPartyLoginListener implements com.sina.weibo.sdk.auth.WeiboAuthListener, LoginListener {
    private final Context context;

    public ThirdPartyLoginListener(Context context) {
        // The application context is kept so the listener can outlive the screen that made it;
        // because it is not an activity, the profile intent below needs FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onComplete(Bundle values) {
        // Bundle.getString gives null for a missing key, and that null goes into the request
        // unchanged.
        login("weibo", values.getString("uid"), values.getString("access_token"));
    }

    @Override
    public void onWeiboException(WeiboException e) {
        onFailure("weibo", e.getMessage());
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onCancel(String platform) {
    }

    /**
     * Only QQ reports a success here; its token stays in the Tencent instance.
     */
    @Override
    public void onSuccess(String platform, String userId) {
        // The token is read from the QQ instance at this moment, so that instance must already
        // hold the token of this sign-in.
        login(platform, userId, SsoFactory.getQqInstance(context).getAccessToken());
    }

    @Override
    public void onFailure(String platform, String message) {
        // The platform argument is ignored, which is why the server and network paths below can
        // pass null for it.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private void login(String platform, String uid, String token) {
        ThirdpartyLoginRequestBean bean = new ThirdpartyLoginRequestBean();
        bean.setThirdParty(platform);
        // The uid, the token and the device id travel as one JSON string inside the bean, while
        // the platform name is a separate field.
        JSONObject requestObject = new JSONObject();
        requestObject.put("uid", uid);
        requestObject.put("access_token", token);
        requestObject.put("device_id", AppConfig.deviceId);
        bean.setRequestInfo(requestObject.toString());
        AccountApi.request(context, bean, new NetworkCallbacks.ResponseCallback<LoginResponseBean>() {
            @Override
            public void onResponse(LoginResponseBean data, boolean isMainThread) {
                // AccountApi delivers on the main thread, so the toast and the activity start can
                // run here directly.
                if (data.isSuccess()) {
                    // The session is saved, and the OnLogin event fired, before the profile opens,
                    // so the profile reads the new session.
                    AccountStore.getInstance(context).saveAccountInfo(AccountInfo.parseFrom(data.getResult()));
                    context.startActivity(new Intent(context, ProfileEntryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    onFailure(null, data.getErrorMsg());
                }
            }

            @Override
            public void onError(VolleyError error, boolean isMainThread) {
                // Every VolleyError, including a parse failure of the answer, shows the same
                // generic network text.
                onFailure(null, context.getString(R.string.network_error));
            }
        });
    }
}
