/*
 * Shows the drawer header: the account's display name and avatar, using children looked up in
 * onFinishInflate. configure must run after inflation; it paints a solid background and picks the
 * name text. It then passes the account's head URL to the avatar with this view as load listener.
 * Once the avatar has loaded and faded in, the background is removed. Avatar clicks are forwarded
 * with the configured account to mOnAvatarClickedListener.
 */
package com.torsazo.appstore.ui.drawer;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.ui.image.FifeImageView;
import com.torsazo.assistant.account.AccountHelper;
import com.torsazo.assistant.account.data.model.Account;

/**
 * 抽屉中最上面的横幅。
 */
public class PlayDrawerProfileInfoView extends FrameLayout implements View.OnClickListener, FifeImageView.ImageLoadListener {
    FifeImageView mProfileAvatarImage;
    private Account mProfileAccount;

    private TextView mDisplayName;
    private ImageView mToggleAccountListButton;

    /**
     * Set from outside; clicks are ignored while it is null.
     */
    OnAvatarClickedListener mOnAvatarClickedListener;

    /**
     * 头像点击回调。
     */
    public interface OnAvatarClickedListener {
        /**
         * 头像被点击之后回调。
         * @param account 对应的账号信息。
         */
        void onAvatarClicked(Account account);
    }

    public PlayDrawerProfileInfoView(Context context) {
        this(context, null);
    }

    public PlayDrawerProfileInfoView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public PlayDrawerProfileInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mProfileAvatarImage = (FifeImageView) findViewById(R.id.avatar);
        mDisplayName = (TextView) findViewById(R.id.display_name);
        mToggleAccountListButton = (ImageView) findViewById(R.id.toggle_account_list_button);
        mProfileAvatarImage.setOnClickListener(this);
    }

    /**
     * 更新界面。
     * @param currentAccount 当前选中的账号。
     */
    public final void configure(Account currentAccount) {
        mProfileAccount = currentAccount;
        setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.play_main_background)));

        // A name is shown only when there is an account and AccountHelper reports a non-empty user
        // name. The nickname takes precedence, with the user name as fallback; otherwise the login
        // prompt is shown.
        if (mProfileAccount != null && !TextUtils.isEmpty(AccountHelper.getUserName())) {
            String name = mProfileAccount.nickName;
            if (TextUtils.isEmpty(name)) {
                name = AccountHelper.getUserName();
            }

            mDisplayName.setText(name);
        } else {
            mDisplayName.setText(getResources().getString(R.string.account_profile_login_tip));
        }

        // Falls back to the login prompt so that the content description is never built from empty
        // text.
        CharSequence displayName = mDisplayName.getText();
        if (TextUtils.isEmpty(displayName)) {
            displayName = getResources().getString(R.string.account_profile_login_tip);
        }

        configureAvatar(mProfileAvatarImage, true, displayName, mProfileAccount);
    }

    private void configureAvatar(final FifeImageView avatar, boolean primary, CharSequence displayName, Account account) {
        String contentDescription;
        // configure always passes primary, so the description is the name itself; the other branch
        // formats the name into the switch-account string.
        if (primary) {
            contentDescription = displayName.toString();
        } else {
            contentDescription = getResources().getString(R.string.play_drawer_content_description_switch_account, displayName.toString());
        }

        avatar.setContentDescription(contentDescription);
        avatar.setLoadListener(this);

        avatar.setDefaultDrawable(getResources().getDrawable(R.drawable.avatar_drawer));
        // Without an account or head URL, no URL is passed, after the default avatar drawable has
        // been set.
        if (account == null || TextUtils.isEmpty(account.headUrl)) {
            avatar.setImage(null, true);
            return;
        }

        avatar.setTag(null);
        avatar.setImage(account.headUrl, true);
    }

    @Override
    public void onClick(View v) {
        if (mOnAvatarClickedListener == null) {
            return;
        }
        if (v == mProfileAvatarImage) {
            mOnAvatarClickedListener.onAvatarClicked(mProfileAccount);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws whenever the pressed or focused state changes, so state-dependent drawables
        // update.
        invalidate();
    }

    @Override
    public final void onLoaded(FifeImageView view) {
    }

    @Override
    public final void onLoadedAndFadedIn(FifeImageView view) {
        // Drops the background set in configure once the avatar is fully shown.
        setBackgroundDrawable(null);
    }

}
