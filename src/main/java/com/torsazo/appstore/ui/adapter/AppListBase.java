/*
 * Protected base adapter that passes seven nulls to TabPagerAdapter, plus a callback adding a
 * hasMore query to TabbedPageHost.
 */
package com.torsazo.appstore.ui.adapter;

import com.torsazo.appstore.ui.fragment.TabbedPageHost;

public class AppListBase extends TabPagerAdapter {

  protected AppListBase() {
    super(null, null, null, null, null, null, null);
  }


  public interface AppListCallback extends TabbedPageHost {

    boolean hasMore();
  }
}
