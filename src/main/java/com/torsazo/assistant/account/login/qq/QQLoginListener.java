/*
 * Adapts the QQ SDK's UI callbacks to LoginListener, always reporting the platform as "qq". A
 * completed login is checked for a non-empty JSON result, its token, expiry and openid are stored
 * on the shared Tencent instance from SsoFactory, and the openid is passed on as the user id.
 * Every failure path, including a missing JSON key, ends in onFailure when a listener is set.
 */
package com.torsazo.assistant.account.login.qq;

import android.content.Context;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.assistant.account.login.LoginListener;
import com.torsazo.assistant.account.login.SsoFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QQLoginListener implements IUiListener {

  private Context context;
  private LoginListener listener;

  public QQLoginListener(Context context, LoginListener listener) {
    this.context = context;
    this.listener = listener;
  }

  /**
   * Lets a caller redirect results of a login already in progress to a different LoginListener.
   */
  public void setListener(LoginListener listener) {
    this.listener = listener;
  }

  @Override
  public void onCancel() {
    Logger.debug("QQLoginListener", "onCancel");
    if (listener != null) {
      listener.onCancel("qq");
    }
  }

  @Override
  public void onComplete(Object object) {
    Logger.debug("QQLoginListener", "onComplete");
    // A null result and an empty JSON object are both treated as failure with the same message.
    if (object == null) {
      Logger.warn("QQLoginListener", "login failed");
      if (listener != null) {
        listener.onFailure("qq", "login failed");
      }
    } else {
      JSONObject values = (JSONObject) object;
      if (values.length() == 0) {
        Logger.warn("QQLoginListener", "login failed");
        if (listener != null) {
          listener.onFailure("qq", "login failed");
        }
      } else {
        initOpenidAndToken(values);
      }
    }
  }

  /**
   * getString throws JSONException when a key is absent, and a null Tencent instance throws
   * NullPointerException; both are caught below and reported as failure.
   */
  private void initOpenidAndToken(JSONObject jsonObject) {
    try {
      String token = jsonObject.getString("access_token");
      String expires = jsonObject.getString("expires_in");
      String openId = jsonObject.getString("openid");
      Logger.debug("QQLoginListener", "expires=" + expires
          + " openId=" + openId);
      Tencent tencent = SsoFactory.getQqInstance(context);
      tencent.setOpenId(openId);
      // Storing the openid and token on the cached instance lets later calls on that same Tencent
      // object act as the logged-in user.
      tencent.setAccessToken(token, expires);
      if (listener != null) {
        listener.onSuccess("qq", openId);
      }

    } catch (Exception e) {
      Logger.error("QQLoginListener", "initOpenidAndToken exception", e);
      if (listener != null) {
        listener.onFailure("qq", "login failed");
      }
    }
  }

  @Override
  public void onError(UiError uiError) {
    Logger.debug("QQLoginListener", "onError,code=" + uiError.errorCode);
    if (listener != null) {
      // The SDK's error code is carried in the message, for example code 100 gives "onError,
      // code=100".
      listener.onFailure("qq", "onError, code=" + uiError.errorCode);
    }
  }
}
