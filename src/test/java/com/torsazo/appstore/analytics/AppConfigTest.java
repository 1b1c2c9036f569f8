/*
 * Checks that analytics events reach the log collector on the host named by the "server_host"
 * preference, and that an event whose upload failed goes out with a later upload. setHost rewrites
 * that preference. The StoreServer keeps what it receives, read back through LogEndpoints.events,
 * and awaitEvents polls it. The failure tests first point the host at a socket that hangs up, or
 * at an HTTP server answering 500. They then switch back to the StoreServer and send a second
 * event that should carry the first one along.
 */
package com.torsazo.appstore.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.torsazo.assistant.account.tracking.AccountTracker;
import com.torsazo.feedback.ui.type.FeedSubListActivity;
import com.torsazo.stub.server.LogEndpoints;
import com.torsazo.stub.server.StoreServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    private StoreServer server;
    private Application app;

    @Before
    public void setUp() {
        server = StoreServer.start();
        app = RuntimeEnvironment.getApplication();
        // Every test starts pointed at the working collector. The failure tests override this and
        // restore it themselves.
        setHost(server.host());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void setHost(String host) {
        // commit writes synchronously, so the next event sent already sees the new host.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_host", host).commit();
    }

    /** The collected events that have this value under key, once one has arrived. */
    private List<JSONObject> awaitEvents(String key, String value) throws InterruptedException {
        List<JSONObject> found = new ArrayList<>();
        // Polls up to 400 times, every 25 ms, for about 10 seconds, and stops after the first pass
        // that finds a match. On a timeout it returns an empty list, which the callers' size
        // checks then reject. Each pass scans every recorded line, so a duplicated event shows up
        // as a count of 2.
        for (int i = 0; i < 400 && found.isEmpty(); i++) {
            Thread.sleep(25);
            for (String line : LogEndpoints.events(server)) {
                // Each recorded line is one JSON event.
                JSONObject event = JSON.parseObject(line);
                if (value.equals(event.getString(key))) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    @Test
    public void pageEventOfAScreenReachesTheCollector() throws Exception {
        // Running the screen through to destroy ends its visit, after which exactly one "feedback"
        // page event with a duration is expected.
        Robolectric.buildActivity(FeedSubListActivity.class).setup().pause().stop().destroy();
        List<JSONObject> events = awaitEvents("page", "feedback");
        assertEquals(1, events.size());
        JSONObject event = events.get(0);
        assertEquals("appstore", event.getString("product"));
        assertTrue(event.containsKey("duration"));
    }

    @Test
    public void eventsThatCouldNotBeSentGoWithTheNextUpload() throws Exception {
        // Port 0 picks a free port. The 10 second timeout makes accept fail rather than hang if no
        // upload ever comes.
        try (ServerSocket broken = new ServerSocket(0)) {
            broken.setSoTimeout(10000);
            setHost("127.0.0.1:" + broken.getLocalPort());
            AccountTracker.getInstance().trackEvent("first", "login", null);
            // the collector hangs up on every try
            try (Socket s = broken.accept()) {
                // closed unanswered
            }
            // The listener is closed before the host changes, so this port accepts no further
            // connection.
            broken.close();
            setHost(server.host());
            AccountTracker.getInstance().trackEvent("second", "login", null);
        }
        // "second" is awaited first. Once it has arrived, "first" must have gone with it exactly
        // once, neither lost nor sent twice.
        assertEquals(1, awaitEvents("event", "second").size());
        assertEquals(1, awaitEvents("event", "first").size());
    }

    @Test
    public void eventsTheCollectorRefusedGoWithTheNextUpload() throws Exception {
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final CountDownLatch refused = new CountDownLatch(1);
        refusing.createContext("/", ex -> {
            // The body is drained before answering, so the client gets a complete 500 response and
            // not a broken connection.
            while (ex.getRequestBody().read() != -1) {
                // the whole request is read before the answer
            }
            // A length of -1 sends the response with no body.
            ex.sendResponseHeaders(500, -1);
            ex.close();
            refused.countDown();
        });
        refusing.start();
        try {
            setHost("127.0.0.1:" + refusing.getAddress().getPort());
            AccountTracker.getInstance().trackEvent("refused", "login", null);
            // The latch proves the refused upload happened before the host is switched back. The
            // finally block stops the server even when this wait fails.
            assertTrue(refused.await(10, TimeUnit.SECONDS));
        } finally {
            refusing.stop(0);
        }
        setHost(server.host());
        AccountTracker.getInstance().trackEvent("accepted", "login", null);
        assertEquals(1, awaitEvents("event", "accepted").size());
        // The refused event must arrive exactly once, together with the accepted one.
        assertEquals(1, awaitEvents("event", "refused").size());
    }
}
