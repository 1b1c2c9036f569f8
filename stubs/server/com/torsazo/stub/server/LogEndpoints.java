/*
 * The stand-in event collector (not the real service), at /events of StoreServer: POST /events
 * with a gzipped text body of JSON events, one a line, answers 200; a body that is not gzip gets
 * 400. What it received stays in server.requests(), and events(server) gives the event lines.
 */
package com.torsazo.stub.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class LogEndpoints {
    private static final String PATH = "/events";

    public static void register(final StoreServer server) {
        server.route(PATH, ex -> {
            try {
                lines(StoreServer.request(ex));
                StoreServer.reply(ex, 200, "text/plain", new byte[0]);
            } catch (IOException e) {
                StoreServer.reply(ex, 400, "text/plain", new byte[0]);
            }
        });
    }

    /**
     * The events received so far, one JSON object each, oldest first.
     */
    public static List<String> events(StoreServer server) {
        List<String> ret = new ArrayList<>();
        for (StoreServer.Request request : server.requests()) {
            if ("POST".equals(request.method) && request.path.equals(PATH)) {
                try {
                    ret.addAll(lines(request));
                } catch (IOException ignored) {
                    // not gzip: answered 400
                }
            }
        }
        return ret;
    }

    private static List<String> lines(StoreServer.Request request) throws IOException {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(request.body));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        List<String> ret = new ArrayList<>();
        for (String line : new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
            if (!line.isEmpty()) {
                ret.add(line);
            }
        }
        return ret;
    }
}
