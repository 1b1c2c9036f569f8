/*
 * Drives the oversea signup screen: the user enters an email, requests a mailed captcha, types a
 * password twice and registers. Watchers on the four inputs call refreshFormState on each change,
 * which gates the register and captcha buttons and shows clear icons only while their fields have
 * text. A successful captcha request starts a 60-step countdown that SignupCountdownHandler drives
 * through tickCountdown, reaching the activity only through a weak reference. Registering sends
 * the email, captcha and encoded password through AccountApi and, on success, moves to
 * OverseaLoginActivity with the email filled in. Two links open the user agreement and privacy
 * policy pages in BrowserActivity.
 */
package com.torsazo.appstore.account.oversea.home;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torsazo.appstore.R;
import com.torsazo.appstore.account.network.AccountApi;
import com.torsazo.appstore.account.network.NetworkCallbacks;
import com.torsazo.appstore.account.oversea.network.api.GetCaptchaByMailRequestBean;
import com.torsazo.appstore.account.oversea.network.api.MailResponseBean;
import com.torsazo.appstore.account.oversea.network.api.RegisterByMailRequestBean;
import com.torsazo.appstore.account.util.AccountUtils;
import com.torsazo.appstore.account.util.EmailValidator;
import com.torsazo.appstore.account.util.PasswordEncoder;
import com.torsazo.appstore.activity.LoadingDialog;
import com.torsazo.appstore.activity.MailSentDialog;
import com.torsazo.appstore.activity.base.BaseActivity;
import com.torsazo.appstore.activity.base.BrowserActivity;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.ui.view.RippleDrawableCompBat;

import java.lang.ref.WeakReference;

/**
 * The activity itself receives the clicks of the buttons, the clear icons and the two legal links,
 * and onClick dispatches on the view id.
 */
public class OverseaSignupActivity extends BaseActivity implements View.OnClickListener{
    private EditText emailEdit;
    private TextView  acquireCaptchaButton;
    private EditText captchaEdit;
    private ImageView mailClearButton;
    private TextView acceptSignupButton;
    private TextView tipsText;
    private EditText passwordEdit, repasswordEdit;
    private ImageView passwordClearButton, repasswordClearButton;
    /**
     * Seconds left in the captcha countdown. It runs from 60 down to 0 and is put back to 60 when
     * the countdown ends.
     */
    private int countDown = 60;
    /**
     * Built in initViews before any request can finish. Ticks use message code 1.
     */
    private SignupCountdownHandler countdownHandler;
    /**
     * Created on first use and reused afterwards, so there is at most one instance.
     */
    private MailSentDialog mailSentDialog;
    private LoadingDialog loadingDialog;


