/*
 * The stand-in store server's own endpoints (not the real service's): every answer is computed
 * from StoreData and the request, in the JSON shapes that AppRequestManager's parsers read.
 * Replies of /api are {"status": 0 = ok, "data": ...}; an unknown id answers a non-zero status.
 * Pages of lists, banner lists, recommendations and comments count from 1; the search's start_id
 * is the page index counted from 0.
 */
package com.torsazo.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

class StoreEndpoints {

    private final StoreServer server;
    private final StoreData data;

    StoreEndpoints(StoreServer server) {
        this.server = server;
        this.data = server.data();
    }

    void register() {
        server.route("/api/", this::api);
        server.route("/suggestion", ex -> StoreServer.json(ex, suggestions(StoreServer.request(ex).param("query"))));
        server.route("/mammon/doPay", ex -> StoreServer.json(ex, doPay(StoreServer.request(ex))));
        server.route("/img/", this::image);
        server.route("/page/", this::page);
        server.route("/latest/", ex -> StoreServer.reply(ex, 200, "application/vnd.android.package-archive",
                data.latestApk()));
    }

    private void api(HttpExchange ex) throws IOException {
        StoreServer.Request req = StoreServer.request(ex);
        String[] seg = req.path.substring("/api/".length()).split("/");
        String lang = "en-us".equals(req.param("language")) ? "en" : "zh";
        String wwid = req.param("wwid");
        Object reply;
        switch (seg[0]) {
            case "detail":
                reply = detail(data.app(Integer.parseInt(seg[1])), wwid, lang);
                break;
            case "detail_package":
                reply = detail(data.app(seg[1]), wwid, lang);
                break;
            case "sublist":
                if ("banner".equals(seg[1])) {
                    reply = bannerList(req, seg, wwid, lang);
                } else {
                    reply = list(seg[1], seg, wwid, lang);
                }
                break;
            case "applist":
                reply = list(seg[1], seg, wwid, lang);
                break;
            case "check_apps_version":
                reply = checkVersions(JSON.parseArray(req.text(), String.class), wwid, lang);
                break;
            case "recommendation":
                reply = recommendation(seg, wwid, lang);
                break;
            case "list_version":
                reply = versions(data.app(Integer.parseInt(req.param("appid"))), wwid, lang);
                break;
            case "category":
                reply = ok(categories(lang));
                break;
            case "history_banner":
                reply = ok(banners(false));
                break;
            case "search":
                reply = ok(apps(page(search(seg[1]), Integer.parseInt(req.param("start_id")) + 1,
                        Integer.parseInt(req.param("number"))), wwid, lang));
                break;
            case "hot_query":
                reply = ok(hotQueries());
                break;
            case "homepage":
                reply = ok(homepage(wwid, lang));
                break;
            case "get_user_paid_apps":
                reply = ok(apps(data.paidApps(req.param("user_wwid")), wwid, lang));
                break;
            case "special_topic":
                reply = topic(req.param("topic_id"), wwid, lang);
                break;
            case "get_all_comment":
                reply = comments(Integer.parseInt(req.param("appid")), Integer.parseInt(req.param("pageid")),
                        Integer.parseInt(req.param("num")));
                break;
            case "get_comment":
                reply = userComment(Integer.parseInt(req.param("appid")), Integer.parseInt(req.param("uid")));
                break;
            case "update_comment":
                reply = updateComment(req);
                break;
            case "get_pay_token":
                reply = payToken(wwid, req.param("apk_package_name"));
                break;
            case "check_app_paid":
                reply = data.isPaid(req.param("user_wwid"), req.param("apk_package_name"))
                        ? ok("paid") : error("not paid");
                break;
            case "latest.json":
                reply = latest();
                break;
            case "download":
                download(ex, req, Integer.parseInt(seg[1]));
                return;
            default:
                StoreServer.reply(ex, 404, "text/plain", new byte[0]);
                return;
        }
        StoreServer.json(ex, reply);
    }

    private static JSONObject ok(Object value) {
        JSONObject ret = new JSONObject();
        ret.put("status", 0);
        ret.put("data", value);
        return ret;
    }

    private static JSONObject error(String message) {
        JSONObject ret = new JSONObject();
        ret.put("status", 1);
        ret.put("msg", message);
        return ret;
    }

    /**
     * Items of a 1-based page; empty past the end.
     */
    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = (page - 1) * size;
        if (from < 0 || size <= 0 || from >= all.size()) {
            return Collections.emptyList();
        }
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private JSONObject detail(JSONObject app, String wwid, String lang) {
        if (app == null) {
            return error("no such app");
        }
        JSONObject ret = appJson(app, data.version(app, 0), wwid, lang);
        List<JSONObject> similar = similar(app);
        if (!similar.isEmpty()) {
            ret.put("recommend_list", apps(similar, wwid, lang));
        }
        return ok(ret);
    }

