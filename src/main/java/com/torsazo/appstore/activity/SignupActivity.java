/*
 * Signup screen: the user enters a phone number and an SMS captcha, the code is checked with the
 * server, and on success both are passed to SignupCaptchaActivity. The same screen also links to
 * the login screen, the user agreement page and QQ, WeChat and Weibo login. Startup depends on the
 * READ_SMS permission. initData reads the device's number and registers the SMS receiver, and it
 * runs only once that permission is granted, either at once or from onRequestPermissionsResult; a
 * refusal closes the screen. Button states come from onInputChanged, and a one-second countdown
 * comes from CountdownHandler messages. loginType records which third-party login was started so
 * that onActivityResult can send the result to the right SDK.
 */
package com.torsazo.appstore.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torsazo.appstore.R;
import com.torsazo.appstore.account.login.ThirdPartyLoginListener;
import com.torsazo.appstore.account.network.AccountApi;
import com.torsazo.appstore.account.network.NetworkCallbacks;
import com.torsazo.appstore.account.network.api.CheckCaptchaRequestBean;
import com.torsazo.appstore.account.network.api.GetCaptchaRequestBean;
import com.torsazo.appstore.account.network.api.ResponseBean;
import com.torsazo.appstore.account.util.AccountUtils;
import com.torsazo.appstore.activity.base.BaseActivity;
import com.torsazo.appstore.activity.base.BrowserActivity;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.receiver.SmsCodeReceiver;
import com.torsazo.appstore.ui.view.RippleDrawableCompBat;
import com.torsazo.appstore.util.AppConfig;
import com.torsazo.appstore.util.ViewHelper;
import com.torsazo.assistant.account.login.qq.QQLoginManager;
import com.torsazo.assistant.account.login.wechat.WechatLoginManager;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.lang.ref.WeakReference;

/**
 * 注册页面
 */

