/*
 * Starts one background HandlerThread on construction and exposes a Handler for posting work to
 * it.
 */
package com.torsazo.appstore.core.messagemgr;

import android.os.Handler;
import android.os.HandlerThread;

/**
 *  提供一份统一的消息处理线程
 */
public final class ThreadMessageHandler
{
   private HandlerThread thread = null;
   private Handler handler = null;

   public Handler getHandler()
   {
      return handler;
   }

   public ThreadMessageHandler()
   {
      thread = new HandlerThread("core.ThreadMessageHandler");
      // Must run before getLooper, which gives null for an unstarted thread.
      thread.start();
      handler = new Handler(thread.getLooper());
   }

}
