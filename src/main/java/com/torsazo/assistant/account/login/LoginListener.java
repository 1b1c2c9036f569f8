/*
 * Callback contract through which each platform's login flow reports a cancel, a success carrying
 * a user id, or a failure carrying a message.
 */
package com.torsazo.assistant.account.login;

public interface LoginListener {
       /**
        * 登录取消
        */
       void onCancel(String platform);
       /**
        * 登录成功
        */
       void onSuccess(String platform,String userId);
       /**
        * 登录失败
        */
       void onFailure(String platform,String message);
}
