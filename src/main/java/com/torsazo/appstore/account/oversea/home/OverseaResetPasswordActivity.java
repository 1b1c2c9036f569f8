/*
 * Drives the oversea password-reset screen: the user enters an email, requests a mailed captcha,
 * types a new password twice and submits. Text watchers on the four inputs call refreshFormState
 * on each change, which gates the submit and captcha buttons and shows each clear icon only while
 * its field has text. A successful captcha request starts a 60-step countdown that
 * ResetCountdownHandler drives by calling tickCountdown once a second, reaching the activity only
 * through a weak reference. Submitting sends the email, captcha and encoded password through
 * AccountApi and, on success, opens OverseaLoginActivity with the email filled in. Both network
 * calls share one LoadingDialog while pending and write failures into tipsText.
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
import com.torsazo.appstore.account.network.api.ResponseBean;
import com.torsazo.appstore.account.oversea.network.api.GetCaptchaByMailRequestBean;
import com.torsazo.appstore.account.oversea.network.api.MailResponseBean;
import com.torsazo.appstore.account.oversea.network.api.ResetPasswordByMailRequestBean;
import com.torsazo.appstore.account.util.AccountUtils;
import com.torsazo.appstore.account.util.EmailValidator;
import com.torsazo.appstore.account.util.PasswordEncoder;
import com.torsazo.appstore.activity.LoadingDialog;
import com.torsazo.appstore.activity.MailSentDialog;
import com.torsazo.appstore.activity.base.BaseActivity;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.ui.view.RippleDrawableCompBat;

import java.lang.ref.WeakReference;

/**
 * The activity itself is the click listener for all the views it wires up, so onClick tells them
 * apart by view id.
 */
