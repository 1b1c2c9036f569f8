/*
 * Shows one app's detail page: version, source, update time, an expandable description and
 * changelog, a row of snapshot images and up to three recommended apps. getHostView inflates the
 * layout once, caches its child views and attaches this object to the user controller, which later
 * delivers the app through setApp. setApp hands it to bindAppDetail, which binds all sections on
 * the UI thread. The expand flags, the snapshot URL list and the soft-reference view map are
 * shared between the binders and the click listeners. saveState and onLegacyUpdate detach from the
 * controller, and onLegacyUpdate also drops the root view so the next getHostView inflates it
 * again.
 */
package com.torsazo.appstore.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torsazo.appstore.AppBuildInfo;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.activity.BigPictureActivity;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppListController.DetailInfoView;
import com.torsazo.appstore.controllers.AppListController.ItemActions;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.entity.AppGroup;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.stats.StatsTracker;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.ui.actionbar.ActionBarHost;
import com.torsazo.appstore.ui.adapter.AppListBase.AppListCallback;
import com.torsazo.appstore.ui.adapter.TabPagerAdapter.PageInfo;
import com.torsazo.appstore.ui.adapter.TabPagerAdapter.PageListener;
import com.torsazo.appstore.ui.image.FifeImageView;
import com.torsazo.appstore.ui.layout.ListLayoutConfig;
import com.torsazo.appstore.ui.view.AppCommentScoreView;
import com.torsazo.appstore.ui.view.TextEllipse;
import com.torsazo.appstore.util.CollectionUtil;
import com.torsazo.appstore.util.ExtraStore;
import com.torsazo.appstore.util.ViewHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppDetailView implements View.OnClickListener, DetailInfoView, AppListCallback {

    /**
     * Whether the description is currently expanded. bindAppInfo resets it to false, and
     * introClickListener flips it.
     */
    boolean introExpanded = false;
    /**
     * Changelog counterpart of introExpanded, reset by bindAppInfo and flipped by
     * changelogClickListener.
     */
    boolean changelogExpanded = false;

    private final Context context;
    private final LayoutInflater inflater;
    private View rootView;
    private WatchApp appInfo;
    /**
     * Snapshot URLs rewritten to the preview size, in the same order as the app's own snapshot
     * list. Their positions are what the snapshot click sends as the start index.
     */
    private ArrayList<String> snapshotUrls;
    /**
     * Snapshot image views keyed by sized URL. Soft references let the views be reclaimed, so each
     * lookup in bindSnapshots must check for a cleared reference.
     */
    private HashMap<String, SoftReference<FifeImageView>> snapshotViews;
    private TextEllipse introEllipse;
    private ScrollView scrollPanel;
    private View changelogPanel;
    private TextEllipse changelogEllipse;
    private LinearLayout snapshotPanel;
    private TextView fromText;
    private TextView versionText;
    private TextView updateTimeText;
    private ImageView introArrow;
    private ImageView changelogArrow;

    private View recommendList;
    private View recommendDivider;
    private TextView recommendMore;
    private TextView recommendTitle;
    private List<RelativeLayout> recommendItems;
    private ItemActions callbacks;


    private AppListController dataController;

    /**
     * Guards attach/detach so the controller sees this view at most once between register and
     * unregister.
     */
    private boolean registered = false;
    private boolean loaded = false;
    private boolean active = false;

    private final PageListener listener;


    protected final NavigationManager navigator;
	/**
	 * Returned unchanged by getRequestParameter, so the controller can tell which app this view
	 * asks for.
	 */
	String requestParameter;

    /**
     * Shared by the three recommend icon panels and the "more" text. bindRecommend tags each icon
     * panel with its AppInfo, and that tag tells the two cases apart here.
     */
    View.OnClickListener recommendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Icon tap: opens the tapped recommended app, passing the icon view along with the
            // app.
            if (view.getId() == R.id.item_icon_panel) {
                com.torsazo.appstore.entity.AppInfo info = (com.torsazo.appstore.entity.AppInfo) view
                        .getTag();
                navigator.openAppInfo(info, view.findViewById(R.id.item_icon), "detail_recomment", "");
            } else {
                // "More" tap: uses the first group, the same one bindRecommend shows, logs the
                // jump from this detail page and opens that group's full list.
                AppGroup recommendgroup = (AppGroup) appInfo.appInfo.getGroups().get(0);
                StatsTracker.getInstance()
                        .logPageJump(new StatsTracker.ListPage("recommend_list", "recommend_list"),
                                new StatsTracker.ListPage("detail", appInfo.getPackageName()));
                navigator.openRecommendList(recommendgroup.getId(), recommendgroup.getType(),
                        String.valueOf(appInfo.appInfo.getAppId()));
            }
        }
    };

    /**
     * Opens the full-screen viewer. It sends the app's original snapshot URLs and the position of
     * the tapped view's sized URL, which bindSnapshots stored as the view's tag. The two lists
     * share one order, so the position picks the same picture in both.
     */
    private View.OnClickListener snapshotClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            UsageTracker.logBigPictureInAppPage(context.getApplicationContext());
            Intent intent = new Intent(context, BigPictureActivity.class);
            intent.putStringArrayListExtra("bigPicURLList",
                    (ArrayList<String>) appInfo.appInfo.getSnapshotUrls());
            intent.putExtra("num_id",
                    snapshotUrls.indexOf(v.getTag()));
            context.startActivity(intent);
        }
    };

    /**
     * Toggles the description only when TextEllipse reports more text than fits. The arrow points
     * up while expanded and down while collapsed.
     */
    private View.OnClickListener introClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (introEllipse.needExpand()) {
                if (introExpanded == false) {
                    if (null != introEllipse) {
                        introEllipse.expand();
                        introExpanded = true;
                        introArrow.setImageResource(R.drawable.btn_arrow_up_selector);
                    }
                } else {
                    if (null != introEllipse) {
                        introExpanded = false;
                        introEllipse.collapse();
                        introArrow.setImageResource(R.drawable.btn_arrow_down_selector);
                    }
                }
            }
        }
    };
    /**
     * Same toggle as introClickListener, applied to the changelog text and its arrow.
     */
    private View.OnClickListener changelogClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (changelogEllipse.needExpand()) {
                if (changelogExpanded == false) {
                    if (null != changelogEllipse) {
                        changelogEllipse.expand();
                        changelogExpanded = true;
                        changelogArrow.setImageResource(R.drawable.btn_arrow_up_selector);
                    }
                } else {
                    if (null != changelogEllipse) {
                        changelogExpanded = false;
                        changelogEllipse.collapse();
                        changelogArrow.setImageResource(R.drawable.btn_arrow_down_selector);
                    }
                }
            }
        }
    };


    @Override
    public void setCallbacks(Object callbacks) {
        // The argument must be an ItemActions, or the cast throws ClassCastException.
        this.setDetailCallbacks((ItemActions) callbacks);
    }

    /**
     * Only stores its arguments and looks up the controller. No views exist until getHostView is
     * first called.
     */
    public AppDetailView(String requestParameter, Context context, NavigationManager navigator,
            LayoutInflater inflater, PageInfo pageInfo, ActionBarHost actionBarHost,
            PageListener listener, ListLayoutConfig listLayoutConfig) {
        this.navigator = navigator;
        this.listener = listener;
        this.inflater = inflater;
        this.context = context;
        // The app context must be a TorsazoStoreApp, or this cast fails at construction.
        this.dataController = ((TorsazoStoreApp) context.getApplicationContext()).getUserController();
		this.requestParameter = requestParameter;
    }

    // True once the content has been scrolled up from its initial top position.
    @Override
    public boolean hasMore() {
        // Before getHostView has run there is no panel, so this reports nothing scrolled.
        if (scrollPanel == null) {
            return false;
        }
        // Compares the first child's top on screen with the panel's top plus padding and the
        // child's top margin. For example, with the panel at y=200, padding 10 and margin 6, the
        // threshold is 216. Unscrolled, the child sits at 216 and the result is false. After a 50
        // px scroll it sits at 166, and the result is true.
        View topChild = scrollPanel.getChildAt(0);
        int[] childLocation = new int[2];
        topChild.getLocationOnScreen(childLocation);
        int topChildScrollPosition = childLocation[1];
        int scrollPadding = scrollPanel.getPaddingTop();
        // The cast requires the child's layout params to be FrameLayout params, as ScrollView
        // assigns them.
        scrollPadding += ((FrameLayout.LayoutParams) topChild.getLayoutParams()).topMargin;

        int[] panelLocation = new int[2];
        scrollPanel.getLocationOnScreen(panelLocation);
        int scrollListInitBottom = panelLocation[1];
        return topChildScrollPosition < scrollListInitBottom + scrollPadding;
    }

    @Override
    public void setActive(boolean isActive) {

    }

    @Override
    public void onLegacyUpdate() {
        // Drops the cached snapshot views, detaches from the controller and forgets the root view,
        // so the next getHostView call inflates a new layout and registers again.
        active = false;
        if (snapshotViews != null) {
            snapshotViews.clear();
        }
        unregister();
        rootView = null;
    }

    @Override
    public ExtraStore saveState() {

        // Detaches first so no app update arrives while the state is saved. Then it releases the
        // bitmaps of any snapshot views that have not yet been reclaimed.
        unregister();
        if (snapshotViews != null && snapshotViews.size() > 0) {
            for (Map.Entry<String, SoftReference<FifeImageView>> entry : snapshotViews.entrySet()) {
                if (entry.getValue().get() != null) {
                    entry.getValue().get().clearImage();
                }
            }
        }
        // Nothing is saved, and restoreState does nothing either.
        return null;
    }

    @Override
    public void restoreState(ExtraStore savedState) {

    }

    @Override
    public void setHeaderExpanded(boolean expanded) {

    }

    @Override
    public View getHostView() {
        // Lazy creation: everything in this block, registration included, runs only on the first
        // call after construction or after onLegacyUpdate.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.app_store_detail, null);
            scrollPanel = (ScrollView) rootView
                    .findViewById(R.id.app_detail_fram_scroll_panel);
            introEllipse = (TextEllipse) rootView
                    .findViewById(R.id.app_detail_intro_expend);
            snapshotPanel = (LinearLayout) rootView
                    .findViewById(R.id.app_detail_img_panel);
            introArrow = (ImageView) rootView
                    .findViewById(R.id.ellipse_arrow);
            fromText = (TextView) rootView
                    .findViewById(R.id.app_from);
            changelogPanel = rootView
                    .findViewById(R.id.app_detail_changelog_panel);
            changelogArrow = (ImageView) rootView
                    .findViewById(R.id.changelog_ellipse_arrow);
            changelogEllipse = (TextEllipse) rootView
                    .findViewById(R.id.app_detail_changelog_expend);
            versionText = (TextView) rootView
                    .findViewById(R.id.app_version);
            updateTimeText = (TextView) rootView
                    .findViewById(R.id.app_update_time);
            rootView.findViewById(R.id.app_history_version).setOnClickListener(
                    this);
            // Clears any placeholder children from the layout. bindSnapshots fills the panel
            // later.
            snapshotPanel.removeAllViews();

            recommendItems = new ArrayList<RelativeLayout>();
            // The three fixed recommend slots. bindRecommend fills them by position, so their
            // order sets the display order.
            recommendItems.add((RelativeLayout) rootView.findViewById(R.id.recommend_list_card_item_1));
            recommendItems.add((RelativeLayout) rootView.findViewById(R.id.recommend_list_card_item_2));
            recommendItems.add((RelativeLayout) rootView.findViewById(R.id.recommend_list_card_item_3));
            recommendMore = (TextView) rootView.findViewById(R.id.recommend_list_more);
            recommendMore.setOnClickListener(recommendClickListener);
            recommendTitle = (TextView) rootView.findViewById(R.id.recommend_list_title);
            recommendDivider = rootView.findViewById(R.id.commend_list_divider);
            recommendList = rootView.findViewById(R.id.recommend_list);
            // Kept hidden until bindRecommend finds a recommend group.
            recommendList.setVisibility(View.GONE);

            // Must run before any bind, because bindRecommend reads the RecommendHolder stored as
            // each slot's tag.
            initRecommendHolders(recommendItems);

            // Registers last, once every view field is set, so the controller cannot deliver an
            // app to half-built views.
            register();
        }
        return rootView;
    }

    public void register() {
        if (!registered) {
            dataController.attach(this);
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            dataController.detach(this);
            registered = false;
        }
    }

    public void bindAppDetail(final WatchApp appInfo) {
        // A null app is ignored and the page keeps its current content. The context must be an
        // Activity for the cast and for runOnUiThread.
        if (appInfo != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppDetailView.this.appInfo = appInfo;

                    // bindAppInfo must come before bindSnapshots because it creates the new
                    // snapshotViews map that bindSnapshots reads.
                    bindAppInfo();
                    bindRecommend();
                    // Whether the text overflows is only known after layout, so the check waits
                    // for the first pre-draw. The listener removes itself so the check runs once
                    // per bind. The arrow becomes visible only when the text needs expanding.
                    introEllipse.getViewTreeObserver().addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    introEllipse.getViewTreeObserver().removeOnPreDrawListener(
                                            this);
                                    if (introEllipse.needExpand()) {
                                        introExpanded = false;
                                        introArrow.setVisibility(View.VISIBLE);
                                        introArrow.setImageResource(R.drawable.btn_arrow_down_selector);
                                    }
                                    return true;// 如果为false,onDraw不会执行
                                }
                            });
                    changelogEllipse.getViewTreeObserver().addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    changelogEllipse.getViewTreeObserver().removeOnPreDrawListener(
                                            this);
                                    if (changelogEllipse.needExpand()) {
                                        changelogExpanded = false;
                                        changelogArrow.setVisibility(View.VISIBLE);
                                        changelogArrow.setImageResource(R.drawable.btn_arrow_down_selector);
                                    }
                                    return true;// 如果为false,onDraw不会执行
                                }
                            });
                    if (AppDetailView.this.appInfo.appInfo.getSnapshotUrls() != null
                            && AppDetailView.this.appInfo.appInfo.getSnapshotUrls().size() != 0) {

                        // Each original URL is rebuilt for the preview dimensions. A list with
                        // three snapshots therefore gives three sized URLs in the same order.
                        snapshotUrls = new ArrayList<String>(AppDetailView.this.appInfo.appInfo.getSnapshotUrls()
                                .size());
                        int w = context
                                .getResources().getDimensionPixelSize(
                                        R.dimen.app_snapshot_review_width);
                        int h = context.getResources().getDimensionPixelSize(
                                R.dimen.app_snapshot_review_heigh);

                        for (String url : AppDetailView.this.appInfo.appInfo.getSnapshotUrls()) {
                            snapshotUrls.add(ViewHelper.buildSizedImageUrl(url, w, h));
                        }
                        bindSnapshots();
                    }
                }
            });
        }
    }

    private void bindRecommend() {
        // With no groups, both the list and its divider are hidden. Otherwise only the first group
        // is shown.
        if (CollectionUtil.isNullOrEmpty(appInfo.appInfo.getGroups())) {
            recommendList.setVisibility(View.GONE);
            recommendDivider.setVisibility(View.GONE);
        } else {
            recommendList.setVisibility(View.VISIBLE);
            recommendDivider.setVisibility(View.VISIBLE);
            AppGroup appGroup = (AppGroup) appInfo.appInfo.getGroups().get(0);
            recommendTitle.setText(appGroup.getId());
            recommendMore.setOnClickListener(recommendClickListener);

            List<com.torsazo.appstore.entity.Node> nodeList = appGroup.getChildren();
            // Fills up to three slots. When the group has fewer children, the remaining slots
            // become INVISIBLE and keep their space. For example, with two children, slots 0 and 1
            // show apps and slot 2 stays blank.
            for (int i = 0; i < 3; i++) {
                if (i < nodeList.size()) {
                    RecommendHolder holder = ((RecommendHolder) recommendItems.get(i).getTag());
                    recommendItems.get(i).setVisibility(View.VISIBLE);
                    // Every child shown here must be an AppInfo, or the cast throws.
                    com.torsazo.appstore.entity.AppInfo info = (com.torsazo.appstore.entity.AppInfo) appGroup
                            .getChildren().get(i);
                    // The name text shows getReleaseNotes(), and the count below is built from
                    // getDownloadCount() as the code maps them.
                    holder.nameText.setText(info.getReleaseNotes());
                    holder.iconImage.setDefaultDrawable(context.getResources().getDrawable(
                            R.drawable.app_online_default));
                    // The icon image is loaded from getSummary(). The default drawable shows until
                    // it arrives.
                    holder.iconImage.setImage(info.getSummary(), true);
                    holder.scoreView.setScore(info.getRating());
                    holder.downloadCountText.setText(WatchApp.formatDownloadCount(String
                            .valueOf(info.getDownloadCount())) + context.getString(R.string.app_detail_down_count));
                    // recommendClickListener reads this tag to know which app to open.
                    holder.iconPanel.setTag(info);

                } else {
                    recommendItems.get(i).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Caches each slot's child views in a RecommendHolder kept as the slot's tag. It also wires
     * each icon panel to recommendClickListener once, so later binds only change content.
     */
    void initRecommendHolders(List<RelativeLayout> items) {
        for (RelativeLayout item : items) {
            RecommendHolder recommendHolder = new RecommendHolder();
            recommendHolder.nameText = (TextView) item.findViewById(R.id.item_name);
            recommendHolder.iconImage = (FifeImageView) item.findViewById(R.id.item_icon);
            recommendHolder.scoreView = (AppCommentScoreView) item.findViewById(R.id.score_panel);
            recommendHolder.iconPanel = item.findViewById(R.id.item_icon_panel);
            recommendHolder.iconPanel.setOnClickListener(recommendClickListener);
            recommendHolder.downloadCountText = (TextView) item
                    .findViewById(R.id.recommend_down_cound);
            item.setTag(recommendHolder);
        }
    }

    /**
     * Per-slot view cache, created by initRecommendHolders and read by bindRecommend.
     */
    class RecommendHolder {
        TextView nameText;
        FifeImageView iconImage;
        AppCommentScoreView scoreView;
        TextView downloadCountText;
        View iconPanel;
    }

    @Override
    public void onClick(View v) {
        // Only the history-version entry is wired to this listener. It logs the jump and opens the
        // version list for this package.
        switch (v.getId()) {
            case R.id.app_history_version:
                StatsTracker.getInstance()
                        .logPageJump(new StatsTracker.ListPage("version_list", "version_list"),
                                new StatsTracker.ListPage("detail", appInfo.getPackageName()));
                navigator.openAppVersions(appInfo.getPackageName());
                break;
            default:
                break;
        }

    }

    private void bindAppInfo() {
        SpannableStringBuilder builder;

        String versionLabel = context.getResources().getString(
                R.string.app_store_version);

        // The version line shows getVersionName(). An empty value or the literal text "null" becomes
        // the "no content" string.
        String version = appInfo.appInfo.getVersionName();
        if (TextUtils.isEmpty(version) || "null".equals(version)) {
            version = context.getString(R.string.content_null);
        }
        rootView.findViewById(R.id.app_history_version).setVisibility(
                View.VISIBLE);
        // Label and value share one string and get different colors. For a label of 8 characters
        // and a value of 3, the label color covers positions 0–8 and the value color covers 8–11.
        builder = new SpannableStringBuilder(versionLabel + version);

        builder.setSpan(new ForegroundColorSpan(context
                        .getResources().getColor(R.color.app_detail_info_content)), 0,
                versionLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(context
                        .getResources().getColor(R.color.app_detail_info_title)),
                versionLabel.length(), builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        versionText.setText(builder);

        // On the oversea wear build the source line is hidden. Elsewhere it shows
        // getSource().
        if (AppBuildInfo.isOverseaWear(context.getApplicationContext())) {
            fromText.setVisibility(View.GONE);
        } else {
            String from = context.getResources().getString(
                    R.string.app_from);

            String source = appInfo.appInfo.getSource();
            builder = new SpannableStringBuilder(from + source);

            builder.setSpan(new ForegroundColorSpan(context
                            .getResources().getColor(R.color.app_detail_info_content)), 0,
                    from.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(context
                            .getResources().getColor(R.color.app_detail_info_title)),
                    from.length(), builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            fromText.setText(builder);
        }

        Calendar c = Calendar.getInstance();
        // getUpdateTime() is read as seconds since the epoch and turned into milliseconds. For
        // example, 1,500,000,000 s becomes 1,500,000,000,000 ms.
        c.setTimeInMillis(appInfo.appInfo.getUpdateTime() * 1000L);

        String updatetime = DateFormat.format(context
                .getResources().getString(R.string.update_time_format), c).toString();
        // If the formatted date is empty, a fixed placeholder text is shown instead.
        if (TextUtils.isEmpty(updatetime) || "null".equals(updatetime)) {
            updatetime = "暂无";
        }
        String updateTimeLabel = context.getResources().getString(
                R.string.app_store_update_time);
        builder = new SpannableStringBuilder(updateTimeLabel + updatetime);

        builder.setSpan(new ForegroundColorSpan(context
                        .getResources().getColor(R.color.app_detail_info_content)), 0,
                updateTimeLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(context
                        .getResources().getColor(R.color.app_detail_info_title)),
                updateTimeLabel.length(), builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        updateTimeText.setText(builder);

        // A new bind starts collapsed. The pre-draw check in bindAppDetail then decides whether
        // the arrow appears.
        introExpanded = false;
        String abstr = appInfo.appInfo.getDescription();
        // Empty text or the literal "null" is replaced by a fixed placeholder. The text is then
        // parsed as HTML.
        if (TextUtils.isEmpty(abstr) || "null".equals(abstr)) {
            abstr = "暂无简介";
        }
        introEllipse.setText(Html.fromHtml(abstr));

        rootView.findViewById(R.id.app_detail_intro_panel).setOnClickListener(
                introClickListener);

        changelogExpanded = false;
        String changelog = appInfo.appInfo.getChangeLog();
        // The changelog panel is shown only when there is changelog text. Its click listener is
        // set either way.
        if (!TextUtils.isEmpty(changelog)) {
            changelogPanel.setVisibility(View.VISIBLE);
            changelogEllipse.setText(Html.fromHtml(changelog));
        } else {
            changelogPanel.setVisibility(View.GONE);
        }
        changelogPanel.setOnClickListener(changelogClickListener);
        // A new map for each bound app, so bindSnapshots creates fresh views for the new URLs.
        snapshotViews = new HashMap<String, SoftReference<FifeImageView>>();
    }

    private void bindSnapshots() {
        // Returns early when no snapshots were prepared, leaving the panel as it is.
        if (snapshotUrls == null || snapshotUrls.size() == 0) {
            return;
        }

        // Empties the panel so the loop re-adds the views in URL order.
        snapshotPanel.removeAllViews();

        int wResid = context.getResources().getDimensionPixelSize(
                R.dimen.app_snapshot_width);

        int hResid = context.getResources().getDimensionPixelSize(
                R.dimen.app_snapshot_heigh);

        FifeImageView image;

        for (String url : snapshotUrls) {
            image = null;
            // Reuses a cached view when its soft reference still holds one. Otherwise it creates a
            // view, wires its click and caches it by URL.
            if (snapshotViews.get(url) != null) {
                if (snapshotViews.get(url).get() != null) {
                    image = snapshotViews.get(url).get();
                }
            }

            if (image == null) {
                image = new FifeImageView(context);

                image.setOnClickListener(snapshotClickListener);
                snapshotViews.put(url, new SoftReference<FifeImageView>(image));
            } else {
                // Detaches a reused view from this panel before it is added again.
                snapshotPanel.removeView(image);
            }

            // Sizes are in pixels from dimension resources. lp is the same object the image now
            // holds, so the 5 px side margins set next still apply.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wResid, hResid);

            image.setLayoutParams(lp);
            lp.setMargins(5, 0, 5, 0);

            // The tag is the sized URL, which snapshotClickListener looks up in snapshotUrls.
            image.setTag(url);

            // If adding or loading one image throws, the loop stops. Images already added stay,
            // and later ones are skipped.
            try {
                snapshotPanel.addView(image);
                image.setImage(url, true);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    @Override
    public void showError(String message) {
    }

    @Override
    public void showLoadingProgress(boolean isLoading) {

    }

    @Override
    public void showSecondaryLoadingProgress(boolean isSecondaryLoading) {

    }

    @Override
    public AppQueryType getAppQueryType() {
        // Tells the controller this view wants a single app's detail, keyed by
        // getRequestParameter.
        return AppQueryType.APP_DETAIL_INFO;
    }

    @Override
    public String getRequestParameter() {
        return requestParameter;
    }

    public void setDetailCallbacks(ItemActions callback) {
        this.callbacks = callback;

    }


    @Override
    public boolean isModal() {
        return false;
    }

    @Override
    public void setApp(WatchApp appInfo) {
        // Controller entry point: the received app goes straight to the UI-thread binding.
        bindAppDetail(appInfo);
    }

}
