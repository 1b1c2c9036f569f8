/*
 * Display callbacks for download progress, speed and size, each passed as one int.
 */
package com.torsazo.appstore.core.view;

import com.torsazo.appstore.core.messagemgr.MessageListener;

public interface ProgressView extends MessageListener
{
   public void showProgress(int progress);

   public void showSpeed(int speed);

   public void showSize(int size);
}
