/*
 * Keeps the signed-in session as one AccountInfo held in memory and mirrored as JSON in the
 * private "account" preferences. The singleton loads the saved JSON once, when it is first
 * created. write swaps the in-memory object and queues the preference update, and saveAccountInfo
 * adds the login event on top of that. The last non-empty phone and e-mail are kept under their
 * own keys. AccountUtils reads the phone key directly, which is why PREFS and KEY_LAST_PHONE are
 * package-visible.
 */
package com.torsazo.appstore.account.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torsazo.assistant.account.data.AccountManager;
import com.torsazo.assistant.account.data.info.AccountInfo;

/**
 * The one session store of the app. Login screens save into it, and every reader of the session
 * (AccountInfo's static readers, the drawer, comments, paid apps, the profile) reads it. The
 * session and the last phone and e-mail that logged in are kept in shared preferences.
 */
public class AccountStore {
    static final String PREFS = "account";
    static final String KEY_LAST_PHONE = "last_phone";
    private static final String KEY_LAST_EMAIL = "last_email";
    private static final String KEY_SESSION = "session";
    private static final String KEY_LOGIN_TYPE = "login_type";

    private static AccountStore instance;

    private final SharedPreferences prefs;
    /**
     * The field is volatile so readers on other threads see a replaced session without locking; it
     * is always swapped whole and never changed in place here.
     */
    private volatile AccountInfo info;

    private AccountStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY_SESSION, null);
        // With no saved JSON the session starts as an empty AccountInfo, so readers never get
        // null.
        info = saved == null ? new AccountInfo() : JSON.parseObject(saved, AccountInfo.class);
    }

    /**
     * The application calls this at start, so the saved session is loaded before anything reads it.
     */
    public static synchronized AccountStore getInstance(Context context) {
        if (instance == null) {
            // The application context is stored so the static instance holds no activity.
            instance = new AccountStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The current session; an empty one when nobody is signed in or the store is not loaded yet.
     */
    public static AccountInfo current() {
        // The field is read once into a local so the null check and the use see the same value;
        // before getInstance runs, each call returns a new empty AccountInfo.
        AccountStore store = instance;
        return store == null ? new AccountInfo() : store.info;
    }

    /**
     * Saves a new login and tells the listeners (AccountChangeEvent.OnLogin).
     */
    public void saveAccountInfo(AccountInfo accountInfo) {
        write(accountInfo);
        AccountManager.getInstance().notifyChanged(AccountManager.AccountChangeEvent.OnLogin);
    }

    /**
     * Replaces the session without an event; an empty AccountInfo ends it.
     */
    public void write(AccountInfo accountInfo) {
        info = accountInfo;
        SharedPreferences.Editor editor = prefs.edit().putString(KEY_SESSION, JSON.toJSONString(accountInfo));
        // An empty phone or e-mail does not overwrite the saved last one, so writing an empty
        // AccountInfo at logout keeps the last phone and e-mail.
        if (!TextUtils.isEmpty(accountInfo.phone)) {
            editor.putString(KEY_LAST_PHONE, accountInfo.phone);
        }
        if (!TextUtils.isEmpty(accountInfo.email)) {
            editor.putString(KEY_LAST_EMAIL, accountInfo.email);
        }
        // apply writes in the background; the in-memory field was already replaced above, so
        // readers see the new session at once.
        editor.apply();
    }

    public String getSessionId() {
        return info.sessionId;
    }

    /**
     * The phone of the current session, null when nobody is signed in.
     */
    public String getPhone() {
        return info.phone;
    }

    /**
     * The e-mail of the last login; it stays after logout.
     */
    public String getLastLoginEmail() {
        // This is read from preferences rather than the session, so it survives a logout.
        return prefs.getString(KEY_LAST_EMAIL, null);
    }

    public void setLoginType(int loginType) {
        // The value is only stored; nothing in this class reads it back.
        prefs.edit().putInt(KEY_LOGIN_TYPE, loginType).apply();
    }
}