public class SignupActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the activity weakly, so a queued tick neither keeps a destroyed screen alive nor runs
     * on it. Only messages with what == 1 call tickCountdown.
     */
    private static class CountdownHandler extends Handler {
        WeakReference<SignupActivity> activityRef;

        public CountdownHandler(SignupActivity activity) {
            activityRef = new WeakReference<SignupActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SignupActivity activity = activityRef.get();
            if (activity != null) {
                if (1 == msg.what) {
                    activity.tickCountdown();
                }
            }
        }
    }

    private CountdownHandler countdownHandler;

    private EditText phoneEditText;
    private TextView acquireCaptchaButton;
    private EditText captchaEditText;
    private TextView signupButton;
    private TextView remindText;
    private ImageView clearPhoneButton;
    private ImageView qqLoginButton;
    private ImageView weixinLoginButton;
    private ImageView weiboLoginButton;
    private RelativeLayout loginLayout;

    private SmsCodeReceiver smsReceiver;

    /**
     * Seconds left before acquire is allowed again. The value 60 means idle, as onInputChanged
     * checks, and tickCountdown resets it to 60.
     */
    private int countdownSeconds = 60;
    /**
     * 0 means the app's own login screen, 1 QQ, 2 WeChat and 3 Weibo. Only values 1 and 3 are
     * read, in onActivityResult.
     */
    private int loginType = 0;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        initViews();
        // initData runs here only when READ_SMS is already granted. Otherwise it waits for the
        // permission result.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            // When the rationale flag is true, no request is made and initData does not run in
            // this pass, which leaves smsReceiver null; onDestroy checks for that.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_SMS)) {
                // Request code 1 is the one that onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_SMS},
                        1);
            }
        } else {
            initData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, for example after a cancelled dialog, counts as a
                // denial and finishes the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initData();
                } else {
                    finish();
                }
                break;
        }
    }

    private void initViews() {
        if (actionBar != null) {
            actionBar.setTitle(R.string.signup);
        }

        // Created in initViews, which runs whatever the permission outcome, so onDestroy can
        // always call removeMessages on it.
        countdownHandler = new CountdownHandler(SignupActivity.this);

        phoneEditText = (EditText) findViewById(R.id.phone_number);
        acquireCaptchaButton = (TextView) findViewById(R.id.acquire_captcha);
        captchaEditText = (EditText) findViewById(R.id.captcha);
        signupButton = (TextView) findViewById(R.id.accept_signup);
        RippleDrawableCompBat.createCenterRipple(signupButton,
                getResources().getColor(R.color.ripple_drawable_front),
                getResources().getColor(R.color.ripple_drawable_bg),
                0f);
        remindText = (TextView) findViewById(R.id.remind);

        loginLayout = (RelativeLayout) findViewById(R.id.login_layout);
        RippleDrawableCompBat.createCenterRipple(loginLayout,
                getResources().getColor(R.color.ripple_drawable_front),
                getResources().getColor(R.color.ripple_drawable_bg),
                0f);
        qqLoginButton = (ImageView) findViewById(R.id.login_qq);
        weixinLoginButton = (ImageView) findViewById(R.id.login_weixin);
        weiboLoginButton = (ImageView) findViewById(R.id.login_weibo);
        clearPhoneButton = (ImageView) findViewById(R.id.phone_clear);

        acquireCaptchaButton.setOnClickListener(this);

        // Signup starts disabled and onInputChanged enables it once both fields are valid.
        ViewHelper.setButtonEnabled(this, signupButton, false);
        signupButton.setOnClickListener(this);
        clearPhoneButton.setOnClickListener(this);
        phoneEditText.addTextChangedListener(textWatcher);
        captchaEditText.addTextChangedListener(textWatcher);
        setAcquireEnabled(false);

        loginLayout.setOnClickListener(this);
        qqLoginButton.setOnClickListener(this);
        weixinLoginButton.setOnClickListener(this);
        weiboLoginButton.setOnClickListener(this);
        findViewById(R.id.user_agreement).setOnClickListener(this);

        // AppConfig decides whether the whole third-party signup section is shown.
        if (AppConfig.isHideThirdParty(getApplicationContext())){
            findViewById(R.id.third_party_signup).setVisibility(View.GONE);
        }else {
            findViewById(R.id.third_party_signup).setVisibility(View.VISIBLE);
        }
    }

    private void initData() {
        // setText fires the watcher, which enables acquire only for a number that passes
        // isValidPhone. The explicit call below then enables it for any non-empty number, and
        // requestCaptcha's own check returns without a message for an invalid one.
        String number = AccountUtils.readPhoneNumber(SignupActivity.this);
        if (!TextUtils.isEmpty(number)) {
            phoneEditText.setText(number);
            phoneEditText.setSelection(number.length());
            setAcquireEnabled(true);
        } else {
            // INVISIBLE keeps the button's layout space, so the phone row does not shift when the
            // button shows or hides.
            clearPhoneButton.setVisibility(View.INVISIBLE);
        }

        // Disabled again because the watcher may have run during setText above.
        ViewHelper.setButtonEnabled(this, signupButton, false);
        registerSmsReceiver();
    }

    /**
     * Changes the text color and whether the button takes taps, so a greyed button sends no
     * request. requestCaptcha still checks the phone itself.
     */
    private void setAcquireEnabled(boolean enabled) {
        acquireCaptchaButton.setEnabled(enabled);
        if (enabled) {
            acquireCaptchaButton.setTextColor(getResources().getColor(R.color.aquire_code_enable));
        } else {
            acquireCaptchaButton.setTextColor(getResources().getColor(R.color.aquire_code_disable));
        }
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
        // A null result from extractCaptcha leaves the field unchanged. A filled code fires the
        // watcher and can enable signup.
        String captcha = AccountUtils.extractCaptcha(content);
        if (null != captcha && null != captchaEditText) {
            captchaEditText.setText(captcha);
            captchaEditText.setSelection(captcha.length());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.phone_clear:
                // Clearing fires the watcher, which disables signup and acquire because an empty
                // phone fails isValidPhone.
                phoneEditText.setText("");
                clearPhoneButton.setVisibility(View.INVISIBLE);
                break;

            case R.id.acquire_captcha:
                requestCaptcha();
                break;

            case R.id.accept_signup:
                UsageTracker.logEvent(getApplicationContext(), "signup_click");
                verifyCaptcha();
                break;

            case R.id.user_agreement:
                goToUserAgreement();
                break;

            case R.id.login_layout:
                loginType = 0;
                // Opens the login screen and keeps this one open beneath it.
                Intent intent = new Intent(SignupActivity.this, LoginActivity.class);
                startActivity(intent);
                break;

            case R.id.login_weixin:
                loginType = 2;
                // Starts WeChat login and then closes this screen right away. Because loginType 2
                // is not routed in onActivityResult, no WeChat result is handled here.
                WechatLoginManager.getInstance(this).login(SignupActivity.this, new ThirdPartyLoginListener(this));
                finish();
                break;

            case R.id.login_qq:
                loginType = 1;
                // QQ's result comes back through onActivityResult, which loginType 1 routes to
                // QQLoginManager.
                QQLoginManager.getInstance(this).login(SignupActivity.this, new ThirdPartyLoginListener(this));
                break;

            case R.id.login_weibo:
                loginType = 3;
                // The handler is built once and kept, so that onActivityResult passes the result
                // to the same instance that started authorize.
                if (weiboSsoHandler == null) {
                    AuthInfo authInfo = new AuthInfo(getApplicationContext(), "YOUR_WEIBO_APP_KEY",
                            "https://api.weibo.com/oauth2/default.html", "all");
                    weiboSsoHandler = new SsoHandler(SignupActivity.this, authInfo);
                }
                weiboSsoHandler.authorize(new ThirdPartyLoginListener(this));
                break;
            default:
                break;
        }
    }

    /**
     * Runs on every edit of either field, including setText calls from code. Both signup and
     * acquire require a phone that passes isValidPhone, not just non-empty text; acquire also
     * waits for a running countdown to end.
     */
    private void onInputChanged() {
        // Unlike the reset screen, signup needs a phone that passes the format check, not just
        // non-empty text, together with a valid captcha.
        if (AccountUtils.isValidPhone(phoneEditText.getText().toString())
                && AccountUtils.isValidCaptcha(captchaEditText.getText().toString())) {
            ViewHelper.setButtonEnabled(this, signupButton, true);
        } else {
            ViewHelper.setButtonEnabled(this, signupButton, false);
        }

        clearPhoneButton.setVisibility(TextUtils.isEmpty(phoneEditText.getText()) ? View.INVISIBLE :
                View.VISIBLE);
        // Example: with a valid number and count 59 the button stays disabled; it is enabled only
        // once the count is back at 60.
        setAcquireEnabled(AccountUtils.isValidPhone(phoneEditText.getText().toString())
                && countdownSeconds == 60);
    }

    /**
     * Each tick shows the count and then decrements it. Example: the ticks show "(60)" down to
     * "(1)", the next tick finds 0 and takes the else branch, the label is restored and the count
     * returns to 60.
     */
    private void tickCountdown() {
        if (countdownSeconds > 0) {
            setAcquireEnabled(false);
            String countdown = "(" + countdownSeconds + ")";
            acquireCaptchaButton.setText(String.format(
                    getResources().getString(R.string.retry_verify_code), countdown));
            countdownSeconds--;
            // The tick reposts itself every second until the count reaches 0.
            countdownHandler.sendEmptyMessageDelayed(1, 1000);
        } else {
            countdownHandler.removeMessages(1);
            setAcquireEnabled(true);
            acquireCaptchaButton.setText(R.string.acquire_verify_code);
            countdownSeconds = 60;
        }
    }

    private void goToUserAgreement() {
        Intent intent = new Intent(SignupActivity.this, BrowserActivity.class);
        intent.putExtra("url", getString(R.string.user_agreement_url));
        startActivity(intent);
    }

    private void requestCaptcha() {
        final String phone = phoneEditText.getText().toString();
        if (!AccountUtils.isValidPhone(phone)) {
            // An invalid number is dropped without any hint, unlike the reset screen, which shows
            // a tip.
            return;
        } else {
            setAcquireEnabled(false);

            GetCaptchaRequestBean requestBean = new GetCaptchaRequestBean();
            requestBean.setPhone(phone);
            // The request type "register" tells this request apart from the "reset_pwd" request
            // used for password reset.
            requestBean.setType("register");
            AccountApi.request(this, requestBean,
                    new NetworkCallbacks.ResponseCallback<ResponseBean>() {
                        @Override
                        public void onResponse(ResponseBean response, boolean isMainThread) {
                            if (isMainThread) {
                                if (response.isSuccess()) {
                                    // The first tick runs at once and disables the button for the
                                    // countdown.
                                    countdownHandler.sendEmptyMessage(1);
                                } else {
                                    // On failure the button is enabled again for a retry, and the
                                    // server's message is shown in the error color.
                                    setAcquireEnabled(true);
                                    String errorMsg = response.getErrorMsg();
                                    remindText.setTextColor(getResources().getColor(R.color.error_msg));
                                    remindText.setText(errorMsg);
                                }
                            }
                        }

                        @Override
                        public void onError(VolleyError error, boolean isMainThread) {
                            if (isMainThread) {
                                setAcquireEnabled(true);
                                remindText.setTextColor(getResources().getColor(R.color.error_msg));
                                remindText.setText(error.getMessage());
                            }
                        }
                    });
        }
    }

    private void verifyCaptcha() {
        // Disabled while the request runs to block repeat submits. It is enabled again only in
        // callbacks whose isMainThread flag is true.
        ViewHelper.setButtonEnabled(this, signupButton, false);

        // Both values are read once and captured as finals, so the success callback forwards
        // exactly what was checked even if the fields change meanwhile.
        final String phone = phoneEditText.getText().toString();
        final String captcha = captchaEditText.getText().toString();

        CheckCaptchaRequestBean bean = new CheckCaptchaRequestBean();
        bean.setPhone(phone);
        bean.setCaptcha(captcha);
        AccountApi.request(this, bean, new NetworkCallbacks.ResponseCallback<ResponseBean>() {
            @Override
            public void onResponse(ResponseBean response, boolean isMainThread) {
                if (isMainThread) {
                    ViewHelper.setButtonEnabled(SignupActivity.this, signupButton, true);
                    if (response.isSuccess()) {
                        // Finishing first keeps this screen off the back stack behind
                        // SignupCaptchaActivity.
                        finish();
                        goToSignupCaptcha(phone, captcha);
                    } else {
                        String errorMsg = response.getErrorMsg();
                        remindText.setTextColor(getResources().getColor(R.color.error_msg));
                        remindText.setText(errorMsg);
                    }
                }
            }

            @Override
            public void onError(VolleyError error, boolean isMainThread) {
                if (isMainThread) {
                    ViewHelper.setButtonEnabled(SignupActivity.this, signupButton, true);
                    remindText.setTextColor(getResources().getColor(R.color.error_msg));
                    remindText.setText(error.getMessage());
                }
            }
        });

    }

    private void goToSignupCaptcha(String phone, String captcha) {
        Intent intent = new Intent(SignupActivity.this, SignupCaptchaActivity.class);
        // The phone and the checked captcha go to the next screen under the "extra_phone" and
        // "extra_captcha" keys.
        intent.putExtra("extra_phone", phone);
        intent.putExtra("extra_captcha", captcha);
        startActivity(intent);
    }

    // weibo相关
    private SsoHandler weiboSsoHandler;

    // QQ、weibo登录回调函数
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // loginType picks the SDK that gets the result. Value 0 and value 2 add nothing here
        // beyond the base class.
        if (1 == loginType) {
            QQLoginManager.getInstance(this).onActivityResult(requestCode, resultCode, data);
        } else if (3 == loginType) {
            if (weiboSsoHandler != null) {
                weiboSsoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }

        // The base class still receives every result after the SDK routing above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        countdownHandler.removeMessages(1);
        // The null check is needed because smsReceiver exists only if initData ran, and that
        // depends on the permission flow.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }

    }
}
