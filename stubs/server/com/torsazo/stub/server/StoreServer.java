/*
 * Stand-in for the app store's servers (not the real service): a small HTTP server on
 * 127.0.0.1 that answers the store API that AppRequestManager calls, computed from the data in
 * store-data.json (see StoreData) and the request. Tests and the start command run it in-process.
 *
 * API:
 *   StoreServer server = StoreServer.start();  running on 127.0.0.1, ephemeral port
 *   server.host()                  "127.0.0.1:<port>", the value of the app's "server_host" setting
 *   server.route(prefix, handler)  adds another area's endpoints; start() registers those of
 *                                  AccountEndpoints, FeedbackEndpoints and LogEndpoints
 *   server.requests()              every request received so far, oldest first
 *   server.data()                  the loaded store data (orders, comments, APK bytes and MD5s ...)
 *   server.stop()
 * Helpers for endpoint files: StoreServer.request(exchange) gives the recorded Request of the
 * exchange (with its parameters), StoreServer.json(exchange, value) answers JSON.
 *
 * Paths (all http, GET unless noted):
 *   /api/...            the store API, see StoreEndpoints
 *   /suggestion?query=  search suggestions (ApiConfig suggestionUrl)
 *   /api/latest.json    the store's own latest version (ApiConfig latestAppsUrl)
 *   /mammon/doPay       POST, pay order of a token (ApiConfig payHost)
 *   /img/..., /page/..., /latest/...  images, banner pages, the store's own APK
 */
package com.torsazo.stub.server;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StoreServer {

    /**
     * One received request. Parameters come from the query and, for form posts, from the body.
     */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final byte[] body;
        private final Map<String, String> params = new LinkedHashMap<>();

        Request(String method, String path, String query, byte[] body, boolean form) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            parse(query);
            if (form) {
                parse(text());
            }
        }

        private void parse(String s) {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (!params.containsKey(key)) {
                    params.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query);
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final StoreData data;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * The Request of each exchange being answered. Not an exchange attribute: the JDK keeps those
     * in the context's map, which all exchanges of a path prefix (such as /api/) share.
     */
    private static final Map<HttpExchange, Request> RECORDED = new ConcurrentHashMap<>();

    private StoreServer(HttpServer http, ExecutorService executor) {
        this.http = http;
        this.executor = executor;
        this.data = StoreData.load(this);
    }

    public static StoreServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "store-server");
                t.setDaemon(true);
                return t;
            });
            http.setExecutor(executor);
            StoreServer server = new StoreServer(http, executor);
            new StoreEndpoints(server).register();
            AccountEndpoints.register(server);
            FeedbackEndpoints.register(server);
            LogEndpoints.register(server);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String host() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public void route(String pathPrefix, final HttpHandler handler) {
        http.createContext(pathPrefix, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    record(exchange);
                    handler.handle(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    RECORDED.remove(exchange);
                    exchange.close();
                }
            }
        });
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public StoreData data() {
        return data;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void record(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), body.toByteArray(),
                type != null && type.contains("x-www-form-urlencoded"));
        requests.add(request);
        RECORDED.put(exchange, request);
        // the handler reads the body again
        exchange.setStreams(new ByteArrayInputStream(request.body), null);
    }

    public static Request request(HttpExchange exchange) {
        return RECORDED.get(exchange);
    }

    public static void json(HttpExchange exchange, Object value) throws IOException {
        reply(exchange, 200, "application/json; charset=utf-8",
                JSON.toJSONString(value).getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange exchange, int code, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }
}
