package com.torsazo.appstore.core.view;

import com.torsazo.appstore.core.messagemgr.MessageListener;
import com.torsazo.appstore.entity.WatchApp;

/**
 * Per-app callbacks for status, message and update notices, plus a count.
 */
public interface AppActionView extends MessageListener
{
   public void showAppStatus(WatchApp app);

   public void showAppMessage(WatchApp app, String msg);

   public void showAppUpdate(WatchApp app);

   public void showCount(int count);
}
