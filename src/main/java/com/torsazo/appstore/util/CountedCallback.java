/*
 * Runs a listener once, when countDown reaches the target or fire is called first; fire clears the
 * listener under a lock, so later calls do nothing.
 */
package com.torsazo.appstore.util;

import java.util.concurrent.atomic.AtomicInteger;

public final class CountedCallback {

    private AtomicInteger counter;
    private int target;
    private Listener listener;

    public CountedCallback(int target, Listener listener) {
        this.counter = new AtomicInteger();
        Preconditions.checkArgument(listener != null, "Listener cannot be null");
        this.target = target;
        this.listener = listener;
    }

    public void countDown() {
        int n = counter.addAndGet(1);
        // Equality, not >=, so a target of zero never fires by counting.
        if (n == target) {
            fire();
        }
    }

    public synchronized void fire() {
        if (listener != null) {
            Listener temp = listener;
            listener = null;
            temp.onTriggered();
        }
    }

    public interface Listener {
        void onTriggered();
    }
}