    private JSONObject list(String name, String[] seg, String wwid, String lang) {
        List<JSONObject> apps = listApps(name);
        if (apps == null) {
            return error("no such list");
        }
        return ok(apps(page(apps, Integer.parseInt(seg[2]), Integer.parseInt(seg[3])), wwid, lang));
    }

    /**
     * A named list of the data, the apps of a category by its id, or those of a special topic's
     * section as "{topic id}_{section index}".
     */
    private List<JSONObject> listApps(String name) {
        JSONArray ids = data.root.getJSONObject("lists").getJSONArray(name);
        if (name.matches("\\d+_\\d+")) {
            JSONObject topic = topic(name.split("_")[0]);
            int index = Integer.parseInt(name.split("_")[1]);
            if (topic != null && index < topic.getJSONArray("cate_list").size()) {
                ids = topic.getJSONArray("cate_list").getJSONObject(index).getJSONArray("apps");
            }
        }
        if (ids != null) {
            return appsOf(ids);
        }
        List<JSONObject> ret = new ArrayList<>();
        for (Object o : data.root.getJSONArray("categories")) {
            if (name.equals(((JSONObject) o).getString("id"))) {
                for (JSONObject app : data.apps()) {
                    if (name.equals(app.getString("category_id"))) {
                        ret.add(app);
                    }
                }
                return ret;
            }
        }
        return null;
    }

    private List<JSONObject> appsOf(JSONArray ids) {
        List<JSONObject> ret = new ArrayList<>();
        for (Object id : ids) {
            ret.add(data.app((Integer) id));
        }
        return ret;
    }

    private JSONObject bannerList(StoreServer.Request req, String[] seg, String wwid, String lang) {
        JSONObject banner = banner(Integer.parseInt(req.param("banner_id")));
        if (banner == null || !"banner_list".equals(banner.getString("type"))) {
            return error("no such banner list");
        }
        JSONObject ret = ok(apps(page(appsOf(banner.getJSONArray("apps")), Integer.parseInt(seg[2]), Integer.parseInt(seg[3])), wwid, lang));
        ret.put("image", data.url("/img/banner/" + banner.getIntValue("id") + ".png"));
        return ret;
    }

    private JSONObject checkVersions(List<String> packages, String wwid, String lang) {
        List<JSONObject> apps = new ArrayList<>();
        for (String pkg : packages) {
            JSONObject app = data.app(pkg);
            if (app != null) {
                apps.add(app);
            }
        }
        return ok(apps(apps, wwid, lang));
    }

    /**
     * recommendation/{list type}/{app id}/{page}/{size}/: the app's details page asks for its
     * "similar" list with the app's numeric id.
     */
    private JSONObject recommendation(String[] seg, String wwid, String lang) {
        JSONObject app = seg[2].matches("\\d+") ? data.app(Integer.parseInt(seg[2])) : data.app(seg[2]);
        if (app == null) {
            return error("no such app");
        }
        JSONObject ret = new JSONObject();
        ret.put("recommend_list", apps(page(similar(app), Integer.parseInt(seg[3]), Integer.parseInt(seg[4])),
                wwid, lang));
        return ok(ret);
    }

    /**
     * The other apps of the app's category.
     */
    private List<JSONObject> similar(JSONObject app) {
        List<JSONObject> ret = new ArrayList<>();
        for (JSONObject other : data.apps()) {
            if (other != app && other.getString("category_id").equals(app.getString("category_id"))) {
                ret.add(other);
            }
        }
        return ret;
    }

    private JSONObject versions(JSONObject app, String wwid, String lang) {
        if (app == null) {
            return error("no such app");
        }
        JSONArray ret = new JSONArray();
        for (Object version : app.getJSONArray("versions")) {
            ret.add(appJson(app, (JSONObject) version, wwid, lang));
        }
        return ok(ret);
    }

    private JSONArray categories(String lang) {
        JSONArray ret = new JSONArray();
        for (Object o : data.root.getJSONArray("categories")) {
            JSONObject category = (JSONObject) o;
            JSONObject item = new JSONObject();
            item.put("id", category.getIntValue("id"));
            item.put("category_name", category.getString(lang));
            ret.add(item);
        }
        return ret;
    }

