/*
 * Callbacks a MessageListener receives as list, detail, search, comment and topic data finish
 * loading. Some hand over the data itself, such as tips, hot words or comment requests. Others
 * pass only a key such as a list id, topic id or package name.
 */
package com.torsazo.appstore.core.view;

import com.torsazo.appstore.core.messagemgr.MessageListener;
import com.torsazo.appstore.entity.Option;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.manager.ListManagerBase;

import java.util.List;

/**
 * Data notices for the screens' controller: each names what was loaded into the list manager.
 */
public interface AppListView extends MessageListener
{
   void onHomePageLoaded();

   void onDiscoverLoaded();

   void onHistoryBannerLoaded();

   void onSubListLoaded();

   public void onPaidListLoaded();

   /**
    * The hot words arrive as Option items rather than WatchApp entries.
    */
   public void onHotwordsLoaded(List<Option> data);

   public void onSearchResultLoaded(AppListManager.SearchQuery query);

   void onAppDetailLoaded(AppListManager.AppItemEvent event);

   public void onSearchTipsLoaded(List<String> tips);

   public void onAppListLoaded(String listId);

   /**
    * Failures of every kind come through this single callback as an AppStatusEvent.
    */
   public void onLoadError(ListManagerBase.AppStatusEvent event);

   /**
    * Identified by a query id rather than by app.
    */
   public void onCommentsEnd(int queryId);

   public void onVersionListLoaded(WatchApp app);

   public void onLocalAppChanged(WatchApp app);

   public void onUserCommentLoaded(WatchApp app);

   public void onSpecialTopicLoaded(String topicId);

   public void onCommentsLoaded(AppListManager.ListRequest data);

   /**
    * Reports loading flags rather than loaded data.
    */
   void onLoadingStateChanged(ListManagerBase.ActionFlags flags);

   /**
    * Keyed by both the package name and the recommendation type.
    */
   public void onRecommendListLoaded(String packageName, String recommendType);

   void onLocalListChanged();
}
