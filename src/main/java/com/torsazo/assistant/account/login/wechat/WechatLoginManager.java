/*
 * Starts a WeChat sign-in through one app-wide instance. It checks that WeChat is present,
 * registers the app id and sends an auth request for the "snsapi_userinfo" scope. The outcome is
 * left to the listener stored here; only a missing WeChat is reported directly, and no request is
 * sent then.
 */
package com.torsazo.assistant.account.login.wechat;

import android.app.Activity;
import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torsazo.assistant.account.AccountConstant;
import com.torsazo.assistant.account.login.LoginListener;
import com.torsazo.assistant.account.login.SsoFactory;

/**
 * Asks WeChat for an auth code; WeChat answers the app's WeChat entry screen. Without WeChat on
 * the device the listener hears a failure at once.
 */
public class WechatLoginManager {

    private static WechatLoginManager instance;

    private final Context context;
    private LoginListener listener;

    private WechatLoginManager(Context context) {
        // Keeps only the application context, so the singleton holds no reference to the activity
        // that first asked for it.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two first callers cannot create two instances; later calls ignore their
     * context argument.
     */
    public static synchronized WechatLoginManager getInstance(Context context) {
        if (instance == null) {
            instance = new WechatLoginManager(context);
        }
        return instance;
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    public void login(Activity activity, LoginListener listener) {
        // Replaces any earlier listener, including one set through setListener, before the install
        // check runs.
        this.listener = listener;
        IWXAPI api = SsoFactory.getWxApi(context);
        if (!api.isWXAppInstalled()) {
            listener.onFailure("wechat", "WeChat is not installed");
            return;
        }
        // The app id is registered on every login, just before the request is sent.
        api.registerApp(AccountConstant.getWechatAppId());
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        api.sendReq(req);
    }
}
