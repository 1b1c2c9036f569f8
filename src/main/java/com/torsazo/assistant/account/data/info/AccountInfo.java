/*
 * Turns the "result" object of a login answer into a session record, and reads the current
 * session's fields back through AccountStore.current(). parseFrom only builds a record; the static
 * getters never parse, they only read what the store already holds.
 */
package com.torsazo.assistant.account.data.info;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.appstore.account.util.AccountStore;
import com.torsazo.assistant.account.data.model.Account;

/**
 * One session: the id the server issued, the account, and the phone or e-mail it was opened with.
 * The static readers answer for the current session that AccountStore keeps; with none they give
 * null, and getAccount() an empty Account.
 */
public class AccountInfo {
    public String sessionId;
    public String phone;
    public String email;
    /**
     * Created with the record, so parseFrom can fill it without a null check, and a record parsed
     * from null still carries an empty Account.
     */
    public Account account = new Account();

    /**
     * Reads the "result" object of a login or account-info answer.
     */
    public static AccountInfo parseFrom(JSONObject result) {
        AccountInfo info = new AccountInfo();
        // A null result yields a record, not null, with every field null; with fastjson's
        // getString a missing key likewise leaves its field null.
        if (result != null) {
            info.sessionId = result.getString("session_id");
            info.phone = result.getString("phone");
            info.email = result.getString("email");
            // The JSON keys differ from the field names here: "uid" fills accountId, and
            // "nick_name" and "head_url" fill nickName and headUrl.
            info.account.accountId = result.getString("uid");
            info.account.wwid = result.getString("wwid");
            info.account.nickName = result.getString("nick_name");
            info.account.headUrl = result.getString("head_url");
        }
        return info;
    }

    public static String getSessionId() {
        return AccountStore.current().sessionId;
    }

    public static String getUserId() {
        return AccountStore.current().account.accountId;
    }

    public static String getWwid() {
        return AccountStore.current().account.wwid;
    }

    public static String getNickName() {
        return AccountStore.current().account.nickName;
    }

    public static Account getAccount() {
        return AccountStore.current().account;
    }
}
