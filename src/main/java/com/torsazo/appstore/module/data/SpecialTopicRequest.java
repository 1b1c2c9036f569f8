/*
 * Loads one special topic by its id and hands the result to the list manager and the AppListView
 * observer. start shows loading and sends the request, passing this object as both the result
 * callback and the Volley error listener. onTopicLoaded does its work in a MessageManager task: it
 * stores the AppDetail under topicId, then posts an OBSERVER_APP_STATE message that tells the view
 * and hides loading. A failed request reports the get_fail string for this loader's id.
 */
package com.torsazo.appstore.module.data;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.core.messagemgr.MessageID;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.view.AppListView;
import com.torsazo.appstore.entity.AppDetail;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.module.network.BaseLoader;

/**
 * Fetches the detail for one package and stores it under that package name.
 */
public class SpecialTopicRequest extends BaseLoader
    implements Response.ErrorListener, AppRequestManager.TopicCallback {

  /**
   * Used both as the request key and as the key the result is stored under.
   */
  String topicId;

  public SpecialTopicRequest(String topicId, int loaderId,
      AppListManager listManager) {
    super(loaderId, listManager);
    this.topicId = topicId;
  }

  @Override public void onErrorResponse(VolleyError error) {
    onError(TorsazoStoreApp.getInstance().getResources().getString(R.string.get_fail));
  }

  public void start() {
    showLoading();
    AppRequestManager.getInstance().loadTopic(topicId, this, this);
  }

  @Override public void onTopicLoaded(final AppDetail detail) {
    MessageManager.getInstance().post(new MessageManager.MessageTask() {
      @Override public void run() {
        // Stored before the message is posted, so the view update below can find the result
        // under topicId.
        listManager.putSpecialTopic(topicId, detail, getConverter());
        // Loading is hidden when the OBSERVER_APP_STATE message is delivered.
        MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE,
            new MessageManager.MessageObserver<AppListView>() {
              @Override public void onMessage() {
                observer.onSpecialTopicLoaded(topicId);
                hideLoading();
              }
            });
      }
    });
  }
}
