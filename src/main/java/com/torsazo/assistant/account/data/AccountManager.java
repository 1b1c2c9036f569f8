/*
 * A process-wide singleton that sends account events to two listener lists and makes the two
 * account-server calls, refresh and logout, through AccountApi. Each call returns a Subscription
 * whose unsubscribe cancels the Volley request. A response is written into AccountStore first, and
 * then listeners are told. Event listeners hear OnForceLogout, OnLogout or onAccountRefresh, and
 * account listeners then receive getAccount(). Session ids and the current account are read
 * through the info package's AccountInfo.
 */
package com.torsazo.assistant.account.data;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.account.network.AccountApi;
import com.torsazo.appstore.account.network.NetworkCallbacks;
import com.torsazo.appstore.account.network.api.GetAccountInfoRequestBean;
import com.torsazo.appstore.account.network.api.LoginResponseBean;
import com.torsazo.appstore.account.network.api.LogoutRequestBean;
import com.torsazo.appstore.account.network.api.ResponseBean;
import com.torsazo.appstore.account.util.AccountStore;
import com.torsazo.assistant.account.data.info.AccountInfo;
import com.torsazo.assistant.account.data.model.Account;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Subscription;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Tells listeners about logins and logouts, and asks the account server to refresh the account or
 * to end the session. The session itself lives in AccountStore.
 */
public class AccountManager {

    /**
     * OnLogin is only sent by outside callers of notifyChanged; the calls in this class send only
     * OnLogout and OnForceLogout.
     */
    public enum AccountChangeEvent {
        OnLogin, OnLogout, OnForceLogout
    }

    public static class AccountChangeData {
    }

    public interface AccountChangeListener {
        void onAccountChanged(AccountChangeEvent event, AccountChangeData data);

        void onAccountRefresh();
    }

    /**
     * Built eagerly when the class loads, so getInstance never returns null.
     */
    private static final AccountManager instance = new AccountManager();

    /**
     * Copy-on-write lists let a listener add or remove listeners while a notification is going
     * through the list, without a ConcurrentModificationException.
     */
    private final List<AccountChangeListener> changeListeners = new CopyOnWriteArrayList<>();
    private final List<com.torsazo.assistant.account.data.AccountChangeListener> listeners =
            new CopyOnWriteArrayList<>();

    public static AccountManager getInstance() {
        return instance;
    }

    public void addAccountChangeListener(AccountChangeListener listener) {
        changeListeners.add(listener);
    }

    public void addListener(com.torsazo.assistant.account.data.AccountChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(com.torsazo.assistant.account.data.AccountChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Delegates to the info package's AccountInfo on every call; nothing is cached here.
     */
    public Account getAccount() {
        return AccountInfo.getAccount();
    }

    public void notifyChanged(AccountChangeEvent event) {
        for (AccountChangeListener listener : changeListeners) {
            // Every listener gets its own empty data object.
            listener.onAccountChanged(event, new AccountChangeData());
        }
        // All event listeners run before any account listener is called.
        notifyAccount();
    }

    private void notifyAccount() {
        for (com.torsazo.assistant.account.data.AccountChangeListener listener : listeners) {
            listener.onAccountChanged(getAccount());
        }
    }

    /**
     * Reloads the account of the current session; null when there is none. A session the server
     * calls expired ends with OnForceLogout. An answer for a session that has ended meanwhile
     * changes nothing.
     */
    public static Subscription refreshAccount(Context context) {
        // The session is captured now so that the answer can be matched against it later.
        final String sessionId = AccountInfo.getSessionId();
        if (TextUtils.isEmpty(sessionId)) {
            return null;
        }
        final AccountStore store = AccountStore.getInstance(context);
        GetAccountInfoRequestBean bean = new GetAccountInfoRequestBean();
        bean.setSessionId(sessionId);
        return cancelling(AccountApi.request(context, bean, new NetworkCallbacks.ResponseCallback<LoginResponseBean>() {
            @Override
            public void onResponse(LoginResponseBean data, boolean isMainThread) {
                // Stale answers are dropped: if the session ended or changed during the request,
                // the ids differ and nothing is written.
                if (!sessionId.equals(AccountInfo.getSessionId())) {
                    return;
                }
                if (data.isSuccess()) {
                    // A successful refresh sends onAccountRefresh rather than an event, so
                    // listeners do not see a login.
                    store.write(AccountInfo.parseFrom(data.getResult()));
                    for (AccountChangeListener listener : instance.changeListeners) {
                        listener.onAccountRefresh();
                    }
                    instance.notifyAccount();
                } else if (data.isExpired()) {
                    // An empty AccountInfo replaces the expired session before OnForceLogout goes
                    // out; any other failed answer leaves everything as it was.
                    store.write(new AccountInfo());
                    instance.notifyChanged(AccountChangeEvent.OnForceLogout);
                }
            }

            @Override
            public void onError(VolleyError error, boolean isMainThread) {
            }
        }));
    }

    /**
     * Asks the server to end the session. On success the session is cleared, OnLogout is sent, the
     * logout broadcast goes out and the callback hears onSuccess; otherwise onFailure.
     */
    public static Subscription logout(final LogoutCallback callback) {
        final Context context = TorsazoStoreApp.getInstance();
        LogoutRequestBean bean = new LogoutRequestBean();
        // The session is read when logout is called, not when the answer arrives.
        bean.setSessionId(AccountInfo.getSessionId());
        return cancelling(AccountApi.request(context, bean, new NetworkCallbacks.ResponseCallback<ResponseBean>() {
            @Override
            public void onResponse(ResponseBean data, boolean isMainThread) {
                if (data.isSuccess()) {
                    AccountStore.getInstance(context).write(new AccountInfo());
                    instance.notifyChanged(AccountChangeEvent.OnLogout);
                    // setPackage limits the logout broadcast to this app's own receivers.
                    context.sendBroadcast(new Intent("android.intent.third.logout").setPackage(context.getPackageName()));
                    // The callback runs last, after the store write, the listeners and the
                    // broadcast.
                    callback.onSuccess();
                } else {
                    callback.onFailure(data.getErrorMsg());
                }
            }

            @Override
            public void onError(VolleyError error, boolean isMainThread) {
                // A network error reaches onFailure as the error's string form.
                callback.onFailure(error.toString());
            }
        }));
    }

    private static Subscription cancelling(final Request<?> request) {
        // The action runs when the subscription is unsubscribed and cancels the Volley request.
        return Subscriptions.create(new Action0() {
            @Override
            public void call() {
                request.cancel();
            }
        });
    }
}
