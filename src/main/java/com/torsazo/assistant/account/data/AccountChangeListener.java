/*
 * Receives the current Account from AccountManager after every change notification.
 */
package com.torsazo.assistant.account.data;

import com.torsazo.assistant.account.data.model.Account;

/**
 * Hears the account after each login, refresh or logout.
 */
public interface AccountChangeListener {
    void onAccountChanged(Account account);
}
