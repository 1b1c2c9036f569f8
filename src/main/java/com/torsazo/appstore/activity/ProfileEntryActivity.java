/*
 * Shows the signed-in user's avatar and either the nickname or the account ID, and lets the user
 * log out. The screen listens to AccountManager for account changes and asks it for a refresh on
 * creation. The returned Rx subscriptions are collected and cancelled in onDestroy, and the
 * listener is removed there too. onStart closes the screen when no session ID is stored. A logout
 * shows a loading dialog until the callback reports success, which also finishes the activity, or
 * failure, which shows the error in a toast.
 */
package com.torsazo.appstore.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.appstore.R;
import com.torsazo.appstore.activity.base.BaseActivity;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.ui.image.FifeImageView;
import com.torsazo.appstore.util.ViewHelper;
import com.torsazo.assistant.account.data.AccountChangeListener;
import com.torsazo.assistant.account.data.AccountManager;
import com.torsazo.assistant.account.data.LogoutCallback;
import com.torsazo.assistant.account.data.model.Account;
import com.torsazo.assistant.account.data.info.AccountInfo;
import com.squareup.picasso.Picasso;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class ProfileEntryActivity extends BaseActivity
        implements View.OnClickListener, AccountChangeListener {

    private FifeImageView avatarImage;
    private TextView accountIdText;
    private LoadingDialog loadingDialog;
    private CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_entry);
        initViews();
        // Registered here and removed in onDestroy; onAccountChanged redraws the profile with the
        // new account.
        AccountManager.getInstance().addListener(this);

        // refreshAccount may return null, so only a real subscription is kept for cancellation.
        Subscription action = AccountManager.refreshAccount(this);
        if (action != null) {
            subscriptions.add(action);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The profile is drawn from stored account data first, then the screen closes if there is
        // no session ID.
        showProfile(AccountInfo.getAccount());
        if (TextUtils.isEmpty(AccountInfo.getSessionId())) {
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Subscriptions are cancelled so refresh or logout results stop being delivered to this
        // activity; pending Picasso loads tagged with this activity are cancelled too.
        subscriptions.unsubscribe();
        AccountManager.getInstance().removeListener(this);
        super.onDestroy();
        Picasso.with(this).cancelTag(this);
    }

    private void initViews() {
        if (actionBar != null) {
            actionBar.setTitle(R.string.profile_page);
        }
        avatarImage = (FifeImageView) findViewById(R.id.avatar);
        accountIdText = (TextView) findViewById(R.id.account_id);
        // The default drawable stays visible when loadAvatar skips an empty URL.
        avatarImage.setDefaultDrawable(getResources().getDrawable(R.drawable.ic_head_big));
        avatarImage.setOnClickListener(this);

        Button logout = (Button) findViewById(R.id.logout);
        logout.setOnClickListener(this);
        ViewHelper.applyCenterRipple(this, logout);
    }

    private void showProfile(Account account) {
        loadAvatar(account.headUrl);
        showNickname(account);
    }

    private void showNickname(Account account) {
        final String fullNickName = AccountInfo.getNickName();
        // The check is on the account's nickName but the text shown is AccountInfo's stored
        // nickname; with no nickname the label falls back to, e.g., "ID: 1234".
        if (TextUtils.isEmpty(account.nickName)) {
            accountIdText.setText("ID: " + account.accountId);
        } else {
            accountIdText.setText(fullNickName);
        }
    }

    private void loadAvatar(String url) {
        if (TextUtils.isEmpty(url) == false) {
            avatarImage.setImage(url, true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logout:
                UsageTracker.logLogout(getApplicationContext());
                logout();
                break;
        }
    }

    private void logout() {
        showLoading();

        // The subscription is stored so onDestroy can cancel the logout if the screen closes
        // first.
        Subscription action = AccountManager.logout(new LogoutCallback() {
            @Override
            public void onSuccess() {
                hideLoading();
                finish();
            }

            @Override
            public void onFailure(String errorMessage) {
                Toast.makeText(ProfileEntryActivity.this, errorMessage, Toast.LENGTH_SHORT)
                     .show();
                hideLoading();
            }
        });
        subscriptions.add(action);
    }

    @Override
    public void onAccountChanged(Account account) {
        showProfile(account);
    }

    private void showLoading() {
        // Hiding first dismisses a dialog already on screen; the same LoadingDialog is then reused
        // with an empty message.
        hideLoading();
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.setMessage("");
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
