package com.torsazo.appstore.util;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.torsazo.appstore.TorsazoStoreApp;

public class ApiConfig {

    /**
     * Key in the app's default preferences naming one host ("host:port") that, when set, serves
     * every server URL in place of the code's own hosts.
     */
    public static final String SERVER_HOST = "server_host";

    /**
     * These fields are static but not final, so they can be reassigned at runtime, and readers see
     * the current value.
     */
    public static class Endpoints {
        public static String apiHost = "appstore.example";
        public static String payHost = "pay.example";
        public static String payScheme = "https";
        public static String suggestionUrl = "http://suggestion.appstore.example/suggestion?query=";
        public static String latestAppsUrl = "http://latest.example/api/latest.json?app=appstore&channel=homepage_tic";
        public static String accountUrl = "https://account.example/";
    }

    /**
     * The server_host setting, or null when it is not set.
     */
    public static String getServerHost(Context context) {
        String host = PreferenceManager.getDefaultSharedPreferences(context).getString(SERVER_HOST, null);
        return TextUtils.isEmpty(host) ? null : host;
    }

    /**
     * Called after the hosts are set from the edition: when server_host is set, every endpoint
     * points at that host over http; otherwise the hosts stay as they are.
     */
    public static void applyServerHost(Context context) {
        String host = getServerHost(context);
        if (host != null) {
            Endpoints.apiHost = host;
            Endpoints.payHost = host;
            Endpoints.payScheme = "http";
            Endpoints.suggestionUrl = "http://" + host + "/suggestion?query=";
            Endpoints.latestAppsUrl = "http://" + host + "/api/latest.json";
            Endpoints.accountUrl = "http://" + host + "/account/";
        }
    }

    /**
     * The url with its scheme and host replaced by http and server_host when that is set, else
     * the url unchanged.
     */
    public static String serverUrl(String url) {
        String host = getServerHost(TorsazoStoreApp.getInstance());
        if (host == null) {
            return url;
        }
        return Uri.parse(url).buildUpon().scheme("http").encodedAuthority(host).build().toString();
    }

}
