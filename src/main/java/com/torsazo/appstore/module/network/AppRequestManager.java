/*
 * Builds URLs for the app store's HTTP API, sends them through the application's shared Volley
 * queue, and turns the JSON replies into entity objects for the store's screens. init creates the
 * single instance, and at that point the constructor picks the API and suggestion hosts from the
 * stored ms version; getInstance returns null until then. Each public load method gathers path
 * segments and query parameters, usually starting from getCommonParams, builds the URL with
 * buildApiUrl or buildSecureUrl, and queues a request. Its listener checks the reply with
 * isSuccess and passes parsed results to one of the callback interfaces at the end of the class,
 * or to the error listener. The private parse helpers map server keys onto entity setters and call
 * one another for nested app lists, while payment calls report through PayCallback instead of an
 * error listener.
 */
package com.torsazo.appstore.module.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.appstore.AppBuildInfo;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.entity.AppDetail;
import com.torsazo.appstore.entity.AppGroup;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.Badge;
import com.torsazo.appstore.entity.Category;
import com.torsazo.appstore.entity.Node;
import com.torsazo.appstore.entity.Option;
import com.torsazo.appstore.entity.PackageMeta;
import com.torsazo.appstore.entity.Ranking;
import com.torsazo.appstore.entity.Slot;
import com.torsazo.appstore.module.upgrade.UpgradeInfo;
import com.torsazo.appstore.util.ApiConfig;
import com.torsazo.appstore.util.AppSettings;
import com.torsazo.appstore.util.ViewHelper;
import com.torsazo.assistant.account.data.info.AccountInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-request state. Every request shares the one queue and the endpoint statics chosen
 * in the constructor, so no request depends on another.
 */
public class AppRequestManager {

    /**
     * Set only inside init and read by getInstance.
     */
    private static AppRequestManager instance;

    /**
     * Returns null until init has run once, so init must come before any call through this
     * accessor.
     */
    public static AppRequestManager getInstance() {
        return instance;
    }

    /**
     * Only the first call builds the instance. Later calls, even with a different Context, keep
     * the existing instance and the hosts it chose. The application object behind the Context must
     * be a TorsazoStoreApp, because the constructor casts to it.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (AppRequestManager.class) {
                if (instance == null) {
                    instance = new AppRequestManager(context);
                }
            }
        }
    }

    /**
     * Owned by the application object. Every request from this class is added here, so all of them
     * run under that queue's settings.
     */
    private RequestQueue requestQueue;

    /**
     * The Context given to init, kept for the life of the instance. It supplies the locale, the
     * logo dimensions and the localized strings used while parsing.
     */
    private Context context;

    /**
     * Read on every request for the selected_system parameter. A change to the stored ms version
     * therefore shows up in query strings, even though the hosts stay as chosen at construction.
     */
    private AppSettings deviceConfig;

    private AppRequestManager(Context context) {
        this.context = context;
        deviceConfig = AppSettings.getInstance(context.getApplicationContext());
        // The cast throws ClassCastException if the application class is anything other than
        // TorsazoStoreApp.
        requestQueue = ((TorsazoStoreApp) context.getApplicationContext()).requestQueue;

        // The version is read once here, and it picks one of three host pairs. Any value other
        // than the two named strings, including null, falls through to the last branch.
        String msVersion = AppSettings.getInstance(this.context).getMsVersion();
        if ("wear_version_mms".equals(msVersion)) {
            ApiConfig.Endpoints.apiHost = "appstore.watchstore.example";
            ApiConfig.Endpoints.suggestionUrl =
                    "http://suggestion.app.watchstore.example/suggestion?query=";
        } else if ("wear_version_gms".equals(msVersion)) {
            ApiConfig.Endpoints.apiHost = "awch.appstore.watchstore.example";
            ApiConfig.Endpoints.suggestionUrl =
                    "http://awch.suggestion.app.watchstore.example/suggestion?query=";
        } else {
            ApiConfig.Endpoints.apiHost = "twen.appstore.watchstore.example";
            ApiConfig.Endpoints.suggestionUrl =
                    "http://twen.suggestion.app.watchstore.example/suggestion?query=";
        }
        // Reached only after both endpoint fields have been assigned in whichever branch ran, so
        // it always sees the host pair chosen above.
        ApiConfig.applyServerHost(this.context);
    }

    private String getLanguageCode() {
        // Any language code containing zh maps to zh-cn and every other language maps to en-us;
        // for example, a French locale (fr) sends en-us.
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        return lang.contains("zh") ? "zh-cn" : "en-us";
    }

    /**
     * Returns a new map on every call, so callers can add or overwrite keys without affecting
     * other requests. The values are read from the account and build info at call time, so a
     * change in the signed-in account reaches the next request.
     */
    private Map<String, String> getCommonParams() {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("wwid", AccountInfo.getWwid());
        params.put("uid", AccountInfo.getUserId());
        params.put("device_id", AppBuildInfo.appFlavor);
        params.put("version_code", AppBuildInfo.versionCode);
        params.put("package", AppBuildInfo.packageName);
        params.put("selected_system", deviceConfig.getMsVersion());
        params.put("source", AppBuildInfo.channel);
        // app_version is always the literal 1, unlike version_code, which comes from the build
        // info.
        params.put("app_version", "1");
        return params;
    }

    private static String buildApiUrl(List<String> path, Map<String, String> queryParams) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority(ApiConfig.Endpoints.apiHost)
                .appendPath("api");
        // Segments are appended in list order after the fixed api segment.
        for (String s : path) {
            builder.appendPath(s);
         }
        String url = null;
        // Both branches build the URL the same way; a null map just leaves out the query string.
        if (queryParams == null) {
            url = builder.build().toString();
        } else {
            for (String key : queryParams.keySet()) {
                builder.appendQueryParameter(key, queryParams.get(key));
            }
            url = builder.build().toString();
        }

