/*
 * Collects JSON events from onEvent into a synchronized pending list, and schedules one upload run
 * on a single background thread per event. A run that finds the list empty, or the strategy
 * unavailable, does nothing and leaves the events for a later run. Otherwise it moves the whole
 * list into a batch under the list's lock and writes it through a BatchWriter. On an IOException
 * it puts the batch back at the front, so the order of events is kept.
 */
package com.torsazo.appstore.analytics;

import android.content.Context;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.log.EventSink;
import com.torsazo.log.strategy.BatchWriter;
import com.torsazo.log.strategy.TransferUploadStrategy;
import com.torsazo.log.strategy.UploadStrategy;
import com.torsazo.log.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The app's event sink: trackers hand it their events, and it uploads them in batches through the
 * log package's upload strategy, on one background thread, whenever the network is up. Events that
 * could not be sent wait for the next upload.
 */
public class AppConfig implements EventSink {
    private static AppConfig instance;

    private final UploadStrategy strategy;
    private final Executor executor = new Utils.SingleThreadExecutor();
    /**
     * The list is synchronized because onEvent runs on callers' threads while upload runs on the
     * executor.
     */
    private final List<String> pending = Collections.synchronizedList(new ArrayList<String>());

    private AppConfig(Context context) {
        strategy = new TransferUploadStrategy(context.getApplicationContext());
    }

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context);
        }
        return instance;
    }

    @Override
    public void onEvent(String jsonEvent) {
        pending.add(jsonEvent);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        });
    }

    private void upload() {
        // Several queued runs can follow one another; later ones find the list already emptied and
        // return here.
        if (pending.isEmpty() || !strategy.isAvailable()) {
            return;
        }
        List<String> batch;
        // Copying and clearing under one lock means an event added between the two steps is
        // neither lost nor sent twice.
        synchronized (pending) {
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        try {
            BatchWriter writer = strategy.createWriter(null);
            writer.beginBatch();
            for (String event : batch) {
                writer.emit(event);
            }
            writer.endBatch();
            writer.close();
        } catch (IOException e) {
            Logger.warn("AppConfig", "upload failed, keep " + batch.size() + " events: " + e);
            // Re-inserting at index 0 keeps older events first: a failed batch [a, b] with c added
            // meanwhile leaves [a, b, c].
            pending.addAll(0, batch);
        }
    }
}
