/*
 * Entry screen that lets the user log in, sign up, or go straight into the store. Each time it
 * starts, it closes itself if the account store already holds a session id. Login and signup open
 * on top of this screen. Entering the store starts MainActivity with clear-top and new-task flags
 * and then finishes this screen.
 */
package com.torsazo.appstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.torsazo.appstore.R;
import com.torsazo.appstore.account.util.AccountStore;
import com.torsazo.appstore.activity.base.BaseActivity;

public class AccountHomeActivity extends BaseActivity implements View.OnClickListener {

    private AccountStore accountStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_home);
        accountStore = AccountStore.getInstance(getApplicationContext());
        findViewById(R.id.account_home_login_btn).setOnClickListener(this);
        findViewById(R.id.account_home_signup_btn).setOnClickListener(this);
        ((Button) findViewById(R.id.account_home_enter_store)).setOnClickListener(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // if already logged in
        if (!TextUtils.isEmpty(accountStore.getSessionId())) {
            // onStart also runs when the user comes back from the login or signup screen, so a
            // session id stored in the meantime closes this screen; isEmpty treats null and ""
            // alike.
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.account_home_login_btn:
                goToLogin();
                break;
            case R.id.account_home_signup_btn:
                goToSignup();
                break;
            case R.id.account_home_enter_store:
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Finishing here means Back from MainActivity does not land on this screen again.
                finish();
                break;
        }
    }

    private void goToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    private void goToSignup() {
        startActivity(new Intent(this, SignupActivity.class));
    }
}
