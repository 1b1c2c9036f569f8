/*
 * Lets a user who forgot their password request an SMS captcha for a phone number, check it with
 * the server, and then move on to ResetPasswordActivity. A shared text watcher calls
 * onInputChanged on every edit, and that method sets the state of the acquire and confirm buttons.
 * requestCaptcha sends a "reset_pwd" captcha request and, on success, starts a one-second
 * countdown driven by CountdownHandler messages. An SMS receiver can fill the captcha field on its
 * own. verifyCaptcha checks the code against the remembered phone, closes this screen and passes
 * that phone on. The field countdownSeconds is shared state: a value of 60 means no countdown is
 * running.
 */
package com.torsazo.appstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torsazo.appstore.R;
import com.torsazo.appstore.account.network.AccountApi;
import com.torsazo.appstore.account.network.NetworkCallbacks;
import com.torsazo.appstore.account.network.api.CheckCaptchaRequestBean;
import com.torsazo.appstore.account.network.api.GetCaptchaRequestBean;
import com.torsazo.appstore.account.network.api.ResponseBean;
import com.torsazo.appstore.account.util.AccountUtils;
import com.torsazo.appstore.activity.base.BaseActivity;
import com.torsazo.appstore.receiver.SmsCodeReceiver;
import com.torsazo.appstore.util.ViewHelper;

import java.lang.ref.WeakReference;

/**
 * 忘记密码页面
 */

