/*
 * Phone-and-password login screen. After the views are built, the phone field is prefilled from
 * the account store, then from an "extra_phone" intent extra, and as a last resort from
 * AccountUtils' saved phone. One shared TextWatcher enables the login button only while both
 * fields have text and shows or hides the clear buttons. login checks the phone, posts a 10-second
 * timeout, and sends a LoginRequestBean with the encoded password and device id through
 * AccountApi. Each handled callback cancels the timeout; on success the account is stored and the
 * profile screen opens. Other buttons open the reset-password flow, carrying the phone, or
 * sign-up.
 */
package com.torsazo.appstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torsazo.appstore.R;
import com.torsazo.appstore.account.network.AccountApi;
import com.torsazo.appstore.account.network.NetworkCallbacks;
import com.torsazo.appstore.account.network.api.LoginRequestBean;
import com.torsazo.appstore.account.network.api.LoginResponseBean;
import com.torsazo.appstore.account.util.AccountStore;
import com.torsazo.appstore.account.util.AccountUtils;
import com.torsazo.appstore.account.util.PasswordEncoder;
import com.torsazo.appstore.activity.base.BaseActivity;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.ui.view.RippleDrawableCompBat;
import com.torsazo.appstore.util.AppConfig;
import com.torsazo.appstore.util.ViewHelper;
import com.torsazo.assistant.account.data.info.AccountInfo;

