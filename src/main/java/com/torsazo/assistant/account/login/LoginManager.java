/*
 * Single entry point for third-party social login, kept as one app-wide instance bound to the
 * application context. It holds the fixed platform list and the QQ and Weibo credentials in static
 * fields, and routes login, activity results and release calls to the per-platform managers by
 * matching the names "qq", "weibo" and "wechat". Credentials must be set before a platform's first
 * login: SsoFactory reads the QQ app id from here only when it first builds its cached SDK
 * instance.
 */
package com.torsazo.assistant.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.torsazo.assistant.account.AccountConstant;
import com.torsazo.assistant.account.R;
import com.torsazo.assistant.account.login.qq.QQLoginManager;
import com.torsazo.assistant.account.login.wechat.WechatLoginManager;
import com.torsazo.assistant.account.login.weibo.WeiboLoginManager;

import java.util.ArrayList;
import java.util.List;

public class LoginManager {

    /**
     * Created once by getInstance; later calls return it unchanged.
     */
    private static LoginManager instance;

    /**
     * Static and filled once by the initializer below, so every caller of getPlatforms sees the
     * same list object.
     */
    private static List<LoginPlatform> platforms = new ArrayList<>();

    /**
     * Static credential fields, shared across instances and written through the instance setters
     * below.
     */
    private static String qqAppId;
    private static String weiboAppKey;
    private static String weiboAppSecret;

    private Context context;

    static {
        // Order here is the order getPlatforms returns: qq, weibo, wechat; each name matches the
        // strings used in loginByPlatform.
        platforms.add(new LoginPlatform(R.drawable.qq, "qq"));
        platforms.add(new LoginPlatform(R.drawable.weibo, "weibo"));
        platforms.add(new LoginPlatform(R.drawable.weixin, "wechat"));
    }

    public static LoginManager getInstance(Context context){
        if (instance == null){
            synchronized (LoginManager.class){
                if (instance == null){
                    // Only the first caller's context is used, and only its application context is
                    // kept, so the singleton never holds an Activity.
                    instance= new LoginManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private LoginManager(Context context) {
        this.context = context;
    }

    public void onActivityAttached(FragmentActivity activity){
    }

    /**
     * QQLoginManager.setListener only takes effect once a QQ login has already created its
     * listener; before that the QQ call does nothing.
     */
    public void login(Activity activity, LoginListener listener) {
        //login with wechat
        WechatLoginManager.getInstance(context).setListener(listener);
        //login with qq
        QQLoginManager.getInstance(context).setListener(listener);
        //login with weibo
        WeiboLoginManager.getInstance(context).init(activity, listener);
    }

    //退出登录
    public void logout() {
        //logout with weibo
        WeiboLoginManager.getInstance(context).logout();
    }

    /**
     * A name other than the three listed falls through every branch, so no login starts and the
     * listener is never called.
     */
    public void loginByPlatform(Activity activity, String platformName, LoginListener listener) {
        if ("qq".equals(platformName)) {
            QQLoginManager.getInstance(context).login(activity, listener);
        } else if ("wechat".equals(platformName)) {
            WechatLoginManager.getInstance(context).login(activity, listener);
        } else if ("weibo".equals(platformName)) {
            WeiboLoginManager.getInstance(context).login(activity, listener);
        }
    }

    public void release() {
        WeiboLoginManager.getInstance(context).release(context);
    }

    public void setQqAppId(String appId) {
        this.qqAppId = appId;
    }

    public void setWeiboKeys(String appKey, String appSecret){
        this.weiboAppKey = appKey;
        this.weiboAppSecret = appSecret;
    }

    /**
     * QQ uses only appId; Weibo and WeChat use both values as key and secret; unknown platform
     * names are ignored.
     */
    public void setPlatformCredentials(String platform, String appId, String appSecret){
        if ("qq".equals(platform)){
            setQqAppId(appId);
        }else if ("weibo".equals(platform)){
            setWeiboKeys(appId, appSecret);
        }else if ("wechat".equals(platform)){
            AccountConstant.setWechatKeys(appId, appSecret);
        }
    }

    /**
     * Only "qq" and "weibo" results are forwarded; any other platform name is dropped.
     */
    public void onActivityResult(String platform, int requestCode, int resultCode, Intent intent) {
        if ("qq".equals(platform)){
            QQLoginManager.getInstance(context).onActivityResult(requestCode, resultCode, intent);
        }else if ("weibo".equals(platform)){
            WeiboLoginManager.getInstance(context).onActivityResult(requestCode, resultCode, intent);
        }
    }

    public String getQqAppId(){
        return qqAppId;
    }

    public String getWeiboAppKey() {
        return weiboAppKey;
    }

    public String getWeiboAppSecret() {
        return weiboAppSecret;
    }

    /**
     * Returns the static list itself, so changes made by a caller affect every later caller.
     */
    public List<LoginPlatform> getPlatforms() {
        return platforms;
    }
}
