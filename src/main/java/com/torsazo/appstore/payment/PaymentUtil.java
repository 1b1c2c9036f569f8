/*
 * Static helpers for paid apps: isPaid and formatPrice read an app's info, startPayment sends a
 * logged-out user to the login page and a logged-in one to PaymentActivity, and the two pay
 * methods parse an order JSON string into an order entity and hand it to the WeChat SDK or to
 * AlipayTask. One IWXAPI instance is cached in a static field and shared by the WeChat payment and
 * the install check.
 */
package com.torsazo.appstore.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.appstore.R;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.payment.order.AlipayOrder;
import com.torsazo.appstore.payment.order.WxPayOrder;
import com.torsazo.appstore.ui.LoginLauncher;
import com.torsazo.assistant.account.data.info.AccountInfo;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Locale;

/**
 * Payment Util class.
 */
public class PaymentUtil {

    /**
     * Created on first use by getWxApi and kept for the life of the process.
     */
    private static IWXAPI wxApi = null;

    /**
     * is this app paid.
     */
    public static boolean isPaid(WatchApp app) {
        // Logging only; skipped when the app or its info is null so no getter is called on null.
        if (app != null && app.appInfo != null) {
            Logger.log("PaymentUtil", "name: %s, pkg: %s, payStatus: %s, price: %s",
                    app.appInfo.getReleaseNotes(),
                    app.getPackageName(),
                    app.appInfo.getBannerUrl(), app.appInfo.getIconUrl());
        }

        // A null app or null info counts as paid; otherwise only the exact value "not_paid" from
        // getBannerUrl means unpaid, e.g. "not_paid" gives false while "paid" or null gives true.
        return app == null || app.appInfo == null || !"not_paid".equals(app.appInfo.getBannerUrl());
    }

    /**
     * format price.
     */
    public static String formatPrice(Context context, AppInfo appInfo) {
        if (appInfo == null) {
            return "";
        }
        // The price text is the app_price string resource filled with the getIconUrl value,
        // formatted with the device locale.
        return String.format(Locale.getDefault(), context.getString(R.string.app_price),
                appInfo.getIconUrl());
    }

    /**
     * start payment progress.
     */
    public static void startPayment(Context context, WatchApp watchApp) {
        if (!isLoggedIn()) {
            // open login page if user is not login
            LoginLauncher.launch(context, null);
        } else {
            // navigate to payment page
            openPaymentActivity(context, watchApp);
        }
    }

    public static boolean isLoggedIn() {
        // Logged in means AccountInfo holds a non-empty user id; both null and "" count as logged
        // out.
        return !TextUtils.isEmpty(AccountInfo.getUserId());
    }

    public static void openPaymentActivity(Context context, WatchApp app) {
        // Both app and app.appInfo must be non-null here; the price extra is the getIconUrl value,
        // the same one formatPrice shows.
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra("key_pkg_name", app.getPackageName());
        intent.putExtra("key_price", app.appInfo.getIconUrl());
        context.startActivity(intent);
    }

    /**
     * pay with wechat.
     */
    public static void payWithWeChat(Context context, String json) {
        // JSON keys that are absent leave the matching order fields null, and those nulls are
        // copied into the request as they are.
        WxPayOrder order = JSONObject.parseObject(json, WxPayOrder.class);
        PayReq req = new PayReq();
        req.appId = order.appid;
        req.partnerId = order.partnerid;
        req.prepayId = order.prepayid;
        req.packageValue = order.packageValue;
        req.nonceStr = order.noncestr;
        req.timeStamp = order.timestamp;
        req.sign = order.sign;

        final IWXAPI wxApi = getWxApi(context);
        // registerApp is called before every sendReq, with the same app id the cached instance was
        // created with.
        wxApi.registerApp(PaymentActivity.WX_APP_ID);
        wxApi.sendReq(req);
    }

    /**
     * pay with alipay.
     */
    public static void payWithAlipay(final Activity activity, String json) {
        AlipayOrder order = JSONObject.parseObject(json, AlipayOrder.class);
        // Only order_info from the parsed order is passed on; its id is not used here.
        new AlipayTask(activity).startPay(order.orderInfo);
    }

    public static boolean isWeChatInstalled(Context context) {
        // Uses the shared cached instance, so calling this first also creates the one later used
        // for payment.
        return getWxApi(context).isWXAppInstalled();
    }

    private static IWXAPI getWxApi(Context context) {
        if (wxApi == null) {
            // Built from the application context so the static instance does not keep the caller's
            // Activity alive.
            wxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), PaymentActivity.WX_APP_ID, true);
        }

        return wxApi;
    }
}