public class ResetPwdCaptchaActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the activity only through a weak reference, so a delayed tick still in the queue does
     * not keep a destroyed activity in memory. Once the reference is cleared the message is
     * dropped, and only messages with what == 1 are acted on.
     */
    private static class CountdownHandler extends Handler {
        WeakReference<ResetPwdCaptchaActivity> activityRef;

        public CountdownHandler(ResetPwdCaptchaActivity activity) {
            activityRef = new WeakReference<ResetPwdCaptchaActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ResetPwdCaptchaActivity activity = activityRef.get();
            if (activity != null) {
                if (1 == msg.what) {
                    activity.tickCountdown();
                }
            }
        }
    }

    /**
     * Created in initData, which onCreate always calls, so onDestroy can call removeMessages on it
     * without a null check.
     */
    private CountdownHandler countdownHandler;

    /**
     * The number the last captcha request was sent for. verifyCaptcha sends this value, not the
     * current text of the phone field, and the reset screen gets it. It stays null until
     * requestCaptcha has passed its phone check; until then verifyCaptcha takes the field's text.
     */
    private String phone;

    private EditText phoneEditText;
    private TextView acquireCaptchaButton;
    private EditText captchaEditText;
    private TextView confirmButton;
    private TextView tipsText;
    private ImageView clearPhoneButton;

    private SmsCodeReceiver smsReceiver;

    /**
     * Seconds left before another captcha may be requested. The value 60 doubles as the idle
     * marker that onInputChanged tests, and tickCountdown puts it back to 60 when a countdown
     * ends.
     */
    private int countdownSeconds = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd_captcha);

        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops any pending tick so that tickCountdown is not called after the screen is
        // destroyed.
        countdownHandler.removeMessages(1);
        unregisterReceiver(smsReceiver);
    }

    private void initViews() {
        if (actionBar != null) {
            actionBar.setTitle(R.string.reset_password);
        }

        phoneEditText = (EditText) findViewById(R.id.phone_number);
        acquireCaptchaButton = (TextView) findViewById(R.id.acquire_captcha);
        captchaEditText = (EditText) findViewById(R.id.captcha);
        confirmButton = (TextView) findViewById(R.id.btn_ok);
        tipsText = (TextView) findViewById(R.id.tips);
        clearPhoneButton = (ImageView) findViewById(R.id.phone_clear);

        acquireCaptchaButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        clearPhoneButton.setOnClickListener(this);

        phoneEditText.addTextChangedListener(textWatcher);
        captchaEditText.addTextChangedListener(textWatcher);

        // Both buttons start disabled; initData or later edits turn them on.
        ViewHelper.setButtonEnabled(this, confirmButton, false);
        setAcquireEnabled(false);
    }

    private void initData() {
        Intent intent = getIntent();
        if (null != intent) {
            // The caller can pass a known number. setText fires the text watcher, which runs
            // onInputChanged before the explicit enable below.
            String phone = intent.getStringExtra("extra_phone");
            if (!TextUtils.isEmpty(phone)) {
                phoneEditText.setText(phone);
                phoneEditText.setSelection(phone.length());
                setAcquireEnabled(true);
            } else {
                // No number was given, so setText never ran and the watcher never hid the clear
                // button; it is hidden here instead.
                clearPhoneButton.setVisibility(View.GONE);
            }
        }

        // Created only after the views are set up; nothing can start a countdown before this
        // point.
        countdownHandler = new CountdownHandler(ResetPwdCaptchaActivity.this);
        registerSmsReceiver();
    }

    private void registerSmsReceiver() {
        smsReceiver = new SmsCodeReceiver();
        smsReceiver.setListener(new SmsCodeReceiver.SmsCodeListener() {
            @Override
            public void onSmsReceived(String content, String from) {
                fillCaptcha(content);
            }
        });
        registerReceiver(smsReceiver, SmsCodeReceiver.getIntentFilter());
    }

    private void fillCaptcha(String content) {
        // When extractCaptcha finds no code and returns null, the field is left unchanged. A
        // filled code goes through the watcher and can enable the confirm button.
        String captcha = AccountUtils.extractCaptcha(content);
        if (null != captcha && null != captchaEditText) {
            captchaEditText.setText(captcha);
            captchaEditText.setSelection(captcha.length());
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            onInputChanged();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Changes the text color and whether the button takes taps. onInputChanged enables it for any
     * non-empty phone, so requestCaptcha checks the phone again itself.
     */
    private void setAcquireEnabled(boolean enabled) {
        acquireCaptchaButton.setEnabled(enabled);
        if (enabled) {
            acquireCaptchaButton.setTextColor(getResources().getColor(R.color.aquire_code_enable));
        } else {
            acquireCaptchaButton.setTextColor(getResources().getColor(R.color.aquire_code_disable));
        }
    }

    /**
     * Runs on every edit of either field, including setText calls from code. Here the acquire
     * button needs only a non-empty phone and no running countdown. The format check waits until
     * requestCaptcha, which reports a bad number in tipsText.
     */
    private void onInputChanged() {
        // Any edit clears the last error or hint.
        tipsText.setText("");
        setAcquireEnabled(!TextUtils.isEmpty(phoneEditText.getText()) && countdownSeconds == 60);

        if (!TextUtils.isEmpty(phoneEditText.getText())) {
            clearPhoneButton.setVisibility(View.VISIBLE);
        } else {
            clearPhoneButton.setVisibility(View.GONE);
        }

        // Confirm needs a non-empty phone and a captcha that passes isValidCaptcha. The phone
        // format is not checked here.
        if ((!TextUtils.isEmpty(phoneEditText.getText()))
                && AccountUtils.isValidCaptcha(captchaEditText.getText().toString())) {
            ViewHelper.setButtonEnabled(this, confirmButton, true);
        } else {
            ViewHelper.setButtonEnabled(this, confirmButton, false);
        }
    }

    /**
     * Each tick shows the current count and then decrements it. Example: the first tick shows
     * "(60)" and leaves 59; the tick that shows "(1)" leaves 0; the next tick takes the else
     * branch, which resets the button and sets the count back to 60.
     */
    private void tickCountdown() {
        if (countdownSeconds > 0) {
            setAcquireEnabled(false);
            String countdown = "(" + countdownSeconds + ")";
            acquireCaptchaButton.setText(String.format(
                    getResources().getString(R.string.retry_verify_code), countdown));
            countdownSeconds--;
            // Reposts itself, so the chain keeps running until the count reaches 0.
            countdownHandler.sendEmptyMessageDelayed(1, 1000);
        } else {
            countdownHandler.removeMessages(1);
            setAcquireEnabled(true);
            acquireCaptchaButton.setText(R.string.acquire_verify_code);
            countdownSeconds = 60;
        }
    }

    private void goToResetPassword(String phone) {
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        // Uses the same "extra_phone" key that initData reads from its own intent.
        intent.putExtra("extra_phone", phone);
        startActivity(intent);
    }

    private void requestCaptcha() {
        String phone = phoneEditText.getText().toString();
        if (!AccountUtils.isValidPhone(phone)) {
            tipsText.setText(R.string.tips_invalid_phone_number);
        } else {
            setAcquireEnabled(false);
            GetCaptchaRequestBean requestBean = new GetCaptchaRequestBean();
            // Saved only after the phone passes validation, so a later edit to the field does not
            // change the number that verifyCaptcha sends.
            this.phone = phone;
            requestBean.setPhone(phone);
            requestBean.setType("reset_pwd");
            AccountApi.request(this, requestBean,
                    new NetworkCallbacks.ResponseCallback<ResponseBean>() {
                        @Override
                        public void onResponse(ResponseBean response, boolean isMainThread) {
                            // When isMainThread is false nothing changes, so the acquire button stays
                            // greyed.
                            if (isMainThread) {
                                if (response.isSuccess()) {
                                    // The first tick runs at once, so the button shows "(60)"
                                    // immediately.
                                    countdownHandler.sendEmptyMessage(1);
                                } else {
                                    // On failure the button is enabled again so the user can retry
                                    // without waiting for a countdown.
                                    setAcquireEnabled(true);
                                    tipsText.setText(response.getErrorMsg());

                                }
                            }
                        }

                        @Override
                        public void onError(VolleyError error, boolean isMainThread) {
                            if (isMainThread) {
                                setAcquireEnabled(true);
                                tipsText.setText(error.getMessage());
                            }
                        }
                    });
        }
    }

    private void verifyCaptcha() {
        // Disabled while the request runs to block repeat submits. It is enabled again only in
        // callbacks whose isMainThread flag is true.
        ViewHelper.setButtonEnabled(this, confirmButton, false);

        // Example: if the captcha arrived by some other means and acquire was never tapped,
        // this.phone is null and the text in the field is sent.
        final String phone = this.phone != null ? this.phone : phoneEditText.getText().toString();
        CheckCaptchaRequestBean bean = new CheckCaptchaRequestBean();
        bean.setPhone(phone);
        bean.setCaptcha(captchaEditText.getText().toString());
        AccountApi.request(this, bean, new NetworkCallbacks.ResponseCallback<ResponseBean>() {
            @Override
            public void onResponse(ResponseBean response, boolean isMainThread) {
                if (isMainThread) {
                    ViewHelper.setButtonEnabled(ResetPwdCaptchaActivity.this, confirmButton, true);
                    if (response.isSuccess()) {
                        // This screen is finished before the reset screen starts, so it does not
                        // stay on the back stack.
                        finish();
                        goToResetPassword(phone);
                    } else {
                        String errorMsg = response.getErrorMsg();
                        tipsText.setText(errorMsg);
                    }
                }
            }

            @Override
            public void onError(VolleyError error, boolean isMainThread) {
                if (isMainThread) {
                    ViewHelper.setButtonEnabled(ResetPwdCaptchaActivity.this, confirmButton, true);
                    tipsText.setText(error.getMessage());
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.phone_clear:
                // Clearing the text fires the watcher, which also disables the acquire and confirm
                // buttons.
                phoneEditText.setText("");
                clearPhoneButton.setVisibility(View.GONE);
                break;

            case R.id.acquire_captcha:
                requestCaptcha();
                break;

            case R.id.btn_ok:
                verifyCaptcha();
                break;

            default:
                break;
        }
    }
}
