/*
 * Lazily creates and caches one WeChat IWXAPI and one QQ Tencent SDK object, both built on the
 * application context. The WeChat API uses the app id from AccountConstant, while the QQ instance
 * uses LoginManager's QQ app id as it stands on the first successful call, so later changes to
 * that id do not reach the cached instance.
 */
package com.torsazo.assistant.account.login;

import android.content.Context;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.assistant.account.AccountConstant;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

public class SsoFactory {

  private static IWXAPI wxApi = null;
  private static Tencent qqInstance = null;

  /**
   * 获得微信SDK的IWXAPI实例.
   */
  public static IWXAPI getWxApi(Context context) {
    if (wxApi == null) {
      wxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(),
          AccountConstant.getWechatAppId(), true);
    }
    return wxApi;
  }

  /**
   * 获得QQ SDK的Tencent实例.
   */
  public static Tencent getQqInstance(Context context) {
    if (qqInstance == null) {
      try {
        // Any throwable is logged and swallowed, leaving qqInstance null so the next call tries
        // again; callers therefore get null on failure.
        qqInstance = Tencent.createInstance(LoginManager.getInstance(context).getQqAppId(),
            context.getApplicationContext());
      } catch (Throwable e) {
        Logger.error("ChinaSsoFactory", "getQQInstance exception", e);
      }
    }
    return qqInstance;
  }
}