    private int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews depends on the layout set on the previous line, because every view it uses
        // comes from findViewById.
        setContentView(R.layout.activity_oversea_signup);
        initViews();
        setAcceptEnabled(false);
    }

    /**
     * Finds each view, masks both password fields and attaches listeners. The email field gets
     * emailWatcher, while the captcha and password fields share fieldWatcher.
     */
    private void initViews() {
        if (toolbar != null) {
            toolbar.setTitle(R.string.signup);
        }
        countdownHandler = new SignupCountdownHandler(this);
        emailEdit = (EditText) findViewById(R.id.email);
        acquireCaptchaButton = (TextView) findViewById(R.id.acquire_captcha);
        captchaEdit = (EditText) findViewById(R.id.captcha);
        acceptSignupButton = (TextView) findViewById(R.id.accept_signup);
        RippleDrawableCompBat.createCenterRipple(acceptSignupButton, getResources().getColor(R.color.ripple_drawable_front),
                getResources().getColor(R.color.ripple_drawable_bg), 0f);
        tipsText = (TextView) findViewById(R.id.tips);
        RippleDrawableCompBat.createCenterRipple(acceptSignupButton, getResources().getColor(R.color.ripple_drawable_front),
                getResources().getColor(R.color.ripple_drawable_bg), 0f);
        mailClearButton = (ImageView) findViewById(R.id.mail_clear);
        passwordEdit = (EditText) findViewById(R.id.password);
        passwordClearButton = (ImageView) findViewById(R.id.password_clear);
        passwordClearButton.setOnClickListener(this);
        repasswordEdit = (EditText) findViewById(R.id.repassword);
        repasswordClearButton = (ImageView) findViewById(R.id.repassword_clear);
        repasswordClearButton.setOnClickListener(OverseaSignupActivity.this);
        // Sets the default typeface, then masks the characters with PasswordTransformationMethod.
        passwordEdit.setTypeface(Typeface.DEFAULT);
        passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
        repasswordEdit.setTypeface(Typeface.DEFAULT);
        repasswordEdit.setTransformationMethod(new PasswordTransformationMethod());
        acquireCaptchaButton.setOnClickListener(this);
        setAcceptEnabled(false);
        acceptSignupButton.setOnClickListener(this);
        mailClearButton.setOnClickListener(this);
        emailEdit.addTextChangedListener(emailWatcher);
        captchaEdit.addTextChangedListener(fieldWatcher);
        passwordEdit.addTextChangedListener(fieldWatcher);
        repasswordEdit.addTextChangedListener(fieldWatcher);
        // Everything starts hidden or disabled. Typing brings controls back through
        // refreshFormState.
        mailClearButton.setVisibility(View.INVISIBLE);
        passwordClearButton.setVisibility(View.INVISIBLE);
        repasswordClearButton.setVisibility(View.INVISIBLE);
        setCaptchaEnabled(false);
        acceptSignupButton.setOnClickListener(this);
        // The two legal links go to onClick like every other control.
        findViewById(R.id.legal_notice).setOnClickListener(this);
        findViewById(R.id.privacy_policy).setOnClickListener(this);
    }

    /**
     * The only place where the register button's enabled state changes, so its color always
     * matches that state.
     */
    public void setAcceptEnabled(boolean isEnable) {
        if (isEnable) {
            acceptSignupButton.setEnabled(true);
            acceptSignupButton.setTextColor(getResources().getColor(R.color.text_enable));
        } else {
            acceptSignupButton.setEnabled(false);
            acceptSignupButton.setTextColor(getResources().getColor(R.color.text_disable));
        }
    }

    /**
     * The captcha button's enabled state changes only here, together with its text color.
     */
    private void setCaptchaEnabled(boolean isEnable) {
        if (isEnable) {
            acquireCaptchaButton.setTextColor(getResources().getColor(R.color.text_enable));
            acquireCaptchaButton.setEnabled(true);
        } else {
            acquireCaptchaButton.setTextColor(getResources().getColor(R.color.text_disable));
            acquireCaptchaButton.setEnabled(false);
        }
    }


    @Override
    public void onClick(View v) {
        // Each clear case empties its field, which fires that field's watcher and recomputes the
        // form, before hiding the icon and focusing the field.
        switch (v.getId()) {
            case R.id.mail_clear:
                emailEdit.setText("");
                emailEdit.requestFocus();
                mailClearButton.setVisibility(View.INVISIBLE);
                break;
            case R.id.accept_signup:
                // Logged on every tap, before validation, so failed attempts are counted too.
                UsageTracker.logEvent(getApplicationContext(), "accept_signup");
                submitRegister();
                break;
            case R.id.acquire_captcha:
                requestCaptcha();
                break;
            case R.id.password_clear:
                passwordEdit.setText("");
                passwordEdit.requestFocus();
                passwordClearButton.setVisibility(View.INVISIBLE);
                break;
            case R.id.repassword_clear:
                repasswordEdit.setText("");
                repasswordEdit.requestFocus();
                repasswordClearButton.setVisibility(View.INVISIBLE);
                break;
            case R.id.legal_notice: {// 用户协议
                Intent intent = new Intent(this, BrowserActivity.class);
                // Each link passes its page address as the url extra, read from a string resource.
                intent.putExtra("url", getString(R.string.user_agreement_url));
                startActivity(intent);
                break;
            }
            case R.id.privacy_policy: {// 隐私条款
                Intent intent = new Intent(this, BrowserActivity.class);
                intent.putExtra("url", getString(R.string.private_policy_url));
                startActivity(intent);
                break;
            }

        }
    }

    /**
     * Runs on every keystroke. Submit needs a valid email, a captcha AccountUtils accepts, and
     * equal, non-empty password fields. Only email edits change the
     * captcha button.
     */
    private void refreshFormState(boolean isEmailChanged) {
        // Example: a valid email, an accepted captcha, and passwords "pw1" and "pw1" enable
        // register. Changing the second password to "pw2", or leaving both empty, disables it. The
        // non-empty check is what rejects the two-empty case that equality alone would accept.
        if (EmailValidator.isValidEmail(emailEdit.getText().toString())
                && AccountUtils.isValidCaptcha(captchaEdit.getText().toString())
                && !TextUtils.isEmpty(passwordEdit.getText())
                && TextUtils.equals(passwordEdit.getText().toString(), repasswordEdit.getText().toString())) {
            setAcceptEnabled(true);
        } else {
            setAcceptEnabled(false);
        }
        // All three clear icons are recomputed on each change.
        mailClearButton.setVisibility(TextUtils.isEmpty(emailEdit.getText()) ? View.INVISIBLE : View.VISIBLE);
        passwordClearButton.setVisibility(TextUtils.isEmpty(passwordEdit.getText()) ? View.INVISIBLE : View.VISIBLE);
        repasswordClearButton.setVisibility(TextUtils.isEmpty(repasswordEdit.getText()) ? View.INVISIBLE : View.VISIBLE);
        if (isEmailChanged) {
            // During a countdown, an email edit can enable the captcha button, but the next tick
            // disables it again within a second.
            setCaptchaEnabled(EmailValidator.isValidEmail(emailEdit.getText().toString()));
        }
    }

    /**
     * Reacts to email edits, passing true so the captcha button follows email validity.
     */
    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshFormState(true);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Used by the captcha field and both password fields. It passes false, so their edits never
     * touch the captcha button.
     */
    private TextWatcher fieldWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshFormState(false);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Handles one step per message. While countDown is positive, it disables the button, shows the
     * remaining seconds, decrements and queues the next step one second later. Example: the first
     * step shows (60) and leaves 59. About 60 seconds later a step finds 0, clears queued steps,
     * re-enables the button, restores its label and resets the counter to 60.
     */
    private void tickCountdown() {
        if (countDown > 0) {
            setCaptchaEnabled(false);
            acquireCaptchaButton.setText(String.format(getResources().getString(R.string.retry_verify_code), "(" + countDown + ")"));
            countDown--;
            countdownHandler.sendEmptyMessageDelayed(1, 1000L);
        } else {
            countdownHandler.removeMessages(1);
            setCaptchaEnabled(true);
            acquireCaptchaButton.setText(R.string.acquire_verify_code);
            countDown = 60;
        }
    }


    /**
     * Because finish() only schedules teardown, starting the login screen after it still works.
     * The email is passed under extra_email only when it is non-empty.
     */
    private void navigateToLogin() {
        finish();
        final Intent intent = new Intent(OverseaSignupActivity.this, OverseaLoginActivity.class);
        final String email = emailEdit.getText().toString();
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("extra_email", email);
        }
        startActivity(intent);
    }

    /**
     * Validates the email again and returns without feedback when it is invalid. Disabling the
     * button before the call blocks duplicate taps. Success keeps it disabled for the countdown,
     * and failure enables it again.
     */
    private void requestCaptcha() {
        if (!EmailValidator.isValidEmail(emailEdit.getText().toString())) {
            return;
        }
        setCaptchaEnabled(false);
        GetCaptchaByMailRequestBean bean = new GetCaptchaByMailRequestBean();
        bean.setEmail(emailEdit.getText().toString());
        // The reset-password screen sends the same bean with the usage value reset_pwd.
        bean.setUsage("register");
        showLoading();
        AccountApi.request(this, bean, new NetworkCallbacks.ResponseCallback<MailResponseBean>() {
            @Override
            public void onResponse(MailResponseBean response, boolean needCallback) {
                // This check comes before hideLoading, so when needCallback is false the loading
                // dialog stays on screen and the captcha button stays disabled.
                if (!needCallback) {
                    return;
                }

                hideLoading();

                if (response.isSuccess()) {
                    // Posts the first countdown step immediately. Every later step is scheduled by
                    // the step before it.
                    countdownHandler.sendEmptyMessage(1);
                    showMailDialog();
                } else {
                    setCaptchaEnabled(true);
                    String error = response.getErrMsg();
                    tipsText.setTextColor(getResources().getColor(R.color.error_msg));
                    tipsText.setText(error);
                }
            }

            @Override
            public void onError(VolleyError error, boolean needCallback) {

                // The loading dialog closes on every error, before needCallback is checked.
                hideLoading();

                if (!needCallback) {
                    return;
                }
                setCaptchaEnabled(true);
                tipsText.setTextColor(getResources().getColor(R.color.error_msg));
                // Shows the VolleyError's message text in the error color.
                tipsText.setText(error.getMessage());
            }
        });
    }

    /**
     * Shows the dialog only if it is not already visible, so repeated successes never stack it.
     */
    private void showMailDialog() {
        if (mailSentDialog == null) {
            mailSentDialog = new MailSentDialog(OverseaSignupActivity.this);
        }

        if (!mailSentDialog.isShowing()) {
            mailSentDialog.show();
        }
    }

    /**
     * Disables register first to block repeat taps during the request. The two early returns leave
     * it disabled until the next keystroke reruns refreshFormState. The captcha is not checked
     * here, because the button could only have been enabled once AccountUtils accepted it.
     */
    private void submitRegister() {
        setAcceptEnabled(false);

        final String email = emailEdit.getText().toString();

        if (!EmailValidator.isValidEmail(email)) {
            tipsText.setText(R.string.error_invalid_email);
            return;
        }

        if (!TextUtils.equals(passwordEdit.getText().toString(), repasswordEdit.getText().toString())) {
            tipsText.setText(R.string.repassword_error);
            return;
        }

        final String captcha = captchaEdit.getText().toString();
        RegisterByMailRequestBean bean = new RegisterByMailRequestBean();
        bean.setEmail(email);
        bean.setCaptcha(captcha);
        // The request carries the output of PasswordEncoder rather than the typed password.
        bean.setPassword(PasswordEncoder.encode(passwordEdit.getText().toString()));

        showLoading();
        // The register call reports its result through MailResponseBean, and rejections show
        // getErrMsg in tipsText.
        AccountApi.request(this, bean, new NetworkCallbacks.ResponseCallback<MailResponseBean>() {
            @Override
            public void onResponse(MailResponseBean response, boolean needCallback) {
                hideLoading();

                if (!needCallback) {
                    return;
                }
                // Register is enabled again before branching, so a rejected attempt can be retried
                // without editing anything.
                setAcceptEnabled(true);
                if (response.isSuccess()) {
                    finish();
                    // On success, the login screen opens with the email filled in.
                    navigateToLogin();
                } else {
                    tipsText.setTextColor(getResources().getColor(R.color.error_msg));
                    tipsText.setText(response.getErrMsg());
                }

            }

            @Override
            public void onError(VolleyError error, boolean needCallback) {
                hideLoading();

                if (!needCallback) {
                    return;
                }
                setAcceptEnabled(true);
                // Network failures show the VolleyError message in the error color.
                tipsText.setTextColor(getResources().getColor(R.color.error_msg));
                tipsText.setText(error.getMessage());
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Removes queued countdown steps so none runs after the screen is destroyed.
        super.onDestroy();
        countdownHandler.removeMessages(1);
    }

    /**
     * Declared static so it holds no implicit reference to the activity. A step that finds the
     * weak reference cleared posts nothing further, which ends the countdown.
     */
    private static class SignupCountdownHandler extends Handler {
        WeakReference<OverseaSignupActivity> activityRef;

        public SignupCountdownHandler(OverseaSignupActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final OverseaSignupActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Only code 1 is handled, and that is the only code this class posts.
            if (msg.what == 1) {
                activity.tickCountdown();
            }
        }
    }

    /**
     * Builds one LoadingDialog with an empty message on first use and reuses it for both the
     * captcha and register requests.
     */
    void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setMessage("");
        }
        loadingDialog.show();
    }

    /**
     * Relies on showLoading having created the dialog. Each caller is a network callback whose
     * request was preceded by showLoading.
     */
    void hideLoading() {
        loadingDialog.dismiss();
    }

}
