/*
 * Builds the home screen data in the list manager. start() either requests categories, sending the
 * manifest channel and the app version code, or, when categories are already held, goes straight
 * to the homepage groups. onCategoriesLoaded prepends a banner entry and a home page entry, stores
 * the list, and chains the homepage request only when no groups are held. onHomepageLoaded stores
 * the groups and copies the children of the group titled "banner" into bannerItem. Every path that
 * completes ends by posting onDiscoverLoaded to OBSERVER_APP_STATE observers.
 */
package com.torsazo.appstore.module.data;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.core.messagemgr.MessageID;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.view.AppListView;
import com.torsazo.appstore.entity.AppGroup;
import com.torsazo.appstore.entity.Category;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.module.network.BaseLoader;
import com.torsazo.appstore.util.CollectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the home screen. If no category list is held yet, it first fetches categories, and the
 * homepage groups follow from that. Otherwise it fetches only the homepage groups.
 */
public class DiscoverRequest extends BaseLoader implements Response.ErrorListener,
        AppRequestManager.CategoryCallback, AppRequestManager.HomepageCallback {

    /**
     * Kept so onHomepageLoaded can attach the banner group's children to the same entry the list
     * shows.
     */
    private Category bannerItem;
    /**
     * Used only to read the home page title string.
     */
    private Context context;
    /**
     * Supplies the manifest metadata and the versionCode for the category request. On that path
     * its applicationInfo.metaData must be non-null, since get is called on it directly.
     */
    private PackageInfo packageInfo;

    public DiscoverRequest(PackageInfo packageInfo, int loaderId, AppListManager listManager, Context context) {
        super(loaderId, listManager);
        this.packageInfo = packageInfo;
        this.context = context;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Failures of both the category request and the homepage request arrive here.
        showError(TorsazoStoreApp.getInstance().getResources().getString(R.string.get_fail));
    }

    public void start() {
        startLoading();
        // Categories are fetched only when the list manager holds no apps. A later start() goes
        // straight to the homepage request.
        if (CollectionUtil.isNullOrEmpty(listManager.getCategories())) {
            Map<String, String> param = new HashMap<>();
            Object object = packageInfo.applicationInfo.metaData.get("UMENG_CHANNEL");
            // "source" is null when the manifest has no UMENG_CHANNEL entry.
            param.put("source", object == null ? null : object.toString());
            // versionCode is sent as its decimal string.
            param.put("version_code", String.valueOf(packageInfo.versionCode));
            AppRequestManager.getInstance().loadCategories(param, this, this);
        } else {
            // This loader serves as both callbacks here, as in the chained request in
            // onCategoriesLoaded.
            AppRequestManager.getInstance().loadHomepage(this, this);
        }
    }

    @Override
    public void onCategoriesLoaded(final List<Category> categories) {
        MessageManager.getInstance().post(new MessageManager.MessageTask() {
            @Override
            public void run() {
                // the banner entry goes first, followed by the home page entry
                bannerItem = new Category(2147483644 , "banner");
                // Both inserts use index 0, so the final order is banner, home page, then the
                // server's categories.
                categories.add(0,new Category(Integer.MAX_VALUE, context.getResources().getString(R.string.home_page)));
                // The two index-0 inserts shift the server's first category to index 2.
                categories.add(0 , bannerItem);
                // The callback's list is changed in place and then stored, so it must accept add.
                // The raw cast passes it on as it is.
                listManager.setCategories((List) categories);
                // The homepage request is chained here only when no groups are held yet. Otherwise
                // the cached groups are reused and the view is just notified.
                if (CollectionUtil.isNullOrEmpty(listManager.getGroups())){
                    // Passes this loader as both callbacks, so onHomepageLoaded handles the
                    // result.
                    AppRequestManager.getInstance().loadHomepage(DiscoverRequest.this, DiscoverRequest.this);
                }else {
                    MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageManager.MessageObserver<AppListView>() {
                        @Override
                        public void onMessage() {
                            observer.onDiscoverLoaded();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onHomepageLoaded(final List<AppGroup> groups) {
        MessageManager.getInstance().post(new MessageManager.MessageTask() {
            @Override
            public void run() {
                // The groups and the converter are stored first, and the banner search then reads
                // the groups back from the manager.
                listManager.setGroups(groups, getConverter());
                if (!CollectionUtil.isNullOrEmpty(listManager.getGroups())){
                    for (AppGroup group : listManager.getGroups()){
                        if ("banner".equals(group.getGroupTitle())){
                            // If homepage groups arrive before any category load has built
                            // bannerItem, the banner nodes are not set. Only the first group
                            // titled "banner" is used.
                            if (bannerItem != null){
                                bannerItem.clearChildren();
                                // The banner's children are replaced rather than extended, so a
                                // repeated homepage load does not duplicate them.
                                bannerItem.addChildren(group.getChildren());
                            }
                            break;
                        }
                    }
                }
                MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageManager.MessageObserver<AppListView>() {
                    @Override
                    public void onMessage() {
                        observer.onDiscoverLoaded();
                    }
                });
            }
        });
    }
}
