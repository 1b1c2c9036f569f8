/*
 * Runs the last step of phone signup. The phone and captcha come from the launching intent, and
 * the user enters a password twice. The password is checked, then sent encoded with the phone and
 * captcha as a registration request. A successful registration is followed by a login with the
 * same phone and password, which is kept in a field between the two requests. Every login outcome
 * ends by opening the profile entry screen, but account info is stored only on a successful login.
 */
package com.torsazo.appstore.activity;

import android.content.Intent;
import android.os.Bundle;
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
import com.torsazo.appstore.account.network.api.RegisterRequestBean;
import com.torsazo.appstore.account.network.api.ResponseBean;
import com.torsazo.appstore.account.util.AccountStore;
import com.torsazo.appstore.account.util.AccountUtils;
import com.torsazo.appstore.account.util.PasswordEncoder;
import com.torsazo.appstore.activity.base.BaseActivity;
import com.torsazo.appstore.util.AppConfig;
import com.torsazo.assistant.account.data.info.AccountInfo;

public class SignupCaptchaActivity extends BaseActivity implements View.OnClickListener {
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private TextView resetButton;
    private TextView tipsView;
    private ImageButton passwordClearButton;
    private ImageButton confirmPasswordClearButton;

    /**
     * Read from the intent extras and may be null when the extras are absent; both network
     * requests send them unchanged.
     */
    private String phone;
    private String captcha;
    /**
     * Holds the plaintext password from submitRegistration so that login can encode it again, so
     * login is only valid after a submission has set it.
     */
    private String password;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        initViews();
        readIntentExtras();
    }

    private void initViews() {
        if (actionBar != null) {
            actionBar.setTitle(R.string.signup);
        }
        passwordInput = (EditText) findViewById(R.id.password);
        confirmPasswordInput = (EditText) findViewById(R.id.confirm_password);
        resetButton = (TextView) findViewById(R.id.reset);
        tipsView = (TextView) findViewById(R.id.tips);
        passwordClearButton = (ImageButton) findViewById(R.id.password_clear);
        confirmPasswordClearButton = (ImageButton) findViewById(R.id.confirm_password_clear);

        resetButton.setOnClickListener(this);
        // Starts disabled because both fields are empty; updateButtonStates enables it once each
        // field has text.
        resetButton.setEnabled(false);
        passwordClearButton.setOnClickListener(this);
        confirmPasswordClearButton.setOnClickListener(this);

        passwordInput.addTextChangedListener(textWatcher);
        confirmPasswordInput.addTextChangedListener(textWatcher);
    }

    private void readIntentExtras() {
        final Intent intent = getIntent();
        if (intent != null) {
            phone = intent.getStringExtra("extra_phone");
            captcha = intent.getStringExtra("extra_captcha");
        }
    }

    /**
     * One watcher is shared by both password fields, so any edit in either re-evaluates the clear
     * buttons and the submit button together.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence cs, int start, int before,
                int count) {
            updateButtonStates();
        }

        @Override
        public void beforeTextChanged(CharSequence cs, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };


    private void updateButtonStates() {
        // Any edit clears the previous error message, so a stale validation or server error does
        // not stay shown while the user types.
        tipsView.setText("");

        if (!TextUtils.isEmpty(passwordInput.getText())) {
            passwordClearButton.setVisibility(View.VISIBLE);
        } else {
            passwordClearButton.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(confirmPasswordInput.getText())) {
            confirmPasswordClearButton.setVisibility(View.VISIBLE);
        } else {
            confirmPasswordClearButton.setVisibility(View.GONE);
        }

        // Only checks that both fields are non-empty; whether they match and whether the password
        // is acceptable is left to submitRegistration.
        if (!TextUtils.isEmpty(passwordInput.getText())
                && !TextUtils.isEmpty(confirmPasswordInput.getText())) {
            resetButton.setEnabled(true);
        } else {
            resetButton.setEnabled(false);
        }
    }

    private void submitRegistration() {
        // AccountUtils.checkPassword returns null for an acceptable password and otherwise a
        // message to show; only the first field is checked, since the second must equal it.
        String errorMsg = AccountUtils.checkPassword(this, passwordInput
                .getText().toString());
        if (errorMsg != null) {
            tipsView.setText(errorMsg);
            return;
        }

        final String password = passwordInput.getText().toString();
        final String confirmPassword = confirmPasswordInput.getText()
                .toString();
        // The rule check runs before the match check, so for example a too-weak password typed
        // identically twice shows the rule error, not the mismatch error.
        if (!password.equals(confirmPassword)) {
            tipsView.setText(R.string.tips_password_inconsistency);
            return;
        }

        // Disabled while the request is in flight to block a second submission; the error paths of
        // the registration callback enable it again.
        resetButton.setEnabled(false);

        this.password = password;
        final RegisterRequestBean requestBean = new RegisterRequestBean();
        requestBean.setPhone(phone);
        // The server receives the encoded form, and login encodes the stored plaintext the same
        // way so the credentials match.
        requestBean.setPassword(PasswordEncoder.encode(password));
        requestBean.setCaptcha(captcha);

        AccountApi.request(this, requestBean,
                new NetworkCallbacks.ResponseCallback<ResponseBean>() {
                    @Override
                    public void onResponse(final ResponseBean responseBean,
                            final boolean isMainThread) {
                        // Callbacks act on the UI only when isMainThread is true.
                        if (isMainThread) {
                            if (responseBean.isSuccess()) {
                                // Registered: sign in with the new credentials
                                login();
                            } else {
                                // Re-enabled so the user can correct the input and submit again
                                // after a server-side refusal.
                                resetButton.setEnabled(true);
                                tipsView.setText(responseBean.getErrorMsg());
                            }
                        }
                    }

                    @Override
                    public void onError(final VolleyError volleyError,
                            final boolean isMainThread) {
                        if (isMainThread) {
                            resetButton.setEnabled(true);
                            tipsView.setText(volleyError.getMessage());
                        }
                    }
                });
    }

    private void openProfileEntry() {
        final Intent intent = new Intent(this, ProfileEntryActivity.class);
        startActivity(intent);
    }

    private void login() {
        final LoginRequestBean loginRequestBean = new LoginRequestBean();
        loginRequestBean.setPhone(phone);
        loginRequestBean.setPassword(PasswordEncoder.encode(password));
        // The device id from AppConfig is sent only with the login, not with the registration.
        loginRequestBean.setDeviceId(AppConfig.deviceId);
        AccountApi.request(this, loginRequestBean,
                new NetworkCallbacks.ResponseCallback<LoginResponseBean>() {

                    @Override
                    public void onResponse(final LoginResponseBean responseBean,
                            final boolean isMainThread) {
                        if (isMainThread) {
                            // Re-enabled on both outcomes, although each branch goes on to open
                            // the profile entry screen.
                            resetButton.setEnabled(true);
                            if (responseBean.isSuccess()) {
                                // The login result is parsed into AccountInfo and persisted before
                                // leaving, so the profile screen can find the signed-in account.
                                AccountStore.getInstance(getApplicationContext())
                                        .saveAccountInfo(
                                                AccountInfo.parseFrom(responseBean
                                                        .getResult()));
                                // Finishing before starting the profile screen removes this
                                // screen, so Back does not return to the password form.
                                finish();
                                openProfileEntry();
                            } else {
                                // A refused login still opens the profile screen, but without
                                // storing an account and without finishing, so this screen stays
                                // underneath it.
                                openProfileEntry();
                            }
                        }
                    }

                    @Override
                    public void onError(final VolleyError volleyError,
                            final boolean isMainThread) {
                        // Unlike onResponse, this runs regardless of isMainThread.
                        openProfileEntry();
                    }
                });
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.password_clear:
                passwordInput.setText("");
                passwordClearButton.setVisibility(View.GONE);
                break;
            case R.id.confirm_password_clear:
                confirmPasswordInput.setText("");
                confirmPasswordClearButton.setVisibility(View.GONE);
                break;
            // The button with the reset id acts as the submit button for registration.
            case R.id.reset:
                submitRegistration();
                break;
        }
    }
}
