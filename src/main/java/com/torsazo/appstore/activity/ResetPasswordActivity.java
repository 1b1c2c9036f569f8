/*
 * Second step of the phone reset flow. It receives the phone through "extra_phone" and takes a new
 * password twice. The reset button is enabled only while both fields have text; the password rule
 * and the match between the two are checked only on click. resetPassword sends a
 * ResetPasswordRequestBean with the phone and the encoded password. On success the screen finishes
 * and returns to LoginActivity, carrying the phone back. Failures show a message and re-enable the
 * button, and unlike login there is no timeout.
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
import com.torsazo.appstore.account.network.api.ResetPasswordRequestBean;
import com.torsazo.appstore.account.network.api.ResponseBean;
import com.torsazo.appstore.account.util.AccountUtils;
import com.torsazo.appstore.account.util.PasswordEncoder;
import com.torsazo.appstore.activity.base.BaseActivity;
import com.torsazo.appstore.util.ViewHelper;

/**
 * Reset password page.
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private TextView resetButton;
    private TextView tipsView;
    private ImageButton passwordClearButton;
    private ImageButton confirmPasswordClearButton;
    /**
     * The phone comes only from the intent; it stays null when the extra is absent.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        initViews();
        readIntent();
    }

    private void initViews() {
        if (actionBar != null) {
            actionBar.setTitle(R.string.reset_password);
        }
        passwordInput = findViewById(R.id.password);
        confirmPasswordInput = findViewById(R.id.confirm_password);
        resetButton = findViewById(R.id.reset);
        tipsView = findViewById(R.id.tips);
        passwordClearButton = findViewById(R.id.password_clear);
        confirmPasswordClearButton = findViewById(R.id.confirm_password_clear);

        resetButton.setOnClickListener(this);
        // The button stays disabled until both password fields hold text.
        ViewHelper.setButtonEnabled(this, resetButton, false);
        passwordClearButton.setOnClickListener(this);
        confirmPasswordClearButton.setOnClickListener(this);

        passwordInput.addTextChangedListener(textWatcher);
        confirmPasswordInput.addTextChangedListener(textWatcher);
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves phone null. That null goes onto the request bean and back to
            // LoginActivity, whose handleIntent ignores an empty phone.
            phone = intent.getStringExtra("extra_phone");
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateButtonState();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void updateButtonState() {
        // Every edit clears the tip, so old validation or server messages disappear as soon as the
        // user types.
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
        // Only non-emptiness is checked here; the password rule and the match are checked in
        // resetPassword.
        if (!TextUtils.isEmpty(passwordInput.getText()) && !TextUtils.isEmpty(confirmPasswordInput.getText())) {
            ViewHelper.setButtonEnabled(this, resetButton, true);
        } else {
            ViewHelper.setButtonEnabled(this, resetButton, false);
        }
    }

    private void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("extra_phone", phone);
        // The phone extra reaches LoginActivity either way: onCreate reads it through
        // loadSavedData, and onNewIntent reads it through handleIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void resetPassword() {
        // check password
        String error = AccountUtils.checkPassword(this, passwordInput.getText().toString());
        if (error != null) {
            tipsView.setText(error);
            return;
        }

        // check password && confirm password consistency
        if (!passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
            tipsView.setText(R.string.tips_password_inconsistency);
            return;
        }
        // With no timeout, the button stays disabled until a callback with shouldHandle set to
        // true arrives.
        ViewHelper.setButtonEnabled(this, resetButton, false);

        ResetPasswordRequestBean bean = new ResetPasswordRequestBean();
        bean.setPhone(phone);
        // The bean gets only the phone and the encoded password; no captcha is set on it here.
        bean.setPassword(PasswordEncoder.encode(passwordInput.getText().toString()));

        AccountApi.request(this, bean, new NetworkCallbacks.ResponseCallback<ResponseBean>() {
            @Override
            public void onResponse(ResponseBean response, boolean shouldHandle) {
                // If shouldHandle is false, nothing is done and the reset button remains disabled.
                if (shouldHandle) {
                    ViewHelper.setButtonEnabled(ResetPasswordActivity.this, resetButton, true);
                    if (response.isSuccess()) {
                        // finish only schedules the close, so goToLogin still runs after it.
                        finish();
                        goToLogin();
                    } else {
                        tipsView.setText(response.getErrorMsg());
                    }
                }
            }

            @Override
            public void onError(VolleyError error, boolean shouldHandle) {
                if (shouldHandle) {
                    ViewHelper.setButtonEnabled(ResetPasswordActivity.this, resetButton, true);
                    // The Volley error text is shown directly; a null message leaves the tips view
                    // empty.
                    tipsView.setText(error.getMessage());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.password_clear:
                // Clearing the text fires the watcher, which also disables the reset button.
                passwordInput.setText("");
                passwordClearButton.setVisibility(View.GONE);
                break;
            case R.id.confirm_password_clear:
                confirmPasswordInput.setText("");
                confirmPasswordClearButton.setVisibility(View.GONE);
                break;
            case R.id.reset:
                resetPassword();
                break;
            default:
                break;
        }
    }
}
