/*
 * Counts nested acquire and release calls under a lock, calling onBusy when the count rises from
 * zero to one and onIdle when it returns to zero.
 */
package com.torsazo.appstore;

public class AppLifecycleCounter {

  private int count = 0;
  ForegroundListener listener;

  public AppLifecycleCounter(TorsazoStoreApp app) {
    this.listener = app;
  }

  public synchronized void acquire() {
    count++;
    if (count == 1) {
      this.listener.onBusy();
    }
  }

  public synchronized void release() {
    count--;
    if (count == 0) {
      this.listener.onIdle();
    }
  }

  public interface ForegroundListener {
    public void onIdle();

    public void onBusy();
  }
}
