/*
 * Picks a display name from the current AccountStore entry, checking the session first, then the
 * phone, then the e-mail.
 */
package com.torsazo.assistant.account;

import android.text.TextUtils;

import com.torsazo.appstore.account.util.AccountStore;
import com.torsazo.assistant.account.data.info.AccountInfo;

/**
 * Names for the signed-in user when the account has no nickname.
 */
public class AccountHelper {

    /**
     * The phone or e-mail the session was opened with, else "ID: " and the account id; null when
     * nobody is signed in.
     */
    public static String getUserName() {
        AccountInfo info = AccountStore.current();
        if (TextUtils.isEmpty(info.sessionId)) {
            return null;
        }
        if (!TextUtils.isEmpty(info.phone)) {
            return info.phone;
        }
        // With no phone and an empty e-mail, the name is "ID: " followed by the account id.
        return TextUtils.isEmpty(info.email) ? "ID: " + info.account.accountId : info.email;
    }
}
