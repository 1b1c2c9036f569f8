/*
 * The stand-in feedback server (not the real service), under /rest/feedbacks2/ of StoreServer:
 * POST /rest/feedbacks2/{name} with a gzipped FeedbackProto.Request (Content-Encoding gzip,
 * application/x-protobuf) answers a FeedbackProto.Response whose feedback id is the number of
 * feedbacks taken so far; a body that is not a gzipped request gets 400. What it received stays
 * in server.requests(), and feedbacks(server) decodes it.
 */
package com.torsazo.stub.server;

import com.torsazo.be.feedbackhub.FeedbackProto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class FeedbackEndpoints {
    private static final String PATH = "/rest/feedbacks2/";

    public static void register(final StoreServer server) {
        server.route(PATH, ex -> {
            try {
                decode(StoreServer.request(ex));
            } catch (IOException e) {
                StoreServer.reply(ex, 400, "text/plain", new byte[0]);
                return;
            }
            FeedbackProto.Response response = FeedbackProto.Response.newBuilder()
                    .setFeedback(FeedbackProto.Feedback.newBuilder().setId(feedbacks(server).size()))
                    .build();
            StoreServer.reply(ex, 200, "application/x-protobuf", response.toByteArray());
        });
    }

    /**
     * The feedbacks received so far, oldest first.
     */
    public static List<FeedbackProto.FeedbackRequest> feedbacks(StoreServer server) {
        List<FeedbackProto.FeedbackRequest> ret = new ArrayList<>();
        for (StoreServer.Request request : server.requests()) {
            if ("POST".equals(request.method) && request.path.startsWith(PATH)) {
                try {
                    ret.add(decode(request).getFeedback());
                } catch (IOException ignored) {
                    // not a feedback: answered 400
                }
            }
        }
        return ret;
    }

    private static FeedbackProto.Request decode(StoreServer.Request request) throws IOException {
        return FeedbackProto.Request.parseFrom(new GZIPInputStream(new ByteArrayInputStream(request.body)));
    }
}
