package com.torsazo.appstore.core.view;

import com.torsazo.appstore.core.messagemgr.MessageListener;
import com.torsazo.appstore.entity.Option;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.manager.ListManagerBase;

import java.util.List;

/**
 * A list screen implements these; loading, retry, no-network, empty and login states are separate
 * calls.
 */
public interface AppListView extends MessageListener
{
   void showLoadingIndicator();

   void hideLoadingIndicator();

   void showRetry();

   void showNoNetwork();

   public void showLogin();

   /**
    * The list arrives as Option items rather than WatchApp entries.
    */
   public void showAppList(List<Option> data);

   public void showSubList(AppListManager.SearchQuery query);

   void showRecommendList(AppListManager.AppItemEvent event);

   public void showTags(List<String> tags);

   public void showToast(String msg);

   public void showDetail(AppListManager.AppStatusEvent app);

   public void updateProgress(int loadProgress);

   public void showApp(WatchApp app);

   public void updateApp(WatchApp app);

   public void showInstalled(WatchApp app);

   /**
    * Receives an error code string rather than display text.
    */
   public void showError2(String errorCode);

   public void showBanners(ListManagerBase.ListRequest data);

   void showComments(ListManagerBase.ActionFlags flags);

   public void showMessage(String message, String messageTip);

   void showEmpty();
}
