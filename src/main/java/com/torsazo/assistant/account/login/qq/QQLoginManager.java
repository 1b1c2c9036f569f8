/*
 * Starts QQ login through the cached Tencent instance and keeps the QQLoginListener of the latest
 * login, so that the activity result delivered afterwards can be passed back to the SDK with that
 * same listener. setListener can only retarget an existing listener, so it has effect only after
 * login has been called.
 */
package com.torsazo.assistant.account.login.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.assistant.account.login.LoginListener;
import com.torsazo.assistant.account.login.SsoFactory;
import com.tencent.tauth.Tencent;

public class QQLoginManager {

  private static QQLoginManager instance = null;

  private Context context;
  private QQLoginListener listener = null;

  private QQLoginManager(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * The first caller's application context is kept; contexts passed later are ignored.
   */
  public static synchronized QQLoginManager getInstance(Context context) {
    if (instance == null) {
      synchronized (QQLoginManager.class) {
        if (instance == null) {
          instance = new QQLoginManager(context);
        }
      }
    }
    return instance;
  }

  /**
   * The context must be an Activity because it is cast for tencent.login; if no Tencent instance
   * could be created, the call silently does nothing and the listener is never notified.
   */
  public void login(Context context, LoginListener listener) {
    Logger.debug("QQLoginManager", "login");

    Tencent tencent = SsoFactory.getQqInstance(context);
    if (tencent != null) {
      // Each login replaces the previous listener, so results are delivered to the most recent
      // caller only.
      this.listener = new QQLoginListener(context, listener);
      tencent.login((Activity) context, "all", this.listener);
    }
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.debug("QQLoginManager", "onActivityResult");

    // only the QQ SDK's request codes carry the openid and access token
    if (requestCode == 11101
        || requestCode == 10102) {
      Tencent.onActivityResultData(requestCode, resultCode, data, listener);
    }
  }

  public void setListener(LoginListener listener) {
    if (this.listener != null) {
      this.listener.setListener(listener);
    }
  }
}