        return ApiConfig.serverUrl(url);
    }

    /**
     * Same layout as buildApiUrl, but it uses the pay scheme and pay host, adds no api prefix and
     * does not pass through ApiConfig.serverUrl. Only doPay builds URLs with it.
     */
    private String buildSecureUrl(List<String> path, Map<String, String> queryParams) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ApiConfig.Endpoints.payScheme)
                .encodedAuthority(ApiConfig.Endpoints.payHost);
        for (String s : path) {
            builder.appendPath(s);
        }
        String url = null;
        if (queryParams == null) {
            url = builder.build().toString();
        } else {
            for (String key : queryParams.keySet()) {
                builder.appendQueryParameter(key, queryParams.get(key));
            }
            url = builder.build().toString();
        }

        return url;
    }

    /**
     * Builds download/<appId>/3/ with only the common parameters; for example, app id 42 gives
     * /api/download/42/3/.
     */
    public String buildDownloadUrl(AppInfo appInfo) {
        List<String> path = new ArrayList<String>();
        path.add("download");
        path.add(String.valueOf(appInfo.getAppId()));
        path.add("3");
        path.add("");
        return buildApiUrl(path, getCommonParams());
    }

    /**
     * Same path as buildDownloadUrl, plus apk_version_code carrying the caller's string unchanged.
     */
    public String buildDownloadUrlWithVersion(AppInfo appInfo, String versionCode) {
        List<String> path = new ArrayList<String>();
        path.add("download");
        path.add(String.valueOf(appInfo.getAppId()));
        path.add("3");
        path.add("");
        Map<String, String> params = getCommonParams();
        params.put("apk_version_code", versionCode);
        return buildApiUrl(path, params);
    }

    /**
     * Fetches one app by numeric id. Caller params are merged after the common ones, so a caller
     * key such as uid replaces the common value; a null map adds nothing.
     */
    public void loadDetail(int appId, Map<String, String> params,
                           final AppsCallback callback,
                           final Response.ErrorListener errorListener) {
        List<String> path = new ArrayList<String>();
        path.add("detail");
        path.add(String.valueOf(appId));
        path.add("");
        Map<String, String> args = getCommonParams();
        if (params != null) {
            args.putAll(params);
        }
        String url = buildApiUrl(path, args);
        requestAppDetail(url, callback, errorListener);
    }

    /**
     * Same as loadDetail but keyed by package name, which becomes one encoded path segment under
     * detail_package.
     */
    public void loadDetailByPackage(String packageName, Map<String, String> params,
                           final AppsCallback callback,
                           final Response.ErrorListener errorListener) {
        List<String> path = new ArrayList<String>();
        path.add("detail_package");
        path.add(packageName);
        path.add("");
        Map<String, String> args = getCommonParams();
        if (params != null) {
            args.putAll(params);
        }
        String url = buildApiUrl(path, args);
        requestAppDetail(url, callback, errorListener);
    }

    /**
     * Shared reply handling for both detail loaders. A non-zero status, or a missing data object,
     * goes to the error listener. Otherwise the one parsed app is wrapped in a one-element list,
     * so detail screens use the same AppsCallback as the list endpoints.
     */
    private void requestAppDetail(String url,
                                  final AppsCallback callback,
                                  final Response.ErrorListener errorListener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isSuccess(response)) {
                            errorListener.onErrorResponse(new VolleyError());
                            return;
                        }
                        AppInfo app = null;
                        // For detail replies data is a single object, whereas the list endpoints
                        // read data as an array.
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            app = parseApp(data);
                        }
                        if (app == null) {
                            errorListener.onErrorResponse(new VolleyError("empty data"));
                        } else {
                            List<AppInfo> ret = new ArrayList<AppInfo>();
                            ret.add(app);
                            callback.onAppListLoaded(ret);
                        }
                    }
                },
                errorListener);
        requestQueue.add(request);
    }

    /**
     * Loads one page of a banner's app list. It uses the same sublist path as loadSublist but adds
     * banner_id. The apps are returned inside an AppGroup whose id is the banner id and whose
     * summary is the reply's image field.
     */
    public void loadBannerApps(String id, final int bannerId, final int page, final int pageSize,
                               final SectionCallback callback,
                               final Response.ErrorListener errorListener) {
        List<String> path = new ArrayList<String>();
        path.add("sublist");
        path.add(id);
        path.add(String.valueOf(page));
        path.add(String.valueOf(pageSize));
        path.add("");
        final Map<String, String> params = new HashMap<String, String>();
        params.put("banner_id", String.valueOf(bannerId));
        // The common parameters are added after banner_id; they hold no banner_id key, so nothing
        // is replaced.
        params.putAll(getCommonParams());
        String url = buildApiUrl(path, params);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isSuccess(response)) {
                            errorListener.onErrorResponse(new VolleyError());
                            return;
                        }
                        // The group id is the banner id as text; for example, banner 5 gives "5".
                        AppGroup group = new AppGroup();
                        group.setId(String.valueOf(bannerId));
                        group.setSummary(response.optString("image"));
                        // parseApps reads the top-level data array, and gives an empty list when
                        // the status fails or the array is missing.
                        List<AppInfo> data = parseApps(response);
                        group.addChildren(data);
                        if (data == null) {
                            errorListener.onErrorResponse(new VolleyError("empty data"));
                        } else {
                            callback.onSectionLoaded(group);
                        }
                    }
                },
                errorListener);
        requestQueue.add(request);
    }

    /**
     * Page and size are path segments: id hot, page 2 and size 20 give /api/sublist/hot/2/20/.
     */
    public void loadSublist(String id, final int page, final int pageSize,
                            final AppsCallback callback,
                            final Response.ErrorListener errorListener) {
        List<String> path = new ArrayList<String>();
        path.add("sublist");
        path.add(id);
        path.add(String.valueOf(page));
        path.add(String.valueOf(pageSize));
        path.add("");
        String url = buildApiUrl(path, getCommonParams());
        requestAppList(url, page, pageSize, callback, errorListener);
    }

    /**
     * Same paging layout as loadSublist but under applist, with the reply handled by
     * requestAppList.
     */
    public void loadAppList(String list, final int page, final int pageSize,
                            final AppsCallback callback,
                            final Response.ErrorListener errorListener) {
        List<String> path = new ArrayList<String>();
        path.add("applist");
        path.add(list);
        path.add(String.valueOf(page));
        path.add(String.valueOf(pageSize));
        path.add("");
        String url = buildApiUrl(path, getCommonParams());
        requestAppList(url, page, pageSize, callback, errorListener);
    }

    /**
     * Sends the given package names in a POST body and gets back app entries from the reply's data
     * array.
     */
    public void checkAppsVersion(final List<String> packages,
                                 final AppsCallback callback,
                                 final Response.ErrorListener errorListener) {
        List<String> path = new ArrayList<String>();
        path.add("check_apps_version");
        path.add("");
        // The common parameters stay in the query string; only the package list travels in the
        // body.
        String url = buildApiUrl(path, getCommonParams());

        StringRequest request = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        List<AppInfo> apps = null;
                        try {
                            // The reply arrives as a string and is parsed here. A body that is not
                            // a JSON object is logged and leaves apps null, which then goes to the
                            // error listener.
                            apps = parseApps(new JSONObject(response));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (apps == null) {
                            errorListener.onErrorResponse(new VolleyError("empty data"));
                        } else {
                            callback.onAppListLoaded(apps);
                        }
                    }
                },
                errorListener) {
            @Override
            public byte[] getBody() {
                byte[] ret = null;
                try {
                    ret = JSON.toJSONString(packages).getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return ret;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Loads apps related to a package for the given type, with page and size as path segments as
     * in the list endpoints.
     */
    public void loadRecommendation(String packageName, String type, final int page,
                                   final int pageSize,
                                   final AppsCallback callback,
                                   final Response.ErrorListener errorListener) {
        List<String> path = new ArrayList<String>();
        path.add("recommendation");
        path.add(packageName);
        path.add(type);
        path.add(String.valueOf(page));
        path.add(String.valueOf(pageSize));
        path.add("");
        String url = buildApiUrl(path, getCommonParams());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The list starts empty, so a failed status or a missing recommend_list
                        // gives the callback an empty list instead of reaching the error listener.
                        List<AppInfo> apps = new ArrayList<AppInfo>();
                        if (isSuccess(response)) {
                            JSONObject data = response.optJSONObject("data");
                            JSONArray list = null;
                            if (data != null) {
                                // Here the apps sit in data.recommend_list, not in a top-level
                                // data array as on the other list endpoints.
                                list = data.optJSONArray("recommend_list");
                            }
                            if (list != null) {
                                for (int i = 0; i < list.length(); i++) {
                                    JSONObject obj = list.optJSONObject(i);
                                    if (obj != null) {
                                        AppInfo app = parseApp(obj);
                                        if (app != null) {
                                            apps.add(app);
                                        }
                                    }
                                }
                            }
                        }
                        if (apps == null) {
                            errorListener.onErrorResponse(new VolleyError("empty data"));
                        } else {
                            callback.onAppListLoaded(apps);
                        }
                    }
                },
                errorListener);
        requestQueue.add(request);
    }

    /**
     * Handles any GET whose reply carries apps in a top-level data array. A non-zero status
     * reaches the callback as an empty list, because that is what parseApps returns in that case.
     */
    public void requestAppList(String url,
                                final int page, final int pageSize,
                                final AppsCallback callback,
                                final Response.ErrorListener errorListener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<AppInfo> list = parseApps(response);
                        if (list == null) {
                            errorListener.onErrorResponse(new VolleyError("empty data"));
                        } else {
                            callback.onAppListLoaded(list);
                        }
                    }
                },
                errorListener);
        requestQueue.add(request);
    }

    /**
     * Lists versions for one app, with the id sent as the appid query parameter and the reply
     * parsed like the other app lists.
     */
    public void loadListVersion(String appId,
                                final AppsCallback callback,
                                final Response.ErrorListener errorListener) {
        List<String> path = new ArrayList<String>();
        path.add("list_version");
        path.add("");
        Map<String, String> params = getCommonParams();
        params.put("appid", appId);
        String url = buildApiUrl(path, params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<AppInfo> list = parseApps(response);
                        if (list == null) {
                            errorListener.onErrorResponse(new VolleyError("empty data"));
                        } else {
                            callback.onAppListLoaded(list);
                        }
                    }
                },
                errorListener);
        requestQueue.add(request);
    }

    /**
     * Loads categories in the device language. The caller's map is filled in place, and a null map
     * is replaced by a new one. The common parameters are added last, so they override caller keys
     * that share their names.
     */
    public void loadCategories(Map<String, String> params,
                               final CategoryCallback callback,
                               final Response.ErrorListener errorListener) {
        List<String> path = new ArrayList<String>();
        path.add("category");
        path.add("");
        if (params == null) {
            params = new HashMap<String, String>();
        }
        // Language is set before the common parameters are merged; since they carry no language
        // key, this value survives.
        params.put("language", getLanguageCode());
        params.putAll(getCommonParams());
        String url = buildApiUrl(path, params);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<Category> list = parseCategories(response);
                        // Both a non-zero status and a reply whose entries were all filtered out
                        // arrive here as an empty list and are reported as errors.
                        if (list == null || list.isEmpty()) {
                            errorListener.onErrorResponse(new VolleyError("empty data"));
                        } else {
                            callback.onCategoriesLoaded(list);
                        }
                    }
                },
                errorListener);
        requestQueue.add(request);
    }

    /**
     * Loads the history banners. A non-zero status goes to the error listener; otherwise the
     * parsed list, which may be empty, goes to the callback.
     */
    public void loadBanners(final BannerCallback callback,
                            final Response.ErrorListener errorListener) {
        List<String> path = new ArrayList<String>();
        path.add("history_banner");
        path.add("");
        String url = buildApiUrl(path, getCommonParams());
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isSuccess(response)) {
                            errorListener.onErrorResponse(new VolleyError());
                            return;
                        }
                        List<Badge> list = parseBanners(response);
                        callback.onBannersLoaded(list);
                    }
                },
                errorListener);
        requestQueue.add(request);
    }

    /**
     * Searches by query, which becomes one encoded path segment, and pages by start_id and number
     * rather than by page index. No empty segment follows the query, so the URL has no trailing
     * slash.
     */
    public void searchApps(String query, int startId, int number,
                            final AppsCallback callback,
                            final Response.ErrorListener errorListener) {
        List<String> path = new ArrayList<String>();
        path.add("search");
        path.add(query);
        Map<String, String> params = getCommonParams();
        params.put("start_id", String.valueOf(startId));
        params.put("number", String.valueOf(number));
        String url = buildApiUrl(path, params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // There is no status check here: parseApps turns a failed status into an
                        // empty list, and that list goes to the callback.
                        List<AppInfo> list = parseApps(response);
                        callback.onAppListLoaded(list);
                    }
                },
                errorListener);
        requestQueue.add(request);
    }

    /**
     * Loads the popular search queries. Each data entry becomes an Option with freq as its
     * position and query as its value.
     */
    public void loadHotQueries(final HotQueryCallback callback,
                               final Response.ErrorListener errorListener) {
        List<String> path = new ArrayList<String>();
        path.add("hot_query");
        path.add("");
        String url = buildApiUrl(path, getCommonParams());
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isSuccess(response)) {
                            errorListener.onErrorResponse(new VolleyError());
                            return;
                        }

                        List<Option> list = null;
                        // A missing data array goes to the error listener, but an empty array
                        // gives the callback an empty list.
                        JSONArray data = response.optJSONArray("data");
                        if (data != null) {
                            list = new ArrayList<Option>();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject o = data.optJSONObject(i);
                                // Array items that are not JSON objects are skipped.
                                if (o != null) {
                                    Option option = new Option();
                                    option.setPosition(o.optInt("freq"));
                                    option.setValue(o.optString("query"));
                                    list.add(option);
                                }
                            }
                        }
                        if (list == null) {
                            errorListener.onErrorResponse(new VolleyError("empty data"));
                        } else {
                            callback.onHotQueriesLoaded(list);
                        }
                    }
                },
                errorListener);
        requestQueue.add(request);
    }

    /**
     * Loads query suggestions from the suggestion service.
     * @param query text typed so far
     * @param callback receives the suggestions
     * @param errorListener listener for error handling.
     */
    public void loadSuggestions(String query,
                                final SuggestionCallback callback,
                                final Response.ErrorListener errorListener) {
        // Calls the suggestion service directly instead of going through buildApiUrl, so no common
        // parameters are sent. The encoded query is appended to the configured URL, whose tail is
        // the query parameter; for example, hello world is appended as hello+world.
        StringBuilder urlBuilder = new StringBuilder(ApiConfig.Endpoints.suggestionUrl);
        try {
            urlBuilder.append(URLEncoder.encode(query, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // This JsonArrayRequest constructor issues a GET and expects a top-level JSON array of
        // strings.
        JsonArrayRequest request = new JsonArrayRequest(
                urlBuilder.toString(),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        List<String> list = new ArrayList<String>();
                        if (response != null && response.length() > 0) {
                            for (int i = 0; i < response.length(); i++) {
                                String s = response.optString(i);
                                if (s != null) {
                                    list.add(s);
                                }
                            }
                        }
                        // An empty array is reported as an error, so the callback only ever
                        // receives at least one suggestion.
                        if (list.isEmpty()) {
                            errorListener.onErrorResponse(new VolleyError("empty data"));
                        } else {
                            callback.onSuggestionsLoaded(list);
                        }
                    }
                },
                errorListener);
        requestQueue.add(request);
    }

    /**
     * Loads the homepage sections in the device language with banner_redirect and
     * show_special_topic set to true. parseHomepageSections turns each section into an AppGroup.
     */
    public void loadHomepage(final HomepageCallback callback,
                             final Response.ErrorListener errorListener) {
        List<String> path = new ArrayList<String>();
        path.add("homepage");
        path.add("");
        Map<String, String> params = getCommonParams();
        params.put("language", getLanguageCode());
        params.put("banner_redirect", "true");
        params.put("show_special_topic", "true");
        String url = buildApiUrl(path, params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The status is not checked here; parseHomepageSections reads data
                        // directly, so a reply without a data array gives an empty section list.
                        List<AppGroup> list = parseHomepageSections(response);
                        if (list == null) {
                            errorListener.onErrorResponse(new VolleyError("empty data"));
                        } else {
                            callback.onHomepageLoaded(list);
                        }
                    }
                },
                errorListener);
        requestQueue.add(request);
    }

    /**
     * Loads one special topic by its id. A non-zero status and a missing data object both reach
     * the error listener with the same message.
     */
    public void loadTopic(String topic,
                          final TopicCallback callback,
                          final Response.ErrorListener errorListener) {
        List<String> path = new ArrayList<String>();
        path.add("special_topic");
        path.add("");
        Map<String, String> params = getCommonParams();
        params.put("language", getLanguageCode());
        params.put("topic_id", topic);
        String url = buildApiUrl(path, params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isSuccess(response)) {
                            errorListener.onErrorResponse(new VolleyError("empty data"));
                            return;
                        }

                        JSONObject data = response.optJSONObject("data");
                        if (data == null) {
                            errorListener.onErrorResponse(new VolleyError("empty data"));
                        } else {
                            // parseTopic always returns an AppDetail, so once data exists the
                            // callback runs even if the topic has no categories.
                            AppDetail detail = parseTopic(data);
                            callback.onTopicLoaded(detail);
                        }
                    }
                },
                errorListener);
        requestQueue.add(request);
    }

    /**
     * Lists the apps the current user has paid for; user_wwid carries the same value as the common
     * wwid.
     */
    public void loadUserPaidApps(final AppListCallback callback,
                                 final Response.ErrorListener errorListener) {
        List<String> path = new ArrayList<String>();
        path.add("get_user_paid_apps");
        path.add("");
        Map<String, String> params = getCommonParams();
        params.put("user_wwid", AccountInfo.getWwid());
        String url = buildApiUrl(path, params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isSuccess(response)) {
                            errorListener.onErrorResponse(new VolleyError("empty data"));
                            return;
                        }
                        // After a successful status, a missing data array still reaches the
                        // callback, as an empty list.
                        List<AppInfo> apps = parseApps(response);
                        callback.onAppsLoaded(apps);
                    }
                },
                errorListener);
        requestQueue.add(request);
    }

    /**
     * Loads the rating summary and one page of comments, sending page and number as pageid and
     * num. This path has no empty segment, so the URL has no trailing slash.
     */
    public void loadCommentSummary(int appId, int page, int number,
                                   final CommentSummaryCallback callback,
                                   final Response.ErrorListener errorListener) {
        List<String> path = new ArrayList<String>();
        path.add("get_all_comment");
        Map<String, String> params = getCommonParams();
        params.put("appid", String.valueOf(appId));
        params.put("pageid", String.valueOf(page));
        params.put("num", String.valueOf(number));
        String url = buildApiUrl(path, params);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isSuccess(response)) {
                            errorListener.onErrorResponse(new VolleyError());
                            return;
                        }

                        // parseCommentSummary returns null when data or star_info is missing, and
                        // that case is reported as empty data.
                        Ranking ranking = parseCommentSummary(response);
                        if (ranking == null) {
                            errorListener.onErrorResponse(new VolleyError("empty data"));
                        } else {
                            callback.onCommentSummaryLoaded(ranking);
                        }
                    }
                },
                errorListener);
        requestQueue.add(request);
    }

    /**
     * Loads one user's own comment on an app. The uid argument replaces the common uid parameter,
     * because it is put after getCommonParams.
     */
    public void loadComment(final int appId, final int uid,
                            final CommentCallback callback,
                            final Response.ErrorListener errorListener) {
        List<String> path = new ArrayList<String>();
        path.add("get_comment");
        Map<String, String> params = getCommonParams();
        params.put("appid", String.valueOf(appId));
        params.put("uid", String.valueOf(uid));
        String url = buildApiUrl(path, params);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isSuccess(response)) {
                            errorListener.onErrorResponse(new VolleyError());
                            return;
                        }

                        Slot slot = new Slot();
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            // A positive time marks an existing comment. A zero or missing time,
                            // like a missing data object, gives the callback null.
                            if (data.optLong("time") > 0) {
                                // The app id is stored as columns and the uid as weight;
                                // updateComment reads columns back as the appid it posts.
                                slot.setColumns(appId);
                                slot.setWeight(uid);
                                slot.setTitle(data.optString("content"));
                                slot.setRank(data.optInt("score"));
                                slot.setTimestamp(data.optLong("time"));
                                callback.onCommentLoaded(slot);
                            } else {
                                callback.onCommentLoaded(null);
                            }
                        } else {
                            callback.onCommentLoaded(null);
                        }
                    }
                },
                errorListener);
        requestQueue.add(request);
    }

    /**
     * Posts the comment's text and rating as form fields, together with the account session id,
     * while the common parameters go in the query string. The reply's status picks between
     * onCommentUpdated, which passes back the same Slot that was sent, and onCommentUpdateFailed.
     */
    public void updateComment(final Slot comment,
                              final CommentUpdateCallback callback,
                              final Response.ErrorListener errorListener) {
        List<String> path = new ArrayList<String>();
        path.add("update_comment");
        String url = buildApiUrl(path, getCommonParams());

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String raw) {
                        try {
                            JSONObject obj = new JSONObject(raw);
                            if (isSuccess(obj)) {
                                callback.onCommentUpdated(comment);
                            } else {
                                callback.onCommentUpdateFailed();
                            }
                        } catch (JSONException e) {
                        }
                    }
                },
                errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("appid", String.valueOf(comment.getColumns()));
                params.put("sessionid", AccountInfo.getSessionId());
                params.put("app", "AppMarket");
                params.put("text", comment.getTitle());
                params.put("rating", String.valueOf(comment.getRank()));
                return params;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Asks for a pay token for a package; loadData passes the reply to PayCallback as raw JSON
     * text.
     */
    public void getPayToken(String packageName, PayCallback payCallback) {
        List<String> path = new ArrayList<String>();
        path.add("get_pay_token");
        path.add("");
        Map<String, String> params = getCommonParams();
        params.put("apk_package_name", packageName);
        String url = buildApiUrl(path, params);
        loadData(url, null, payCallback);
    }

    /**
     * Starts a payment on the pay host. Only token, payType and, when packageId is non-empty,
     * appid are sent, with no common parameters. For example, token t, payType 2 and an empty
     * packageId give <payScheme>://<payHost>/mammon/doPay?token=t&payType=2, in any parameter
     * order.
     */
    public void doPay(String token, int payType, String packageId, PayCallback payCallback) {
        List<String> path = new ArrayList<String>();
        path.add("mammon");
        path.add("doPay");
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("payType", String.valueOf(payType));
        if(!TextUtils.isEmpty(packageId)){
            params.put("appid", packageId);
        }
        String url = buildSecureUrl(path, params);
        postData(url, payCallback);
    }

    /**
     * Checks whether the user has paid for a package and reports through loadData, the same way
     * getPayToken does.
     */
    public void checkAppPaid(String packageName, final PayCallback payCallback) {
        List<String> path = new ArrayList<String>();
        path.add("check_app_paid");
        path.add("");
        final Map<String, String> params = getCommonParams();
        params.put("apk_package_name", packageName);
        params.put("user_wwid", AccountInfo.getWwid());
        String url = buildApiUrl(path, params);
        loadData(url, null, payCallback);
    }

    /**
     * GET with an optional JSON body. A status of 0 calls onPaySuccess; any other status, or a
     * missing one, calls onPayFailed, each with the whole reply as text. Network and parse errors
     * call onPayError with the Volley error's text. payCallback may be null; every branch skips it
     * then.
     */
    public void loadData(final String url, JSONObject body, final PayCallback payCallback) {
        // The full URL is logged, including its query string.
        Logger.info("AppRequestManager", "load data from server url is " + url);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isSuccess(response)) {
                            if (payCallback != null) {
                                payCallback.onPayFailed(response.toString());
                            }
                        } else {
                            if (payCallback != null) {
                                payCallback.onPaySuccess(response.toString());
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (payCallback != null) {
                            payCallback.onPayError(error.toString());
                        }
                        Logger.error("AppRequestManager", "onLoadError url ==" + url);
                    }
                });
        requestQueue.add(request);
    }

    /**
     * POST to the pay host, judged by errCode rather than by the status field that isSuccess
     * reads. errCode 0 calls onPaySuccess and any other value calls onPayFailed. A reply without
     * an integer errCode, or a network error, calls onPayError with the localized
     * pay_network_error string. payCallback must not be null here.
     */
    public void postData(final String url, final PayCallback payCallback) {
        // The query holds the pay token, so only the path part is logged
        Logger.info("AppRequestManager", "load data from server by post url is "
                + Uri.parse(url).buildUpon().clearQuery().build());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("errCode") == 0) {
                                payCallback.onPaySuccess(response.toString());
                            } else {
                                payCallback.onPayFailed(response.toString());
                            }
                            // The reply is logged only after the callback has run.
                            Logger.info("AppRequestManager", response.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            payCallback.onPayError(TorsazoStoreApp.getInstance().getString(R.string.pay_network_error));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        payCallback.onPayError(TorsazoStoreApp.getInstance().getString(R.string.pay_network_error));
                    }
                });
        requestQueue.add(request);
    }
    /**
     * A reply counts as success only when status reads as the integer 0. A null reply, a missing
     * key or a non-numeric value all give false, while org.json also reads a string such as "0" as
     * 0.
     */
    private boolean isSuccess(JSONObject response) {
        if (response != null) {
            try {
                int status = response.getInt("status");
                return status == 0;
            } catch (JSONException e) {
            }
        }
        return false;
    }

    private Category parseCategory(JSONObject data) {
        Category category = new Category();
        // The id is stored as text in the group name; for example, id 7 gives "7", and a missing
        // id gives "0".
        category.setGroupName(String.valueOf(data.optInt("id")));
        category.setCategoryName(data.optString("category_name"));
        return category;
    }

    /**
     * Returns an empty list, never null, when the status fails or data is missing.
     */
    private List<Category> parseCategories(JSONObject response) {
        List<Category> categories = new ArrayList<Category>();
        if (isSuccess(response)) {
            JSONArray list = response.optJSONArray("data");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject data = list.optJSONObject(i);
                    // Entries with id 3 and entries with id 0, which includes those without an id,
                    // are left out.
                    if (data.optInt("id") == 3) {
                        continue;
                    }
                    if (data.optInt("id") == 0) {
                        continue;
                    }
                    categories.add(parseCategory(data));
                }
            }
        }
        return categories;
    }

    /**
     * Copies one app object into an AppInfo and never returns null; missing keys fall back to an
     * empty string or 0. Several values go into setters whose names differ from their keys: price
     * goes to setIconUrl, app_pay_status to setBannerUrl, name to setReleaseNotes and the sized
     * logo to setSummary. To find a value, go by the key written here, not by the setter name.
     */
    private AppInfo parseApp(JSONObject data) {
        AppInfo app = new AppInfo();
        app.setPackageName(data.optString("apk_package_name"));
        app.setCategoryName(data.optString("category_name"));
        app.setDescription(data.optString("description"));
        // Each snapshot entry adds its pic_url in array order; the list is set only when the array
        // exists.
        JSONArray paths = data.optJSONArray("snapshot_pic");
        if (paths != null) {
            List<String> picPaths = new ArrayList<String>();
            for (int i = 0; i < paths.length(); i++) {
                JSONObject o = paths.optJSONObject(i);
                picPaths.add(o.optString("pic_url"));
            }
            app.setSnapshotUrls(picPaths);
        }
        app.setDeveloperEmail(data.optString("developer_email"));
        app.setCompany(data.optString("company"));
        app.setIntro(data.optString("summary"));
        app.setDeveloperName(data.optString("developer_name"));
        app.setCreateTime(data.optString("create_time"));
        app.setVersionName(data.optString("version"));
        app.setFileSize(data.optInt("file_size"));
        app.setDownloadCount(data.optInt("download_count"));
        // The logo URL is sized through ViewHelper.buildSizedImageUrl to the app_logo_width and
        // app_logo_heigh dimensions in pixels.
        app.setSummary(
                ViewHelper.buildSizedImageUrl(
                        data.optString("logo_url"),
                        context.getResources().getDimensionPixelSize(R.dimen.app_logo_width),
                        context.getResources().getDimensionPixelSize(R.dimen.app_logo_heigh)));
        app.setAppId(data.optInt("id"));
        app.setReleaseNotes(data.optString("name"));
        app.setChangeLog(data.optString("changelog"));
        app.setVersionCode(data.optInt("version_code"));
        app.setEditorComment(data.optString("editor_comment"));
        // score is read as text that defaults to "0", so a missing score becomes 0.0 and "4.5"
        // becomes 4.5f.
        app.setRating(Float.parseFloat(data.optString("score", "0")));
        app.setUpdateTime(data.optLong("update_time"));
        app.setSource(data.optString("app_from"));
        app.setSupportHardware(data.optString("support_hardware"));
        app.setApkMd5(data.optString("apk_md5"));
        app.setHardwareTips(data.optString("hardware_tips"));
        app.setIconUrl(data.optString("price"));
        app.setBannerUrl(data.optString("app_pay_status"));

        // A non-empty recommend_list becomes one group of type similar, whose id is the localized
        // other_similar_apps string. Each entry is parsed by this same method, so nested lists are
        // followed as deep as the data goes.
        JSONArray list = data.optJSONArray("recommend_list");
        AppGroup group = null;
        if (!(list == null || list.length() <= 0)) {
            List<AppGroup> groups = new ArrayList<>();
            group = new AppGroup();
            group.setType("similar");
            group.setId(context.getString(R.string.other_similar_apps));
            for (int j = 0; j < list.length(); j++) {
                JSONObject obj = list.optJSONObject(j);
                AppInfo similar = parseApp(obj);
                if (similar != null) {
                    group.addChild(similar);
                }
            }
            groups.add(group);
            app.setGroups(groups);
        }

        return app;
    }

    /**
     * Reads apps from a top-level data array, skipping items that are not objects. A failed status
     * or a missing array gives an empty list.
     */
    private List<AppInfo> parseApps(JSONObject response) {
        List<AppInfo> list = new ArrayList<>();
        if (isSuccess(response)) {
            JSONArray apps = response.optJSONArray("data");
            if (apps != null) {
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject data = apps.optJSONObject(i);
                    if (data != null) {
                        AppInfo app = parseApp(data);
                        if (app != null) {
                            list.add(app);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Builds a Ranking from data: average_score as a float, comment_people as the count, star1 to
     * star5 as five integers, and each comment as a Slot. Returns null when data or star_info is
     * missing.
     */
    private Ranking parseCommentSummary(JSONObject response) {
        Ranking summary = new Ranking();
        JSONObject data = response.optJSONObject("data");
        if (data != null) {
            summary.setScore(Float.parseFloat(data.optString("average_score", "0")));
            summary.setCount(data.optInt("comment_people"));
            JSONObject stars = data.optJSONObject("star_info");
            if (stars != null) {
                List<Integer> percentages = new ArrayList<>();
                // Always yields five entries, star1 first, and a missing key adds 0; for example,
                // {star1:10, star5:60} gives [10, 0, 0, 0, 60].
                for (int i = 1; i <= 5; i++) {
                    percentages.add(stars.optInt("star" + i));

                }
                summary.setIds(percentages);

                List<Slot> slots = new ArrayList<>();
                JSONArray comments = data.optJSONArray("comments");
                // Slots are set only when the comments array is non-empty; otherwise the Ranking
                // keeps whatever default it has.
                if (!(comments == null || comments.length() <= 0)) {
                    for (int j = 0; j < comments.length(); j++) {
                        JSONObject obj = comments.optJSONObject(j);
                        Slot slot = new Slot();
                        // avatar goes to key, nickname to iconUrl and the commenter's uid to
                        // weight.
                        slot.setKey(obj.optString("avatar"));
                        slot.setTitle(obj.optString("content"));
                        slot.setIconUrl(obj.optString("nickname"));
                        slot.setRank(obj.optInt("score"));
                        slot.setTimestamp(obj.optLong("time"));
                        slot.setWeight(obj.optInt("uid"));
                        slots.add(slot);
                    }
                    summary.setSlots(slots);
                }
                return summary;
            }
        }

        return null;
    }

    /**
     * Turns each object in the data array into an AppGroup: type fills both the type and the group
     * title, and title fills the id. The group title picks the parser for the children: banner
     * uses parseBanner, special_topic uses parseSpecialTopic, and any other type uses parseApp.
     */
    private List<AppGroup> parseHomepageSections(JSONObject response) {
        List<AppGroup> ret = new ArrayList<>();
        JSONArray groups = response.optJSONArray("data");
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject obj = groups.optJSONObject(i);
                if (obj != null) {
                    AppGroup group = new AppGroup();
                    group.setType(obj.optString("type"));
                    group.setGroupTitle(obj.optString("type"));
                    group.setId(obj.optString("title"));
                    JSONArray list = obj.optJSONArray("app_list");
                    if (list != null) {
                        for (int j = 0; j < list.length(); j++) {
                            JSONObject o = list.optJSONObject(j);
                            Node node = null;
                            // For example, a section of type banner with two items yields a group
                            // with two Badge children, while any other type, such as hot, yields
                            // AppInfo children.
                            if ("banner".equals(group.getGroupTitle())) {
                                node = parseBanner(o);
                            } else if ("special_topic".equals(group.getGroupTitle())) {
                                node = parseSpecialTopic(o);
                            } else {
                                node = parseApp(o);
                            }
                            if (node != null) {
                                group.addChild(node);
                            }
                        }
                        // Only sections that have an app_list are added; a section without one is
                        // dropped entirely.
                        ret.add(group);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns null only for a null input, and keeps link_url as the label and image as the
     * summary.
     */
    private Badge parseBanner(JSONObject response) {
        Badge badge = null;
        if (response != null) {
            badge = new Badge();
            badge.setType(response.optString("type"));
            badge.setSummary(response.optString("image"));
            // The level comes from appid for banner_app and week_rec items and from id for
            // banner_list items; for any other type it is left unset.
            if ("banner_app".equals(response.optString("type"))
                    || "week_rec".equals(response.optString("type"))) {
                badge.setLevel(response.optInt("appid"));
            } else if ("banner_list".equals(response.optString("type"))) {
                badge.setLevel(response.optInt("id"));
            }
            badge.setLabel(response.optString("link_url"));
        }
        return badge;
    }

    /**
     * Copies the topic keys into PackageMeta setters with other names: id goes to versionCode,
     * title to id, image_home to packageName, and so on below. Returns null only for a null input.
     */
    private PackageMeta parseSpecialTopic(JSONObject response) {
        PackageMeta meta = null;
        if (response != null) {
            meta = new PackageMeta();
            meta.setVersionCode(response.optInt("id"));
            meta.setId(response.optString("title"));
            meta.setPackageName(response.optString("image_home"));
            meta.setSignature(response.optString("image_detail"));
            meta.setMinSdk(response.optInt("is_deleted"));
            meta.setSha1(response.optString("platform"));
            meta.setTargetSdk(response.optInt("show_order"));
            meta.setAbi(response.optString("subtitle"));
            meta.setInstallLocation(response.optString("time"));
        }
        return meta;
    }

    /**
     * Builds an AppDetail from a topic's data object. The topic's own keys fill its setters, and
     * the optional style object becomes a Sponsor holding the background and three colour values.
     * Each cate_list entry that has an app_list becomes an AppGroup named by topic_category_name.
     */
    private AppDetail parseTopic(JSONObject response) {
        AppDetail detail = new AppDetail();

        // parse topic info
        detail.setName(response.optString("description"));
        detail.setGroupName(response.optString("id"));
        detail.setShareUrl(response.optString("image_detail"));
        detail.setSourceUrl(response.optString("image_home"));
        detail.setPage(response.optInt("is_deleted"));
        detail.setSortKey(response.optString("platform"));
        detail.setPageSize(response.optInt("show_order"));
        detail.setQuery(response.optString("subtitle"));
        detail.setSearchHint(response.optString("time"));
        detail.setId(response.optString("title"));

        // Without a style object, no Sponsor is set on the detail.
        JSONObject styleJson = response.optJSONObject("style");
        if (styleJson != null) {
            AppDetail.Sponsor host = new AppDetail.Sponsor();
            host.setName(styleJson.optString("background"));
            host.setUrl(styleJson.optString("description_color"));
            host.setEmail(styleJson.optString("subtitle_color"));
            host.setPhone(styleJson.optString("title_color"));
            detail.setApp(host);
        }

        // parse inner apps
        JSONArray jsons = response.optJSONArray("cate_list");
        // The loop condition also covers a missing cate_list, which gives a topic with no groups.
        for (int i = 0; jsons != null && i < jsons.length(); i++) {
            JSONObject json = jsons.optJSONObject(i);
            if (json != null) {
                AppGroup group = new AppGroup();
                group.setId(json.optString("topic_category_name"));
                JSONArray result = json.optJSONArray("app_list");
                // A category without an app_list is not added, whereas one with an empty app_list
                // is added with no children.
                if (result != null) {
                    for (int j = 0; j < result.length(); j++) {
                        JSONObject result1 = result.optJSONObject(j);
                        AppInfo app = parseApp(result1);
                        if (app != null) {
                            group.addChild(app);
                        }
                    }
                    detail.addChild(group);
                }
            }
        }
        return detail;
    }

    /**
     * Returns an empty list on a failed status or a missing data array; each array item goes
     * through parseBanner.
     */
    private List<Badge> parseBanners(JSONObject response) {
        List<Badge> ret = new ArrayList<Badge>();
        if (isSuccess(response)) {
            JSONArray list = response.optJSONArray("data");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    ret.add(parseBanner(item));
                }
            }
        }
        return ret;
    }



    /**
     * Fetches the latest version info of this app from the server.
     * @param callback callback value
     * @param errorListener listener for error handling.
     */
    public void checkAppUpdate(final AppUpdateCallback callback,
                               final Response.ErrorListener errorListener) {
        // Fetches ApiConfig.Endpoints.latestAppsUrl as it is, with no common parameters and no
        // status check. The reply's top-level fields fill UpgradeInfo.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, ApiConfig.Endpoints.latestAppsUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response == null) {
                            errorListener.onErrorResponse(new VolleyError());
                            return;
                        }

                        UpgradeInfo info = new UpgradeInfo();
                        info.publishTime = response.optString("created_at");
                        // Missing fields fall back to empty text or 0, so a reply without number
                        // gives versionCode 0.
                        info.versionCode = response.optInt("number");
                        info.changelog = response.optString("changelog");
                        info.downloadUrl = response.optString("url");
                        info.fileSize = response.optLong("size");
                        callback.onAppUpdateLoaded(info);
                    }
                },
                errorListener);
        requestQueue.add(request);
    }

    /**
     * Detail, list, search, recommendation and version calls all deliver through this interface;
     * the detail loaders always pass a one-element list.
     */
    public interface AppsCallback {
        void onAppListLoaded(List<AppInfo> list);
    }

    public interface AppUpdateCallback {
        void onAppUpdateLoaded(UpgradeInfo updateCallback);
    }

    /**
     * loadBannerApps delivers a banner's page of apps here as a single group.
     */
    public interface SectionCallback {
        void onSectionLoaded(AppGroup group);
    }

    public interface CategoryCallback {
        void onCategoriesLoaded(List<Category> list);
    }

    public interface BannerCallback {
        void onBannersLoaded(List<Badge> list);
    }

    public interface HotQueryCallback {
        void onHotQueriesLoaded(List<Option> list);
    }

    public interface SuggestionCallback {
        void onSuggestionsLoaded(List<String> list);
    }

    public interface HomepageCallback {
        void onHomepageLoaded(List<AppGroup> list);
    }

    public interface TopicCallback {
        void onTopicLoaded(AppDetail detail);
    }

    /**
     * loadUserPaidApps delivers here, with an empty list when the data array is missing.
     */
    public interface AppListCallback {
        void onAppsLoaded(List<AppInfo> list);
    }

    public interface CommentSummaryCallback {
        void onCommentSummaryLoaded(Ranking summary);
    }

    /**
     * Receives null when the reply has no data object or no positive time.
     */
    public interface CommentCallback {
        void onCommentLoaded(Slot slot);
    }

    /**
     * The status of the update reply picks between these two methods; success passes back the Slot
     * that was posted.
     */
    public interface CommentUpdateCallback {
        void onCommentUpdated(Slot slot);
        void onCommentUpdateFailed();
    }

    /**
     * Success and failure messages carry the raw JSON text of the reply. Errors carry the Volley
     * error text when they come from loadData, or the localized pay_network_error string when they
     * come from postData.
     */
    public interface PayCallback {
        void onPayError(String errorMessage);
        void onPaySuccess(String successMessage);
        void onPayFailed(String failMessage);
    }
}
