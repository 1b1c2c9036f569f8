/*
 * Runs an Alipay payment off the main thread and reports the outcome through MessageManager.
 * startPay stores the order string and starts a thread running run(), which blocks in
 * PayTask.payV2 and sends the result map to a handler on the main looper. handleResult then reads
 * resultStatus and posts an OBSERVER_PAYMENT observer that calls one of three ProgressView
 * methods. The activity passed in must implement ProgressView, since every observer casts it.
 */
package com.torsazo.appstore.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.appstore.core.messagemgr.MessageID;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.view.ProgressView;

import java.util.Map;

/**
 * 支付宝创建任务类
 */
public class AlipayTask implements Runnable {
    private Activity activity;
    private String payInfo;
    private AlipayTask.ResultHandler resultHandler;

    /**
     * Bound to the main looper, so handleResult runs on the main thread even though the message
     * comes from the payment thread.
     */
    private static class ResultHandler extends Handler {
        public AlipayTask task;
        public ResultHandler(AlipayTask task, Looper looper) {
            super(looper);
            this.task = task;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            task.handleResult(msg);
        }
    }

    public AlipayTask(Activity activity) {
        this.activity = activity;
        resultHandler = new ResultHandler(this, Looper.getMainLooper());
    }

    /**
     * Each call starts a new thread; the order string is kept in a field for run to read.
     */
    public void startPay(String payInfo) {
        this.payInfo = payInfo;
        new Thread(this).start();
    }

    @Override
    public void run() {
        // 构造PayTask 对象
        PayTask alipay = new PayTask(activity);
        // 调用支付接口，获取支付结果
        Map<String, String> result = alipay.payV2(payInfo, true);

        Logger.log("Alipay", "Alipay result:" + result);

        Message msg = Message.obtain();
        // 1 is the only code handleResult acts on.
        msg.what = 1;
        msg.obj = result;
        resultHandler.sendMessage(msg);
    }

    public void handleResult(Message msg) {
        switch (msg.what) {
            case 1:
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                String resultStatus = payResult.resultStatus;
                // 判断resultStatus 为9000则代表支付成功
                Logger.log("Alipay", "Alipay resultStatus:" + resultStatus);
                // Status "9000" leads to showProgress(1) and "6001" to showSpeed(1). Any other
                // value, including null, leads to showSize(1), because TextUtils.equals returns
                // false when one side is null.
                if (TextUtils.equals(resultStatus, "9000")) {
                    // 支付成功
                    MessageManager.getInstance().post(MessageID.OBSERVER_PAYMENT, new MessageManager.MessageObserver<ProgressView>() {
                        @Override
                        public void onMessage() {
                            ((ProgressView) activity).showProgress(1);
                        }
                    });
                } else if (TextUtils.equals(resultStatus, "6001")) {
                    // 交易取消
                    MessageManager.getInstance().post(MessageID.OBSERVER_PAYMENT, new MessageManager.MessageObserver<ProgressView>() {
                        @Override
                        public void onMessage() {
                            ((ProgressView) activity).showSpeed(1);
                        }
                    });
                } else {
                    // 支付失败
                    MessageManager.getInstance().post(MessageID.OBSERVER_PAYMENT, new MessageManager.MessageObserver<ProgressView>() {
                        @Override
                        public void onMessage() {
                            ((ProgressView) activity).showSize(1);
                        }
                    });
                }

                break;
        }
    }

    /**
     * resultStatus stays null when the map is null or has no "resultStatus" key.
     */
    private class PayResult {
        String resultStatus;
        PayResult(Map<String, String> rawResult) {
            if (rawResult != null) {
                for (String key : rawResult.keySet()) {
                    if (TextUtils.equals(key, "resultStatus")) {
                        resultStatus = rawResult.get(key);
                    }
                }
            }
        }
    }
}
