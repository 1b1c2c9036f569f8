/*
 * Lets a screen show loading, no-network and empty-data states and reload.
 */
package com.torsazo.appstore.core.view;

import com.torsazo.appstore.core.messagemgr.MessageListener;

public interface StateView extends MessageListener
{

   void showLoading(boolean isShow);

   void showState(boolean isNoNetwork, boolean hasData);

   void reload();

}
