/*
 * Fetches the first page of one section and publishes it to the list manager. start shows loading
 * and asks for page 1 of the section given by type and id. onSectionLoaded hides loading at once,
 * then in a MessageManager task builds a new AppGroup whose app nodes are converted and passes it
 * to setSubList. Request errors report the get_fail string.
 */
package com.torsazo.appstore.module.data;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.entity.AppGroup;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.Node;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.module.network.BaseLoader;

/**
 * Fetches the first section page and publishes a copy of the group with its app nodes converted.
 */
public class SubListRequest extends BaseLoader
    implements Response.ErrorListener, AppRequestManager.SectionCallback {

  String id;
  /**
   * This String field hides BaseLoader's int type, so inside this class type is the section type;
   * the loader id is still reachable as id.
   */
  String type;

  public SubListRequest(String type, String id, int loaderId,
      AppListManager listManager) {
    super(loaderId, listManager);
    this.id = id;
    this.type = type;
  }

  @Override public void onErrorResponse(VolleyError error) {
    onError(TorsazoStoreApp.getInstance().getResources().getString(R.string.get_fail));
  }

  public void start() {
    showLoading();
    // id must be a decimal integer string, or Integer.valueOf throws NumberFormatException. This
    // always requests page 1 with 20 items.
    AppRequestManager.getInstance().loadBannerApps(type, Integer.valueOf(id), 1, 20, this, this);
  }

  @Override public void onSectionLoaded(final AppGroup group) {
    // Loading is hidden before the group is built, not after it is published.
    hideLoading();
    MessageManager.getInstance().post(new MessageManager.MessageTask() {
      @Override public void run() {
        // A new group is built instead of changing the received one. Only the id, type, title,
        // summary and children are carried over.
        AppGroup gi = new AppGroup();
        gi.setId(group.getId());
        gi.setType(group.getType());
        gi.setGroupTitle(group.getGroupTitle());
        gi.setSummary(group.getSummary());
        for (Node node : group.getChildren()) {
          // Nodes typed "type_app" must be AppInfo instances, or the cast fails. Other nodes are
          // added unchanged.
          if ("type_app".equals(node.getType())) {
            AppInfo info = (AppInfo) node;
            // getConverter creates a new converter for each app node.
            gi.addChild(getConverter().convert(info));
          } else {
            gi.addChild(node);
          }
        }
        listManager.setSubList(gi);
      }
    });
  }
}
