package com.torsazo.log.util;

import android.annotation.SuppressLint;
import android.os.Process;
import android.text.TextUtils;

import com.torsazo.android.common.utils.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility class of analytics sdk.
 */
public final class Utils {

  @SuppressLint("SimpleDateFormat")
  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

  /**
   * Returns true if string s is blank (null, "" or "   ")
   */
  public static boolean isBlank(CharSequence s) {
    // getTrimmedLength ignores leading and trailing whitespace, so "   " counts as blank.
    return TextUtils.isEmpty(s) || TextUtils.getTrimmedLength(s) == 0;
  }

  public static void logDebug(final String message, final Object... args) {
    Logger.debug("LogSDK", message, args);
  }

  public static void logError(final Throwable e, final String message, final Object... args) {
    // The message is formatted here, so args must match its format specifiers or String.format
    // throws.
    Logger.debug("LogSDK", String.format(message, args), e);
  }

  private static class NamedThread extends Thread {
    private static final AtomicInteger threadCounter = new AtomicInteger(1);

    public NamedThread(Runnable r) {
      // The counter is static, so names are unique across all factories: Analytics-1, Analytics-2,
      // and so on.
      super(r, "Analytics-" + threadCounter.getAndIncrement());
    }

    @Override
    public void run() {
      // setThreadPriority affects the calling thread, so it must run inside the new thread rather
      // than in the constructor.
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
      super.run();
    }
  }

  /**
   * A ThreadFactory implementation, which will name new threads.
   */
  public static class NamedThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
      return new NamedThread(r);
    }
  }

  public static class SingleThreadExecutor extends ThreadPoolExecutor {
    public SingleThreadExecutor() {
      // With an unbounded queue the pool never grows past its one core thread, so tasks run one at
      // a time in submission order.
      super(1, 2, 0, TimeUnit.MILLISECONDS,
          new LinkedBlockingQueue<Runnable>(),
          new NamedThreadFactory());
    }
  }

  /**
   * A Map implementation that will do nothing if a put is performed without a
   * non-null Object as Key and a non-null Object as Value
   */
  public static class NullableConcurrentHashMap<K, V>
      extends ConcurrentHashMap<K, V> {

    /**
     * Invokes the superclass constructors
     */
    public NullableConcurrentHashMap() {
      super();
    }

    /**
     * Invokes the superclass constructor
     */
    public NullableConcurrentHashMap(Map<? extends K, ? extends V> map) {
      super(map);
    }

    @Override
    public V put(K key, V value) {
      // ConcurrentHashMap rejects null keys and values; this put drops such entries and returns
      // null instead. Only put is guarded.
      return ((key != null && value != null)
          ? super.put(key, value)
          : null);
    }
  }
}
