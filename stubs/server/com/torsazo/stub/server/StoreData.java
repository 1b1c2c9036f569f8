/*
 * The stand-in store server's data (not the real service's): store-data.json from the class path,
 * plus what the server keeps while it runs (orders, paid apps, sessions, new comments) and the
 * generated APK bytes of every app version with their MD5.
 *
 * store-data.json: categories [{id, zh, en}], apps [{id, package, name, category_id, ...,
 * price, screenshots (count), versions [{version_code, version, changelog, update_time}]}]
 * (newest version first), lists {name: [app ids]}, homepage [{type, title}], banners [{id, type,
 * title, home, appid | apps}], topics [{id, title, ..., cate_list [{topic_category_name, apps}]}]
 * (a topic without cate_list is sent without the list),
 * comments [{appid, uid, nickname, content, score, time}], paid [{user_wwid, package}],
 * latest {number, changelog, created_at}.
 */
package com.torsazo.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StoreData {

    final JSONObject root;
    private final StoreServer server;
    private final List<JSONObject> comments = new CopyOnWriteArrayList<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> apks = new ConcurrentHashMap<>();

    private StoreData(JSONObject root, StoreServer server) {
        this.root = root;
        this.server = server;
        for (Object o : root.getJSONArray("comments")) {
            comments.add((JSONObject) o);
        }
        for (Object o : root.getJSONArray("paid")) {
            JSONObject p = (JSONObject) o;
            markPaid(p.getString("user_wwid"), p.getString("package"));
        }
        for (JSONObject app : apps()) {
            for (Object o : app.getJSONArray("versions")) {
                JSONObject version = (JSONObject) o;
                byte[] apk = buildApk(app.getString("package"), version.getIntValue("version_code"),
                        version.getString("version"), app.getIntValue("id"));
                apks.put(app.getIntValue("id") + "/" + version.getIntValue("version_code"), apk);
                version.put("file_size", apk.length);
                version.put("apk_md5", md5(apk));
            }
        }
    }

    static StoreData load(StoreServer server) {
        try (InputStream in = StoreData.class.getResourceAsStream("store-data.json")) {
            if (in == null) {
                throw new IllegalStateException("store-data.json is not on the class path");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new StoreData(JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8)), server);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The special topics; a test may add one. */
    public JSONArray topics() {
        return root.getJSONArray("topics");
    }

    public List<JSONObject> apps() {
        List<JSONObject> ret = new ArrayList<>();
        for (Object o : root.getJSONArray("apps")) {
            ret.add((JSONObject) o);
        }
        return ret;
    }

    public JSONObject app(int id) {
        for (JSONObject app : apps()) {
            if (app.getIntValue("id") == id) {
                return app;
            }
        }
        return null;
    }

    public JSONObject app(String packageName) {
        for (JSONObject app : apps()) {
            if (app.getString("package").equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    /**
     * The given version of an app, the newest one for 0; null when the app has no such version.
     */
    public JSONObject version(JSONObject app, int versionCode) {
        for (Object o : app.getJSONArray("versions")) {
            JSONObject version = (JSONObject) o;
            if (versionCode == 0 || version.getIntValue("version_code") == versionCode) {
                return version;
            }
        }
        return null;
    }

    /**
     * The APK bytes of an app version (0 = newest), null when there is none. Their MD5 is the
     * version's apk_md5.
     */
    public byte[] apk(int appId, int versionCode) {
        JSONObject app = app(appId);
        JSONObject version = app == null ? null : version(app, versionCode);
        return version == null ? null : apks.get(appId + "/" + version.getIntValue("version_code"));
    }

    /**
     * The store's own newest version {number, changelog, created_at}; its APK is latestApk().
     */
    public JSONObject latest() {
        return root.getJSONObject("latest");
    }

    public byte[] latestApk() {
        return buildApk("com.torsazo.appstore", latest().getIntValue("number"), "", 0);
    }

    /**
     * Comments of an app, newest first.
     */
    public List<JSONObject> comments(int appId) {
        List<JSONObject> ret = new ArrayList<>();
        for (JSONObject c : comments) {
            if (c.getIntValue("appid") == appId) {
                ret.add(c);
            }
        }
        ret.sort((a, b) -> Long.compare(b.getLongValue("time"), a.getLongValue("time")));
        return ret;
    }

    /**
     * Stores a user's comment on an app, replacing the user's earlier one.
     */
    public void putComment(JSONObject comment) {
        for (JSONObject c : comments) {
            if (c.getIntValue("appid") == comment.getIntValue("appid")
                    && c.getIntValue("uid") == comment.getIntValue("uid")) {
                comments.remove(c);
            }
        }
        comments.add(comment);
    }

    /**
     * Logged-in sessions by session id, each {uid, wwid, nickname}: the account endpoints keep
     * them; a comment is stored only for a known session.
     */
    public Map<String, JSONObject> sessions() {
        return sessions;
    }

    /**
     * Records that a user has paid for an app: what the payment provider would confirm. Nothing in
     * the server calls it after loading; a test's own call does.
     */
    public void markPaid(String wwid, String packageName) {
        paid.add(wwid + "/" + packageName);
    }

    public boolean isPaid(String wwid, String packageName) {
        return paid.contains(wwid + "/" + packageName);
    }

    public List<JSONObject> paidApps(String wwid) {
        List<JSONObject> ret = new ArrayList<>();
        for (JSONObject app : apps()) {
            if (isPaid(wwid, app.getString("package"))) {
                ret.add(app);
            }
        }
        return ret;
    }

    /**
     * Opens an order of a user for an app and returns its token.
     */
    public String createOrder(String wwid, String packageName) {
        String token = UUID.randomUUID().toString().replace("-", "");
        JSONObject order = new JSONObject();
        order.put("id", String.valueOf(orders.size() + 1));
        order.put("user_wwid", wwid);
        order.put("package", packageName);
        orders.put(token, order);
        return token;
    }

    public JSONObject order(String token) {
        return token == null ? null : orders.get(token);
    }

    String url(String path) {
        return "http://" + server.host() + path;
    }

    private static byte[] buildApk(String packageName, int versionCode, String versionName, long seed) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            ZipEntry manifest = new ZipEntry("META-INF/store.properties");
            manifest.setTime(1514764800000L);
            zip.putNextEntry(manifest);
            zip.write(("package=" + packageName + "\nversionCode=" + versionCode
                    + "\nversionName=" + versionName + "\n").getBytes(StandardCharsets.UTF_8));
            ZipEntry classes = new ZipEntry("classes.dex");
            classes.setTime(1514764800000L);
            zip.putNextEntry(classes);
            byte[] filler = new byte[48 * 1024];
            new Random(seed * 1000 + versionCode).nextBytes(filler);
            zip.write(filler);
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
