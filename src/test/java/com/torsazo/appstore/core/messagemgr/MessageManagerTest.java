/*
 * Checks how MessageManager delivers messages. A message posted to a group from any thread reaches
 * each registered StateView on the main looper, only once that looper runs, and never after the
 * listener unregisters. Listeners removed during a dispatch are skipped, while the rest still get
 * the message. Listener records the thread of each showLoading call and can run a hook inside it.
 */
package com.torsazo.appstore.core.messagemgr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torsazo.appstore.core.view.StateView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessageManagerTest {

    private static class Listener implements StateView {
        final List<String> calls = new ArrayList<String>();
        final String name;
        Runnable onLoading;

        Listener(String name) {
            this.name = name;
        }

        @Override public void showLoading(boolean isShow) {
            // Each call records only whether it ran on the main looper's thread.
            calls.add(Thread.currentThread() == Looper.getMainLooper().getThread() ? "main" : "other");
            if (onLoading != null) onLoading.run();
        }
        @Override public void showState(boolean isNoNetwork, boolean hasData) {}
        @Override public void reload() {}
    }

    private static void postLoading(int group) {
        MessageManager.getInstance().post(group, new MessageManager.MessageObserver<StateView>() {
            @Override
            public void onMessage() {
                // observer comes from MessageObserver, and the test expects it to be the listener
                // being notified.
                observer.showLoading(true);
            }
        });
    }

    @Test
    public void listenerGetsTheMessageOnTheMainLooper() throws Exception {
        Listener listener = new Listener("a");
        MessageManager.getInstance().register(MessageID.OBSERVER_APP, listener);
        Thread sender = new Thread(() -> postLoading(MessageID.OBSERVER_APP));
        sender.start();
        sender.join();
        // Posting from another thread delivers nothing until the main looper runs.
        assertEquals(0, listener.calls.size());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listener.calls.size());
        assertEquals("main", listener.calls.get(0));

        MessageManager.getInstance().unregister(MessageID.OBSERVER_APP, listener);
        // After unregistering, a new post leaves the count at 1.
        postLoading(MessageID.OBSERVER_APP);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listener.calls.size());
    }

    @Test
    public void unregisteringDuringADispatchIsSafe() {
        final Listener first = new Listener("first");
        final Listener second = new Listener("second");
        final Listener third = new Listener("third");
        // the first listener removes itself and the next one while the message is being delivered
        first.onLoading = () -> {
            MessageManager.getInstance().unregister(MessageID.OBSERVER_APP_STATE, first);
            MessageManager.getInstance().unregister(MessageID.OBSERVER_APP_STATE, second);
        };
        MessageManager.getInstance().register(MessageID.OBSERVER_APP_STATE, first);
        MessageManager.getInstance().register(MessageID.OBSERVER_APP_STATE, second);
        MessageManager.getInstance().register(MessageID.OBSERVER_APP_STATE, third);

        postLoading(MessageID.OBSERVER_APP_STATE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, first.calls.size());
        // second was removed before its turn and is skipped, while third still gets the message.
        assertEquals(0, second.calls.size());
        assertEquals(1, third.calls.size());
        // The manager is a shared singleton, so third is removed to leave the group empty for
        // other tests; first and second removed themselves.
        MessageManager.getInstance().unregister(MessageID.OBSERVER_APP_STATE, third);
    }
}
