/*
 * Callbacks about a WatchApp's download state, progress and messages, plus the download list's
 * item count.
 */
package com.torsazo.appstore.core.view;

import com.torsazo.appstore.core.messagemgr.MessageListener;
import com.torsazo.appstore.entity.WatchApp;

public interface AppActionView extends MessageListener
{
   public void onDownloadStateChanged(WatchApp app);

   public void onAppMessage(WatchApp app, String msg);

   public void onDownloadProgressChanged(WatchApp app);

   public void onDownloadListChanged(int count);
}