/**
 * Login page.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneInput;
    private EditText passwordInput;
    private TextView loginButton;
    private TextView tipsView;
    private ImageButton phoneClearButton;
    private ImageButton passwordClearButton;
    /**
     * Created with the activity on the main thread. Its only job is the login timeout, so
     * removeCallbacksAndMessages(null) cancels exactly that.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initViews();
        // Must run after initViews, because it writes into the views found there.
        loadSavedData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent. handleIntent then applies
        // its phone, for example when ResetPasswordActivity returns here with an "extra_phone".
        setIntent(intent);
        handleIntent(intent);
    }

    private void initViews() {
        if (actionBar != null) {
            actionBar.setTitle(R.string.login);
        }
        phoneInput = findViewById(R.id.phone_number);
        passwordInput = findViewById(R.id.password);
        loginButton = findViewById(R.id.login);
        RippleDrawableCompBat.createCenterRipple(loginButton, getResources().getColor(R.color.ripple_drawable_front),
                getResources().getColor(R.color.ripple_drawable_bg), 0);
        tipsView = findViewById(R.id.tips);
        phoneClearButton = findViewById(R.id.phone_clear);
        passwordClearButton = findViewById(R.id.password_clear);

        // The button starts disabled; the watcher enables it once both fields hold text.
        ViewHelper.setButtonEnabled(this, loginButton, false);
        loginButton.setOnClickListener(this);
        phoneClearButton.setOnClickListener(this);
        passwordClearButton.setOnClickListener(this);
        findViewById(R.id.reset_password).setOnClickListener(this);
        findViewById(R.id.sign_up).setOnClickListener(this);

        // Both fields share one watcher, so any edit to either one re-runs updateButtonState.
        phoneInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);

        phoneClearButton.setVisibility(View.GONE);
        passwordClearButton.setVisibility(View.GONE);
    }

    private void loadSavedData() {
        // The stored phone is written first; handleIntent then overrides it if the intent carries
        // a non-empty "extra_phone", and it always empties the password.
        phoneInput.setText(AccountStore.getInstance(this).getPhone());
        handleIntent(getIntent());

        phoneInput.setSelection(phoneInput.getText().length());
        // With the password emptied, the button stays off until the user types one.
        ViewHelper.setButtonEnabled(this, loginButton, false);

        // AccountUtils.getSavedPhone is only tried when neither the store nor the intent supplied
        // a phone.
        if (!TextUtils.isEmpty(phoneInput.getText())) {
            phoneClearButton.setVisibility(View.VISIBLE);
        } else {
            String phone = AccountUtils.getSavedPhone(this);
            if (!TextUtils.isEmpty(phone)) {
                phoneInput.setText(phone);
                phoneInput.setSelection(phone.length());
                phoneClearButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            String phone = intent.getStringExtra("extra_phone");
            // A missing or empty extra leaves the current phone text alone, but the password is
            // still cleared whenever an intent is present.
            if (!TextUtils.isEmpty(phone)) {
                phoneInput.setText(phone);
            }
            passwordInput.setText("");
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This also fires for setText calls made in code, so prefilled values update the
            // button and the clear icons too.
            updateButtonState();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void updateButtonState() {
        // Any edit wipes the tip line, including the "logging in" tip and the error from the last
        // attempt.
        tipsView.setText("");
        if (!TextUtils.isEmpty(phoneInput.getText()) && !TextUtils.isEmpty(passwordInput.getText())) {
            ViewHelper.setButtonEnabled(this, loginButton, true);
        } else {
            ViewHelper.setButtonEnabled(this, loginButton, false);
        }

        if (!TextUtils.isEmpty(phoneInput.getText())) {
            phoneClearButton.setVisibility(View.VISIBLE);
        } else {
            phoneClearButton.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(passwordInput.getText())) {
            passwordClearButton.setVisibility(View.VISIBLE);
        } else {
            passwordClearButton.setVisibility(View.GONE);
        }
    }

    private void goToProfile() {
        Intent intent = new Intent(this, ProfileEntryActivity.class);
        startActivity(intent);
    }

    private void login() {
        // check phone number
        if (!AccountUtils.isValidPhone(phoneInput.getText().toString())) {
            tipsView.setTextColor(getResources().getColor(R.color.text_black));
            tipsView.setText(R.string.tips_invalid_phone_number);
            return;
        }

        tipsView.setTextColor(getResources().getColor(R.color.text_black));
        tipsView.setText(R.string.tips_login);
        ViewHelper.setButtonEnabled(this, loginButton, false);
        // The timeout is posted before the request, so every handled callback can cancel it. 10 *
        // 1000 ms is 10 seconds. If it fires first, a response that arrives later is still
        // processed normally.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Shown when no answer has cleared this timeout within 10 seconds
                tipsView.setTextColor(getResources().getColor(R.color.error_msg));
                tipsView.setText(getResources().getString(R.string.network_error));
                ViewHelper.setButtonEnabled(LoginActivity.this, loginButton, true);
            }
        }, 10 * 1000);

        final LoginRequestBean bean = new LoginRequestBean();
        bean.setPhone(phoneInput.getText().toString());
        // Only the encoded form of the password is placed on the bean.
        bean.setPassword(PasswordEncoder.encode(passwordInput.getText().toString()));
        bean.setDeviceId(AppConfig.deviceId);

        AccountApi.request(this, bean, new NetworkCallbacks.ResponseCallback<LoginResponseBean>() {
            @Override
            public void onResponse(LoginResponseBean response, boolean shouldHandle) {
                // When shouldHandle is false, the reply is ignored and the timeout is left
                // pending. After 10 seconds it then shows the network error and re-enables the
                // button.
                if (shouldHandle) {
                    ViewHelper.setButtonEnabled(LoginActivity.this, loginButton, true);
                    if (response.isSuccess()) {
                        handler.removeCallbacksAndMessages(null);
                        // The account is saved before the profile screen is started.
                        AccountStore.getInstance(getApplicationContext()).saveAccountInfo(
                                AccountInfo.parseFrom(response.getResult()));
                        // finish only schedules the close, so goToProfile and the lines after it
                        // still run.
                        finish();
                        goToProfile();
                        tipsView.setText("");

                        UsageTracker.logEvent(getApplicationContext(), "login_success");
                    } else {
                        // A server-side failure cancels the timeout and shows the server's own
                        // message in the error colour.
                        handler.removeCallbacksAndMessages(null);
                        tipsView.setTextColor(getResources().getColor(R.color.error_msg));
                        tipsView.setText(response.getErrorMsg());
                        ViewHelper.setButtonEnabled(LoginActivity.this, loginButton, true);
                    }
                }
            }

            @Override
            public void onError(VolleyError error, boolean shouldHandle) {
                if (shouldHandle) {
                    // A transport error cancels the timeout and shows the same network-error text
                    // the timeout would show.
                    handler.removeCallbacksAndMessages(null);
                    ViewHelper.setButtonEnabled(LoginActivity.this, loginButton, true);
                    tipsView.setTextColor(getResources().getColor(R.color.error_msg));
                    tipsView.setText(getResources().getString(R.string.network_error));
                }
            }
        });
    }

    private void startResetPassword() {
        Intent intent = new Intent(this, ResetPwdCaptchaActivity.class);
        // The phone is passed as typed, without the isValidPhone check that login applies.
        if (!TextUtils.isEmpty(phoneInput.getText())) {
            intent.putExtra("extra_phone", phoneInput.getText().toString());
        }
        startActivity(intent);

    }

    private void startSignUp() {
        Intent intent = new Intent(this, SignupActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:
                UsageTracker.logEvent(getApplicationContext(), "login_click");
                login();
                break;
            case R.id.phone_clear:
                // Clearing the text fires the watcher, which also disables the login button.
                phoneInput.setText("");
                phoneClearButton.setVisibility(View.GONE);
                phoneInput.requestFocus();
                break;
            case R.id.password_clear:
                passwordInput.setText("");
                passwordClearButton.setVisibility(View.GONE);
                passwordInput.requestFocus();
                break;
            case R.id.reset_password:
                startResetPassword();
                break;
            case R.id.sign_up:
                startSignUp();
                break;
            default:
                break;
        }
    }
}