    private JSONObject banner(int id) {
        for (Object o : data.root.getJSONArray("banners")) {
            if (((JSONObject) o).getIntValue("id") == id) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /**
     * All banners, or only those on the home page.
     */
    private JSONArray banners(boolean home) {
        JSONArray ret = new JSONArray();
        for (Object o : data.root.getJSONArray("banners")) {
            JSONObject banner = (JSONObject) o;
            if (home && !banner.getBooleanValue("home")) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("id", banner.getIntValue("id"));
            item.put("type", banner.getString("type"));
            item.put("image", data.url("/img/banner/" + banner.getIntValue("id") + ".png"));
            item.put("appid", banner.getIntValue("appid"));
            item.put("link_url", "banner_jump".equals(banner.getString("type"))
                    ? data.url("/page/" + banner.getIntValue("id")) : "");
            ret.add(item);
        }
        return ret;
    }

    private List<JSONObject> search(String query) {
        List<JSONObject> ret = new ArrayList<>();
        String q = query.toLowerCase(Locale.ROOT);
        for (JSONObject app : data.apps()) {
            if (app.getString("name").toLowerCase(Locale.ROOT).contains(q)) {
                ret.add(app);
            }
        }
        return ret;
    }

    private JSONArray suggestions(String query) {
        JSONArray ret = new JSONArray();
        for (JSONObject app : search(query == null ? "" : query)) {
            ret.add(app.getString("name"));
        }
        return ret;
    }

    /**
     * The five most downloaded apps' names.
     */
    private JSONArray hotQueries() {
        List<JSONObject> apps = data.apps();
        apps.sort((a, b) -> Integer.compare(b.getIntValue("download_count"), a.getIntValue("download_count")));
        JSONArray ret = new JSONArray();
        for (JSONObject app : apps.subList(0, Math.min(5, apps.size()))) {
            JSONObject item = new JSONObject();
            item.put("freq", app.getIntValue("download_count"));
            item.put("query", app.getString("name"));
            ret.add(item);
        }
        return ret;
    }

    private JSONArray homepage(String wwid, String lang) {
        JSONArray ret = new JSONArray();
        for (Object o : data.root.getJSONArray("homepage")) {
            JSONObject section = (JSONObject) o;
            String type = section.getString("type");
            JSONObject item = new JSONObject();
            item.put("type", type);
            item.put("title", section.getString("title"));
            if ("banner".equals(type)) {
                item.put("app_list", banners(true));
            } else if ("special_topic".equals(type)) {
                JSONArray topics = new JSONArray();
                for (Object t : data.root.getJSONArray("topics")) {
                    topics.add(topicJson((JSONObject) t));
                }
                item.put("app_list", topics);
            } else {
                item.put("app_list", apps(listApps(type), wwid, lang));
            }
            ret.add(item);
        }
        return ret;
    }

    private JSONObject topicJson(JSONObject topic) {
        JSONObject ret = new JSONObject();
        for (String key : Arrays.asList("id", "title", "subtitle", "description", "platform", "show_order",
                "time", "style")) {
            ret.put(key, topic.get(key));
        }
        ret.put("is_deleted", 0);
        ret.put("image_home", data.url("/img/topic/" + topic.getIntValue("id") + "_home.png"));
        ret.put("image_detail", data.url("/img/topic/" + topic.getIntValue("id") + "_detail.png"));
        return ret;
    }

    private JSONObject topic(String id) {
        for (Object o : data.root.getJSONArray("topics")) {
            if (((JSONObject) o).getString("id").equals(id)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private JSONObject topic(String id, String wwid, String lang) {
        JSONObject topic = topic(id);
        if (topic == null) {
            return error("no such topic");
        }
        JSONObject ret = topicJson(topic);
        if (!topic.containsKey("cate_list")) {
            // a topic not yet given any category is sent without the list
            return ok(ret);
        }
        JSONArray cates = new JSONArray();
        for (Object c : topic.getJSONArray("cate_list")) {
            JSONObject cate = new JSONObject();
            cate.put("topic_category_name", ((JSONObject) c).getString("topic_category_name"));
            cate.put("app_list", apps(appsOf(((JSONObject) c).getJSONArray("apps")), wwid, lang));
            cates.add(cate);
        }
        ret.put("cate_list", cates);
        return ok(ret);
    }

    private JSONObject comments(int appId, int page, int num) {
        List<JSONObject> all = data.comments(appId);
        int[] stars = new int[6];
        for (JSONObject c : all) {
            stars[Math.max(1, Math.min(5, c.getIntValue("score")))]++;
        }
        JSONObject starInfo = new JSONObject();
        for (int i = 1; i <= 5; i++) {
            starInfo.put("star" + i, stars[i]);
        }
        JSONArray list = new JSONArray();
        for (JSONObject c : page(all, page, num)) {
            JSONObject item = new JSONObject();
            item.put("avatar", data.url("/img/avatar/" + c.getIntValue("uid") + ".png"));
            item.put("content", c.getString("content"));
            item.put("nickname", c.getString("nickname"));
            item.put("score", c.getIntValue("score"));
            item.put("time", c.getLongValue("time"));
            item.put("uid", c.getIntValue("uid"));
            list.add(item);
        }
        JSONObject ret = new JSONObject();
        ret.put("average_score", String.format(Locale.ROOT, "%.1f", score(appId)));
        ret.put("comment_people", all.size());
        ret.put("star_info", starInfo);
        ret.put("comments", list);
        return ok(ret);
    }

    private float score(int appId) {
        List<JSONObject> all = data.comments(appId);
        float sum = 0;
        for (JSONObject c : all) {
            sum += c.getIntValue("score");
        }
        return all.isEmpty() ? 0 : sum / all.size();
    }

    private JSONObject userComment(int appId, int uid) {
        JSONObject ret = new JSONObject();
        ret.put("time", 0);
        for (JSONObject c : data.comments(appId)) {
            if (c.getIntValue("uid") == uid) {
                ret.put("time", c.getLongValue("time"));
                ret.put("content", c.getString("content"));
                ret.put("score", c.getIntValue("score"));
            }
        }
        return ok(ret);
    }

    private JSONObject updateComment(StoreServer.Request req) {
        JSONObject session = req.param("sessionid") == null ? null : data.sessions().get(req.param("sessionid"));
        if (session == null) {
            return error("session expired");
        }
        int score = Integer.parseInt(req.param("rating"));
        int appId = Integer.parseInt(req.param("appid"));
        if (data.app(appId) == null || score < 1 || score > 5) {
            return error("bad comment");
        }
        JSONObject comment = new JSONObject();
        comment.put("appid", appId);
        comment.put("uid", session.getIntValue("uid"));
        comment.put("nickname", session.getString("nickname"));
        comment.put("content", req.param("text"));
        comment.put("score", score);
        comment.put("time", System.currentTimeMillis() / 1000);
        data.putComment(comment);
        return ok(null);
    }

    private JSONObject payToken(String wwid, String packageName) {
        JSONObject app = data.app(packageName);
        if (wwid == null || wwid.isEmpty() || "null".equals(wwid) || app == null || !priced(app)) {
            return error("cannot create order");
        }
        JSONObject ret = new JSONObject();
        ret.put("token", data.createOrder(wwid, packageName));
        return ok(ret);
    }

    private JSONObject doPay(StoreServer.Request req) {
        JSONObject ret = new JSONObject();
        JSONObject order = data.order(req.param("token"));
        if (order == null) {
            ret.put("errCode", 1);
            ret.put("errMsg", "no such order");
            return ret;
        }
        JSONObject app = data.app(order.getString("package"));
        JSONObject result = new JSONObject();
        result.put("id", order.getString("id"));
        if ("1".equals(req.param("payType"))) {
            result.put("order_info", "out_trade_no=" + order.getString("id") + "&subject=" + app.getString("name")
                    + "&total_fee=" + app.getString("price"));
        } else if ("5".equals(req.param("payType"))) {
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            result.put("appid", req.param("appid"));
            result.put("partnerid", "store");
            result.put("prepayid", "wx" + req.param("token"));
            result.put("package", "Sign=WXPay");
            result.put("noncestr", req.param("token").substring(0, 16));
            result.put("timestamp", timestamp);
            result.put("sign", StoreData.md5((req.param("token") + timestamp).getBytes(StandardCharsets.UTF_8)));
        } else {
            ret.put("errCode", 2);
            ret.put("errMsg", "unknown pay type");
            return ret;
        }
        order.put("pay_type", req.param("payType"));
        ret.put("errCode", 0);
        ret.put("result", result.toJSONString());
        return ret;
    }

    private static boolean priced(JSONObject app) {
        return Float.parseFloat(app.getString("price")) > 0;
    }

    private JSONObject latest() {
        JSONObject latest = data.latest();
        JSONObject ret = new JSONObject();
        ret.put("created_at", latest.getString("created_at"));
        ret.put("number", latest.getIntValue("number"));
        ret.put("changelog", latest.getString("changelog"));
        ret.put("url", data.url("/latest/appstore_" + latest.getIntValue("number") + ".apk"));
        ret.put("size", data.latestApk().length);
        return ret;
    }

    private JSONArray apps(List<JSONObject> apps, String wwid, String lang) {
        JSONArray ret = new JSONArray();
        for (JSONObject app : apps) {
            ret.add(appJson(app, data.version(app, 0), wwid, lang));
        }
        return ret;
    }

    private JSONObject appJson(JSONObject app, JSONObject version, String wwid, String lang) {
        int id = app.getIntValue("id");
        JSONObject ret = new JSONObject();
        ret.put("id", id);
        ret.put("apk_package_name", app.getString("package"));
        ret.put("name", app.getString("name"));
        for (Object o : data.root.getJSONArray("categories")) {
            if (((JSONObject) o).getString("id").equals(app.getString("category_id"))) {
                ret.put("category_name", ((JSONObject) o).getString(lang));
            }
        }
        for (String key : Arrays.asList("company", "developer_name", "developer_email", "summary", "description",
                "editor_comment", "download_count", "create_time", "app_from", "support_hardware",
                "hardware_tips", "price")) {
            ret.put(key, app.get(key));
        }
        for (String key : Arrays.asList("version", "version_code", "changelog", "update_time", "file_size",
                "apk_md5")) {
            ret.put(key, version.get(key));
        }
        ret.put("logo_url", data.url("/img/icon/" + id + ".png"));
        JSONArray shots = new JSONArray();
        for (int i = 1; i <= app.getIntValue("screenshots"); i++) {
            JSONObject shot = new JSONObject();
            shot.put("pic_url", data.url("/img/shot/" + id + "_" + i + ".png"));
            shots.add(shot);
        }
        ret.put("snapshot_pic", shots);
        ret.put("score", Math.round(score(id) * 10) / 10f);
        if (priced(app)) {
            ret.put("app_pay_status", data.isPaid(wwid, app.getString("package")) ? "paid" : "not_paid");
        }
        return ret;
    }

    /**
     * The APK of an app version, whole or from a Range's first byte on (206). A priced app's APK
     * only for a user (wwid) who has paid for it: others get 402.
     */
    private void download(HttpExchange ex, StoreServer.Request req, int appId) throws IOException {
        String versionCode = req.param("apk_version_code");
        byte[] apk = data.apk(appId, versionCode == null ? 0 : Integer.parseInt(versionCode));
        if (apk == null) {
            StoreServer.reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        JSONObject app = data.app(appId);
        if (priced(app) && !data.isPaid(req.param("wwid"), app.getString("package"))) {
            StoreServer.reply(ex, 402, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            StoreServer.reply(ex, 200, "application/vnd.android.package-archive", apk);
            return;
        }
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        int from = Integer.parseInt(bounds[0].trim());
        int to = bounds[1].trim().isEmpty() ? apk.length - 1 : Math.min(apk.length - 1, Integer.parseInt(bounds[1].trim()));
        if (from >= apk.length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
            StoreServer.reply(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + apk.length);
        StoreServer.reply(ex, 206, "application/vnd.android.package-archive", Arrays.copyOfRange(apk, from, to + 1));
    }

    /**
     * A plain PNG of one colour taken from its name: /img/{icon|shot|banner|topic|avatar}/{name}.png,
     * with anything after ".png" (the app's size suffix) ignored.
     */
    private void image(HttpExchange ex) throws IOException {
        String[] seg = StoreServer.request(ex).path.substring("/img/".length()).split("/");
        int[] size;
        switch (seg[0]) {
            case "icon":
                size = new int[] {96, 96};
                break;
            case "shot":
                size = new int[] {160, 160};
                break;
            case "avatar":
                size = new int[] {64, 64};
                break;
            case "banner":
            case "topic":
                size = new int[] {320, 150};
                break;
            default:
                StoreServer.reply(ex, 404, "text/plain", new byte[0]);
                return;
        }
        String name = seg.length > 1 ? seg[1].split("\\.png")[0] : "";
        BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(((seg[0] + name).hashCode() & 0xff) / 256f, 0.55f, 0.8f));
        g.fillRect(0, 0, size[0], size[1]);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        StoreServer.reply(ex, 200, "image/png", out.toByteArray());
    }

    /**
     * The page a banner_jump banner links to.
     */
    private void page(HttpExchange ex) throws IOException {
        JSONObject banner = banner(Integer.parseInt(StoreServer.request(ex).path.substring("/page/".length())));
        if (banner == null) {
            StoreServer.reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String html = "<html><body><h1>" + banner.getString("title") + "</h1><img src=\"/img/banner/"
                + banner.getIntValue("id") + ".png\"></body></html>";
        StoreServer.reply(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
