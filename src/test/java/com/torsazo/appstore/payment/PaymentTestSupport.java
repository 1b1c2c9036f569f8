/*
 * Holds helpers shared by the paid-app tests. signIn saves an account to AccountStore, parsed from
 * a JSON object shaped like a login result, with session id "s-" plus the uid. shown collects the
 * shown views with a given id under a root, depth-first.
 */
package com.torsazo.appstore.payment;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.appstore.account.util.AccountStore;
import com.torsazo.assistant.account.data.info.AccountInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared steps of the paid-app tests: sign a user in, find shown views.
 */
public final class PaymentTestSupport {
    public static final String GOLF = "com.example.watch.golf";

    private PaymentTestSupport() {
    }

    public static void signIn(Application app, String uid, String wwid) {
        JSONObject result = new JSONObject();
        result.put("session_id", "s-" + uid);
        result.put("uid", uid);
        result.put("wwid", wwid);
        result.put("nick_name", "Tester " + uid);
        AccountStore.getInstance(app).saveAccountInfo(AccountInfo.parseFrom(result));
    }

    /** The shown views with this id under root. */
    public static List<View> shown(View root, int id) {
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View view, int id, List<View> found) {
        // The walk goes on into children of a non-matching or hidden view; a child of a hidden
        // view fails isShown too, so it is never added.
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }
}