public class OverseaResetPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText emailEdit;
    private TextView acquireCaptchaButton;
    private EditText captchaEdit;
    private ImageView mailClearButton;
    private TextView acceptSignupButton;
    private TextView acceptSignupSecondary;
    private TextView tipsText;
    private EditText passwordEdit, repasswordEdit;
    private ImageView passwordClearButton, repasswordClearButton;
    /**
     * Seconds left before the captcha button can be used again. It counts down from 60 and is set
     * back to 60 when it reaches 0, so each new countdown runs a full minute.
     */
    private int countDown = 60;
    /**
     * Created in initViews. tickCountdown and onDestroy both use message code 1 on it.
     */
    private ResetCountdownHandler countdownHandler;
    /**
     * Created on first use and then reused, so repeated successful sends never build a second
     * dialog.
     */
    private MailSentDialog mailSentDialog;
    private LoadingDialog loadingDialog;

    private int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run after setContentView, because findViewById reads the inflated layout.
        // applyIntentExtras must run after initViews, because it writes into the fields initViews
        // looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oversea_resetpassword);
        initViews();
        applyIntentExtras(getIntent());
        setAcceptEnabled(false);
    }

    /**
     * Fills the email field from the extra_email string extra when that extra is present and
     * non-empty. A null intent leaves the form untouched.
     */
    private void applyIntentExtras(Intent intent) {
        if (intent == null) {
            return;
        }
        final String extraEmail = intent.getStringExtra("extra_email");
        if (!TextUtils.isEmpty(extraEmail)) {
            // setText fires emailWatcher, so a valid email passed in enables the captcha button at
            // once. initViews has already disabled that button, so the order of these calls
            // decides the result.
            emailEdit.setText(extraEmail);
        }
        // Clearing the password also runs refreshFormState through fieldWatcher. Submit stays
        // disabled because the password is empty.
        passwordEdit.setText("");
    }


    /**
     * Looks up every view and attaches listeners and watchers. The handler is created first so a
     * countdown can start as soon as any request completes.
     */
    private void initViews() {
        if (toolbar != null) {
            toolbar.setTitle(R.string.reset_password);
        }
        countdownHandler = new ResetCountdownHandler(this);
        emailEdit = (EditText) findViewById(R.id.email);
        acquireCaptchaButton = (TextView) findViewById(R.id.acquire_captcha);
        captchaEdit = (EditText) findViewById(R.id.captcha);
        acceptSignupButton = (TextView) findViewById(R.id.accept_signup);
        RippleDrawableCompBat.createCenterRipple(acceptSignupButton, getResources().getColor(R.color.ripple_drawable_front),
                getResources().getColor(R.color.ripple_drawable_bg), 0f);
        tipsText = (TextView) findViewById(R.id.tips);
        acceptSignupSecondary = (TextView) findViewById(R.id.accept_signup);
        RippleDrawableCompBat.createCenterRipple(acceptSignupSecondary, getResources().getColor(R.color.ripple_drawable_front),
                getResources().getColor(R.color.ripple_drawable_bg), 0f);
        mailClearButton = (ImageView) findViewById(R.id.mail_clear);
        passwordEdit = (EditText) findViewById(R.id.password);
        passwordClearButton = (ImageView) findViewById(R.id.password_clear);
        passwordClearButton.setOnClickListener(this);
        repasswordEdit = (EditText) findViewById(R.id.repassword);
        repasswordClearButton = (ImageView) findViewById(R.id.repassword_clear);
        repasswordClearButton.setOnClickListener(OverseaResetPasswordActivity.this);
        // Sets the default typeface on each password field, then masks its characters with
        // PasswordTransformationMethod.
        passwordEdit.setTypeface(Typeface.DEFAULT);
        passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
        repasswordEdit.setTypeface(Typeface.DEFAULT);
        repasswordEdit.setTransformationMethod(new PasswordTransformationMethod());
        acquireCaptchaButton.setOnClickListener(this);
        setAcceptEnabled(false);
        acceptSignupButton.setOnClickListener(this);
        mailClearButton.setOnClickListener(this);
        // Email edits get their own watcher because only they decide whether the captcha button
        // may be enabled.
        emailEdit.addTextChangedListener(emailWatcher);
        captchaEdit.addTextChangedListener(fieldWatcher);
        passwordEdit.addTextChangedListener(fieldWatcher);
        repasswordEdit.addTextChangedListener(fieldWatcher);
        // Every clear icon starts hidden and the captcha button starts disabled. refreshFormState
        // shows and enables them once text arrives.
        mailClearButton.setVisibility(View.INVISIBLE);
        passwordClearButton.setVisibility(View.INVISIBLE);
        repasswordClearButton.setVisibility(View.INVISIBLE);
        setCaptchaEnabled(false);
        acceptSignupSecondary.setOnClickListener(this);
    }

    /**
     * The submit button's enabled state changes only through this method, so its enabled state and
     * text color always stay in step.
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
     * The captcha button is enabled or disabled only here, which keeps its color matched to its
     * state.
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
        // form. It then hides the icon and moves focus back to the field.
        switch (v.getId()) {
            case R.id.mail_clear:
                emailEdit.setText("");
                emailEdit.requestFocus();
                mailClearButton.setVisibility(View.INVISIBLE);
                break;
            case R.id.accept_signup:
                // The event is logged before any validation, so it counts taps rather than
                // successful resets.
                UsageTracker.logEvent(getApplicationContext(), "accept_signup");
                submitReset();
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
        }
    }

    /**
     * Runs on every keystroke. Submit needs a valid email, a captcha AccountUtils accepts, and
     * identical, non-empty password fields.
     */
    private void refreshFormState(boolean isEmailChanged) {
        // Example: a valid email, an accepted captcha, and the passwords "abc" and "abc" enable
        // submit. The passwords "abc" and "abd" disable it. Two empty password fields also disable
        // it, because the equality check alone would let them through.
        if (EmailValidator.isValidEmail(emailEdit.getText().toString())
                && AccountUtils.isValidCaptcha(captchaEdit.getText().toString())
                && !TextUtils.isEmpty(passwordEdit.getText())
                && TextUtils.equals(passwordEdit.getText().toString(), repasswordEdit.getText().toString())) {
            setAcceptEnabled(true);
        } else {
            setAcceptEnabled(false);
        }
        // Every change recomputes all three clear icons, not only the icon for the field that
        // changed.
        mailClearButton.setVisibility(TextUtils.isEmpty(emailEdit.getText()) ? View.INVISIBLE : View.VISIBLE);
        passwordClearButton.setVisibility(TextUtils.isEmpty(passwordEdit.getText()) ? View.INVISIBLE : View.VISIBLE);
        repasswordClearButton.setVisibility(TextUtils.isEmpty(repasswordEdit.getText()) ? View.INVISIBLE : View.VISIBLE);
        // Only email edits touch the captcha button, so typing elsewhere cannot enable it during a
        // countdown. An email edit can enable it, but the next tick disables it again within a
        // second.
        if (isEmailChanged) {
            setCaptchaEnabled(EmailValidator.isValidEmail(emailEdit.getText().toString()));
        }
    }

    /**
     * onTextChanged runs after the text has changed, so refreshFormState reads the new value.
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
     * Shared by the captcha field and both password fields. It passes false, so these edits leave
     * the captcha button alone.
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
     * Handles one countdown step per message: while countDown is positive, it disables the button,
     * shows the remaining seconds, decrements and posts the next tick one second later. Example:
     * the first tick shows (60) and leaves 59. The tick that finds 0 arrives about 60 seconds
     * after the first; it re-enables the button, restores the label and resets the counter.
     */
    private void tickCountdown() {
        if (countDown > 0) {
            setCaptchaEnabled(false);
            acquireCaptchaButton.setText(String.format(getResources().getString(R.string.retry_verify_code), "(" + countDown + ")"));
            countDown--;
            countdownHandler.sendEmptyMessageDelayed(1, 1000L);
        } else {
            // Drops any tick messages still queued before the button is handed back to the user.
            countdownHandler.removeMessages(1);
            setCaptchaEnabled(true);
            acquireCaptchaButton.setText(R.string.acquire_verify_code);
            countDown = 60;
        }
    }


    /**
     * finish() only schedules teardown, so startActivity still works afterwards. The email goes
     * along under extra_email only when it is non-empty.
     */
    private void navigateToLogin() {
        finish();
        final Intent intent = new Intent(OverseaResetPasswordActivity.this, OverseaLoginActivity.class);
        final String email = emailEdit.getText().toString();
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("extra_email", email);
        }
        startActivity(intent);
    }

    /**
     * Checks the email again instead of trusting the button state, and returns without feedback
     * when it is invalid. The button is disabled before the call so a second tap cannot send a
     * duplicate. Success leaves it disabled for the countdown, and both failure paths enable it
     * again.
     */
    private void requestCaptcha() {
        if (!EmailValidator.isValidEmail(emailEdit.getText().toString())) {
            return;
        }
        setCaptchaEnabled(false);
        GetCaptchaByMailRequestBean bean = new GetCaptchaByMailRequestBean();
        bean.setEmail(emailEdit.getText().toString());
        // The signup screen sends the same bean with the usage value register.
        bean.setUsage("reset_pwd");
        showLoading();
        AccountApi.request(this, bean, new NetworkCallbacks.ResponseCallback<MailResponseBean>() {
            @Override
            public void onResponse(MailResponseBean response, boolean needCallback) {

                // hideLoading runs before the needCallback check, so the dialog closes even when
                // the rest of the result is ignored.
                hideLoading();

                // When needCallback is false, nothing else changes and the captcha button stays
                // disabled.
                if (!needCallback) {
                    return;
                }
                if (response.isSuccess()) {
                    // Queues the first tick at once. Each tick then schedules the next one.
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
                hideLoading();
                if (!needCallback) {
                    return;
                }
                setCaptchaEnabled(true);
                tipsText.setTextColor(getResources().getColor(R.color.error_msg));
                // Shows the VolleyError's message text as it is, in the error color.
                tipsText.setText(error.getMessage());
            }
        });
    }

    /**
     * Shows the dialog only when it is not already visible, so back-to-back successes do not stack
     * it.
     */
    private void showMailDialog() {
        if (mailSentDialog == null) {
            mailSentDialog = new MailSentDialog(OverseaResetPasswordActivity.this);
        }

        if (!mailSentDialog.isShowing()) {
            mailSentDialog.show();
        }
    }

    /**
     * Disables submit first so repeated taps cannot send while a request is pending. The two early
     * returns leave it disabled until the next text change reruns refreshFormState. The captcha is
     * not checked here: submit could only be enabled after AccountUtils accepted it.
     */
    private void submitReset() {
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
        ResetPasswordByMailRequestBean bean = new ResetPasswordByMailRequestBean();
        bean.setEmail(email);
        bean.setCaptcha(captcha);
        // The bean carries PasswordEncoder's output, not the typed text.
        bean.setPassword(PasswordEncoder.encode(passwordEdit.getText().toString()));



        showLoading();
        AccountApi.request(this, bean, new NetworkCallbacks.ResponseCallback<ResponseBean>() {
            @Override
            public void onResponse(ResponseBean response, boolean needCallback) {
                hideLoading();

                if (!needCallback) {
                    return;
                }
                // Submit is enabled again before branching, so a rejected reset can be retried
                // without editing any field.
                setAcceptEnabled(true);
                if (response.isSuccess()) {
                    finish();
                    // On success, the login screen opens with the email filled in.
                    navigateToLogin();
                } else {
                    tipsText.setTextColor(getResources().getColor(R.color.error_msg));
                    tipsText.setText(response.getErrorMsg());
                }

            }

            @Override
            public void onError(VolleyError error, boolean needCallback) {
                hideLoading();

                if (!needCallback) {
                    return;
                }
                setAcceptEnabled(true);
                // Network failures show the VolleyError message in the error color, as the captcha
                // request does.
                tipsText.setTextColor(getResources().getColor(R.color.error_msg));
                tipsText.setText(error.getMessage());
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Removes queued ticks so the countdown stops posting once the screen is destroyed.
        super.onDestroy();
        countdownHandler.removeMessages(1);
    }

    /**
     * Declared static so it holds no implicit reference to the activity. If a tick finds the weak
     * reference cleared, it returns without posting again, which also ends the countdown chain.
     */
    private static class ResetCountdownHandler extends Handler {
        WeakReference<OverseaResetPasswordActivity> activityRef;

        public ResetCountdownHandler(OverseaResetPasswordActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final OverseaResetPasswordActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Only code 1 is handled, and every message this class posts uses it.
            if (msg.what == 1) {
                activity.tickCountdown();
            }
        }
    }


    /**
     * Creates one LoadingDialog with an empty message on first use, then reuses it for both kinds
     * of request.
     */
    void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setMessage("");
        }
        loadingDialog.show();
    }

    /**
     * Relies on showLoading having created the dialog. Both callers are network callbacks, and
     * showLoading always runs before their requests are sent.
     */
    void hideLoading() {
        loadingDialog.dismiss();
    }

}
