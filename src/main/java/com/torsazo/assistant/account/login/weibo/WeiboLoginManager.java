/*
 * Runs Weibo single sign-on through the SDK's SsoHandler. login builds a fresh handler for the
 * given activity, starts authorization, and turns the SDK's complete, error and cancel callbacks
 * into LoginListener calls tagged "weibo". The calling activity must forward its results through
 * onActivityResult, because the handler receives the SDK's answer there. logout drops the handler,
 * and release also drops the listener.
 */
package com.torsazo.assistant.account.login.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.torsazo.assistant.account.login.LoginListener;
import com.torsazo.assistant.account.login.LoginManager;

/**
 * Weibo single sign-on with the keys LoginManager holds. The handler keeps the activity, so
 * release() drops it.
 */
public class WeiboLoginManager {

    private static WeiboLoginManager instance;

    private SsoHandler ssoHandler;
    private LoginListener listener;

    /**
     * The context argument is unused; the single instance is created lazily under the class lock.
     */
    public static synchronized WeiboLoginManager getInstance(Context context) {
        if (instance == null) {
            instance = new WeiboLoginManager();
        }
        return instance;
    }

    public void init(Activity activity, LoginListener listener) {
        this.listener = listener;
        LoginManager loginManager = LoginManager.getInstance(activity);
        // Each call builds a new handler from the activity, the app key and secret that
        // LoginManager holds, and the scope "all", replacing any earlier handler.
        ssoHandler = new SsoHandler(activity, new AuthInfo(activity, loginManager.getWeiboAppKey(),
                loginManager.getWeiboAppSecret(), "all"));
    }

    public void login(Activity activity, LoginListener listener) {
        init(activity, listener);
        ssoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                // The uid from the result bundle is the success value; Bundle.getString gives null
                // when the key is absent.
                WeiboLoginManager.this.listener.onSuccess("weibo", values.getString("uid"));
            }

            @Override
            public void onWeiboException(WeiboException e) {
                WeiboLoginManager.this.listener.onFailure("weibo", e.getMessage());
            }

            @Override
            public void onCancel() {
                WeiboLoginManager.this.listener.onCancel("weibo");
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no handler (before login, or after logout or release) the result is ignored.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    public void logout() {
        ssoHandler = null;
    }

    public void release(Context context) {
        ssoHandler = null;
        listener = null;
    }
}
