/*
 * The stand-in account server (not the real service), under /account/ of StoreServer: users with
 * the encoded passwords the app sends, captchas (nothing is sent: a test reads the issued captcha
 * with AccountEndpoints.of(server).captcha(phoneOrEmail); addUser seeds a user), sessions kept
 * in StoreData.sessions(), account info and logout. Answers are {"status":
 * "success"|"error"|"expired", "err_msg", "err_code" (1 = already signed up), "result"}, the
 * shapes of the app's ResponseBean, MailResponseBean and LoginResponseBean. Third-party sign-in is not rebuilt.
 *
 *   POST login {phone|email, password}          -> result {session_id, uid, wwid, nick_name, head_url, phone, email}
 *   POST captcha/phone {phone, type}            GET captcha/email?email=&usage=   (type/usage: register, reset_pwd)
 *   POST captcha/check {phone, captcha}         marks the phone checked for its captcha's type
 *   POST register {phone|email, password, captcha}
 *   POST pwd/reset {phone, password} after a checked reset captcha, or {email, password, captcha}
 *   GET  info/get?sessionId=                    POST logout {session_id}
 */
package com.torsazo.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class AccountEndpoints {
    private static final Map<StoreServer, AccountEndpoints> INSTANCES = new WeakHashMap<>();

    private final StoreServer server;
    private final SecureRandom random = new SecureRandom();
    /** Users by phone or e-mail. */
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** Issued captchas by phone or e-mail: {captcha, type}. */
    private final Map<String, JSONObject> captchas = new ConcurrentHashMap<>();
    /** Phones whose reset captcha has been checked. */
    private final Map<String, Boolean> resetChecked = new ConcurrentHashMap<>();
    private int nextUid = 3001;

    private AccountEndpoints(StoreServer server) {
        this.server = server;
    }

    public static void register(StoreServer server) {
        AccountEndpoints endpoints = new AccountEndpoints(server);
        synchronized (INSTANCES) {
            INSTANCES.put(server, endpoints);
        }
        server.route("/account/", endpoints::handle);
    }

    public static AccountEndpoints of(StoreServer server) {
        synchronized (INSTANCES) {
            return INSTANCES.get(server);
        }
    }

    /**
     * The last captcha issued for a phone or e-mail, null if none is open.
     */
    public String captcha(String phoneOrEmail) {
        JSONObject issued = captchas.get(phoneOrEmail);
        return issued == null ? null : issued.getString("captcha");
    }

    private void handle(HttpExchange ex) throws IOException {
        StoreServer.Request req = StoreServer.request(ex);
        JSONObject body = "POST".equals(req.method) && req.body.length > 0 ? JSON.parseObject(req.text()) : new JSONObject();
        String phone = body.getString("phone");
        String key = phone != null ? phone : body.getString("email");
        Object reply;
        switch (req.path.substring("/account/".length())) {
            case "login":
                reply = login(key, body.getString("password"));
                break;
            case "captcha/phone":
                reply = issueCaptcha(phone, body.getString("type"));
                break;
            case "captcha/email":
                reply = issueCaptcha(req.param("email"), req.param("usage"));
                break;
            case "captcha/check":
                reply = checkCaptcha(phone, body.getString("captcha"));
                break;
            case "register":
                reply = signUp(key, body.getString("password"), body.getString("captcha"));
                break;
            case "pwd/reset":
                reply = resetPassword(key, body.getString("password"), phone == null ? body.getString("captcha") : null);
                break;
            case "info/get":
                reply = info(req.param("sessionId"));
                break;
            case "logout":
                reply = server.data().sessions().remove(String.valueOf(body.getString("session_id"))) != null
                        ? status("success", null) : status("expired", "Not logged in");
                break;
            default:
                StoreServer.reply(ex, 404, "text/plain", new byte[0]);
                return;
        }
        StoreServer.json(ex, reply);
    }

    private synchronized JSONObject login(String key, String password) {
        JSONObject user = key == null ? null : users.get(key);
        if (user == null || !user.getString("password").equals(password)) {
            return status("error", "Wrong account or password");
        }
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        JSONObject session = new JSONObject();
        session.put("uid", user.getIntValue("uid"));
        session.put("wwid", user.getString("wwid"));
        session.put("nickname", user.getString("nick_name"));
        server.data().sessions().put(sessionId, session);
        return result(sessionId, user);
    }

    private JSONObject issueCaptcha(String key, String type) {
        boolean known = key != null && users.containsKey(key);
        if ("register".equals(type) && known) {
            JSONObject reply = status("error", "Already signed up");
            reply.put("err_code", 1);
            return reply;
        }
        if (!"register".equals(type) && !known) {
            return status("error", "No such account");
        }
        JSONObject issued = new JSONObject();
        issued.put("captcha", String.format("%06d", random.nextInt(1000000)));
        issued.put("type", type);
        captchas.put(key, issued);
        return status("success", null);
    }

    private boolean captchaMatches(String key, String captcha, String type) {
        JSONObject issued = key == null ? null : captchas.get(key);
        return issued != null && issued.getString("captcha").equals(captcha) && issued.getString("type").equals(type);
    }

    private JSONObject checkCaptcha(String phone, String captcha) {
        JSONObject issued = phone == null ? null : captchas.get(phone);
        if (issued == null || !issued.getString("captcha").equals(captcha)) {
            return status("error", "Wrong verification code");
        }
        if ("reset_pwd".equals(issued.getString("type"))) {
            captchas.remove(phone);
            resetChecked.put(phone, true);
        }
        return status("success", null);
    }

    private synchronized JSONObject signUp(String key, String password, String captcha) {
        if (users.containsKey(String.valueOf(key))) {
            JSONObject reply = status("error", "Already signed up");
            reply.put("err_code", 1);
            return reply;
        }
        if (!captchaMatches(key, captcha, "register")) {
            return status("error", "Wrong verification code");
        }
        captchas.remove(key);
        addUser(key, password);
        return status("success", null);
    }

    /**
     * Signs up a user as the register endpoint does, for a test that starts from an account.
     */
    public synchronized void addUser(String phoneOrEmail, String encodedPassword) {
        int uid = nextUid++;
        JSONObject user = new JSONObject();
        user.put("uid", uid);
        user.put("wwid", String.valueOf(100000 + uid));
        user.put(phoneOrEmail.contains("@") ? "email" : "phone", phoneOrEmail);
        user.put("password", encodedPassword);
        users.put(phoneOrEmail, user);
    }

    private JSONObject resetPassword(String key, String password, String emailCaptcha) {
        JSONObject user = key == null ? null : users.get(key);
        boolean allowed = emailCaptcha == null ? resetChecked.remove(String.valueOf(key)) != null
                : captchaMatches(key, emailCaptcha, "reset_pwd") && captchas.remove(key) != null;
        if (user == null || !allowed) {
            return status("error", "Verify your account first");
        }
        user.put("password", password);
        return status("success", null);
    }

    private JSONObject info(String sessionId) {
        JSONObject session = sessionId == null ? null : server.data().sessions().get(sessionId);
        if (session != null) {
            for (JSONObject user : users.values()) {
                if (user.getIntValue("uid") == session.getIntValue("uid")) {
                    return result(sessionId, user);
                }
            }
        }
        return status("expired", "Not logged in");
    }

    private static JSONObject result(String sessionId, JSONObject user) {
        JSONObject result = new JSONObject();
        result.put("session_id", sessionId);
        result.put("uid", String.valueOf(user.getIntValue("uid")));
        result.put("wwid", user.getString("wwid"));
        result.put("nick_name", user.getString("nick_name"));
        result.put("head_url", user.getString("head_url"));
        result.put("phone", user.getString("phone"));
        result.put("email", user.getString("email"));
        JSONObject reply = status("success", null);
        reply.put("result", result);
        return reply;
    }

    private static JSONObject status(String status, String message) {
        JSONObject reply = new JSONObject();
        reply.put("status", status);
        reply.put("err_msg", message);
        return reply;
    }
}
