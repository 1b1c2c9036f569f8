/*
 * Lets the user pay for an app by Alipay or WeChat, then confirms the purchase with the server. A
 * countdown from COUNT_DOWN ticks once per second through PayHandler and disables the pay button
 * at zero. Pressing pay runs createOrder, which fetches a token, then doPay, which fetches payment
 * info and hands it to PaymentUtil. The outcome arrives through the OBSERVER_PAYMENT registration
 * as ProgressView calls. showProgress starts checkAppPaid, which marks the app paid and finishes,
 * or else shows a retry dialog.
 */
package com.torsazo.appstore.payment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.activity.base.BaseActivity;
import com.torsazo.appstore.core.messagemgr.MessageID;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.view.ProgressView;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.util.TimeUtil;
import com.torsazo.appstore.util.ViewHelper;
import com.torsazo.companion.base.ui.CommonDialog;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * 支付页面
 */
public class PaymentActivity extends BaseActivity implements
    View.OnClickListener, ProgressView {
  private static final String TAG = "PaymentActivity";
  static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
  /**
   * Counted in seconds because PayHandler steps down once every 1000 ms, so 1800 steps last 30
   * minutes.
   */
  private static final int COUNT_DOWN = 1800;
  private String pkgName;
  private String price;
  /**
   * 1 selects the Alipay box and 5 the WeChat box. The same value is sent to the server in doPay
   * and picks the PaymentUtil call.
   */
  private int payType;
  private PayHandler payHandler;
  private TextView timeView;
  private CheckBox alipayBox;
  private CheckBox weixinBox;
  private Button payButton;
  private CommonDialog paidDialog;
  private CommonDialog progressDialog;
  private int countdown = COUNT_DOWN;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pay);
    readIntent();
    initViews();
    // Registered after the views exist, because the payment callbacks use the dialogs and toasts.
    MessageManager.getInstance().register(MessageID.OBSERVER_PAYMENT, this);
  }

  @Override
  protected void onDestroy() {
    MessageManager.getInstance().unregister(MessageID.OBSERVER_PAYMENT, this);
    super.onDestroy();
  }

  private void readIntent() {
    pkgName = getIntent().getStringExtra("key_pkg_name");
    price = getIntent().getStringExtra("key_price");
  }

  private void initViews() {
    if (titleBar != null) {
      titleBar.setTitle(R.string.pay_title);
    }

    payHandler = new PayHandler(this);
    timeView = (TextView) findViewById(R.id.time_tv);
    alipayBox = (CheckBox) findViewById(R.id.alipay_checkbox);
    weixinBox = (CheckBox) findViewById(R.id.weixin_checkbox);
    payButton = (Button) findViewById(R.id.btn_pay);
    // The price extra is placed into the confirm_pay format string, so a missing extra prints as
    // "null".
    payButton.setText(String.format(Locale.getDefault(), getString(R.string.confirm_pay), price));

    payButton.setOnClickListener(this);
    findViewById(R.id.alipay_view).setOnClickListener(this);
    findViewById(R.id.weixin_pay_view).setOnClickListener(this);

    selectPayType(1);
    setCountdown(COUNT_DOWN);
    // The message's what field carries the remaining seconds, so this first message starts the
    // chain at 1800.
    payHandler.sendEmptyMessage(COUNT_DOWN);
  }

  /**
   * A weak reference lets the activity be collected while delayed ticks are pending, and the chain
   * stops once it is gone. A message of 1 shows 1 and schedules 0, and 0 disables the button
   * without scheduling more.
   */
  private static class PayHandler extends Handler {
    private WeakReference<PaymentActivity> activityRef;
    public PayHandler(PaymentActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      PaymentActivity activity = activityRef.get();
      if (null != activity) {
        Logger.log(TAG, "handleMessage " + msg.what);
        activity.setCountdown(msg.what);
        if (msg.what > 0) {
          sendEmptyMessageDelayed(msg.what - 1, 1000);
        }
      }
    }
  }

  /**
   * The button is disabled at zero or below and is never enabled again here.
   */
  public void setCountdown(int time) {
    this.countdown = time;
    timeView.setText(TimeUtil.formatCountdown(time));
    if (this.countdown <= 0) {
      ViewHelper.setButtonEnabled(this, payButton, false);
    }
  }

  /**
   * 选择支付方式
   *
   * @param payType
   */
  public void selectPayType(int payType) {
    this.payType = payType;
    if (1 == payType) {
      alipayBox.setChecked(true);
      weixinBox.setChecked(false);
    } else {
      alipayBox.setChecked(false);
      weixinBox.setChecked(true);
    }

  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.alipay_view:
        selectPayType(1);
        break;
      case R.id.weixin_pay_view:
        selectPayType(5);
        break;
      case R.id.btn_pay:
        payByChosenType();
        break;
    }
  }

  /**
   * WeChat is used only if its app is installed; payType values other than 1 and 5 do nothing.
   */
  private void payByChosenType() {
    switch (payType) {
      case 1:
        createOrder();
        break;
      case 5:
        if (PaymentUtil.isWeChatInstalled(this)) {
          createOrder();
        } else {
          Toast.makeText(this, R.string.wexin_not_installed, Toast.LENGTH_SHORT).show();
        }
        break;
    }
  }

  /**
   * On success the progress dialog stays up, because doPay replaces its message. The token is read
   * from data.token in the response.
   */
  private void createOrder() {
    showProgress2(R.string.pay_create_order);
    AppRequestManager.getInstance().getPayToken(pkgName, new AppRequestManager.PayCallback() {
      @Override
      public void onPayError(String result) {
        Toast.makeText(PaymentActivity.this, R.string.pay_network_error, Toast.LENGTH_SHORT).show();
        dismissProgress();
      }

      @Override
      public void onPaySuccess(String result) {
        Logger.log(TAG, "getPayToken success");
        JSONObject dataObj = JSONObject.parseObject(result);
        JSONObject resultObj = dataObj.getJSONObject("data");
        String token = resultObj.getString("token");
        doPay(token);
      }

      @Override
      public void onPayFailed(String result) {
        Toast.makeText(PaymentActivity.this, R.string.pay_create_order_fail, Toast.LENGTH_SHORT).show();
        dismissProgress();
      }
    });
  }

  /**
   * The success callback launches the payment only while the activity is neither destroyed nor
   * finishing.
   */
  private void doPay(String token) {
    showProgress2(R.string.pay_request);

    // 仅微信支付需要传入appId
    String appId = null;
    if (5 == payType) {
      appId = WX_APP_ID;
    }

    AppRequestManager.getInstance().doPay(token, payType, appId, new AppRequestManager.PayCallback() {
      @Override
      public void onPayError(String result) {
        Toast.makeText(PaymentActivity.this, R.string.pay_network_error, Toast.LENGTH_SHORT).show();
        dismissProgress();
      }

      @Override
      public void onPaySuccess(String result) {
        Logger.log(TAG, "doPay success");
        if (!isDestroyed() && !PaymentActivity.this.isFinishing()) {
          handlePayResult(result);
          dismissProgress();
        }
      }

      @Override
      public void onPayFailed(String result) {
        Toast.makeText(PaymentActivity.this, R.string.pay_fail, Toast.LENGTH_SHORT).show();
        dismissProgress();
      }
    });
  }

  /**
   * Success marks the app paid for the user and closes the page. An error or a server failure both
   * show the retry dialog.
   */
  private void checkAppPaid(final String pkgName) {
    showProgress2(R.string.check_app_paid);
    AppRequestManager.getInstance().checkAppPaid(pkgName, new AppRequestManager.PayCallback() {
        @Override
        public void onPayError(String result) {
          Logger.log(TAG, "checkAppPaid onError " + result);
          dismissProgress();
          showPaidDialog(pkgName);
        }

        @Override
        public void onPaySuccess(String result) {
          Logger.log(TAG, "checkAppPaid onSuccess " + result);
          Toast.makeText(PaymentActivity.this, R.string.pay_success, Toast.LENGTH_SHORT).show();
          dismissProgress();
          TorsazoStoreApp.getInstance().getUserController().markAppPaid(pkgName);
          finish();
        }

        @Override
        public void onPayFailed(String result) {
          Logger.log(TAG, "checkAppPaid onFailed " + result);
          dismissProgress();
          showPaidDialog(pkgName);
        }
    });
  }

  /**
   * The response's "result" field is the payment string handed to the chosen channel.
   */
  private void handlePayResult(String result) {
    JSONObject responseObj = JSONObject.parseObject(result);
    String payInfo = responseObj.getString("result");
    if (5 == payType) {
      PaymentUtil.payWithWeChat(this, payInfo);
    } else {
      PaymentUtil.payWithAlipay(this, payInfo);
    }
  }

  /**
   * One dialog is reused: it is dismissed, given the new message, and shown again.
   */
  private void showProgress2(int res) {
    dismissProgress();
    if (null == progressDialog) {
      progressDialog = new CommonDialog(this);
    }
    progressDialog.setMessage(res);
    progressDialog.show();
  }

  private void dismissProgress() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  /**
   * The dialog and its listener are built only on the first call. Confirming calls checkAppPaid
   * again, so checks repeat until one succeeds or the user cancels.
   */
  private void showPaidDialog(final String pkgName) {
    dismissPaidDialog();
    if (null == paidDialog) {
      paidDialog = new CommonDialog(this);
      paidDialog.setContent(R.string.check_app_paid_result, R.string.check_app_paid_fail);
      String buttonContent = this.getString(R.string.check_app_paid_retry);
      paidDialog.setButtonText(buttonContent);
      paidDialog.setCancelable(true);
      paidDialog.setupButtons();
      paidDialog.setListener(new CommonDialog.DialogListener() {
        @Override
        public void onCancel() {
          dismissPaidDialog();
        }

        @Override
        public void onConfirm() {
          dismissPaidDialog();
          checkAppPaid(pkgName);
        }
      });
    }
    paidDialog.show();
  }

  private void dismissPaidDialog() {
    if (paidDialog != null && paidDialog.isShowing()) {
      paidDialog.dismiss();
    }
  }

  /**
   * Reached when the payment reports success; the server is asked to confirm, and the argument is
   * ignored.
   */
  @Override
  public void showProgress(int progress) {
    checkAppPaid(pkgName);
  }

  @Override
  public void showSpeed(int speed) {
  }

  @Override
  public void showSize(int total) {
    Toast.makeText(this, R.string.pay_fail, Toast.LENGTH_SHORT).show();
  }
}
