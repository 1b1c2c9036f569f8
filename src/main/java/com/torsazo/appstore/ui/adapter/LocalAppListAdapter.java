/*
 * Feeds a RecyclerView that lists local watch apps in groups, followed by recommendation sections.
 * The rows are laid out flat: a header row before each non-empty app group, then that group's
 * apps, then a header row and one card row for each section with children. getItemCount,
 * getItemViewType, getAppAt and getSectionAt all walk this same layout, so they must change
 * together. Binding records each app's adapter position and its item view in boundViews. The
 * refresh methods then use those records, with the visibleStart..visibleEnd window set from
 * outside, to update a single row instead of the whole list.
 */
package com.torsazo.appstore.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.appstore.R;
import com.torsazo.appstore.stats.StatsTracker;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.entity.AppGroup;
import com.torsazo.appstore.entity.Node;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.ui.image.FifeImageView;
import com.torsazo.appstore.ui.view.AppCommentScoreView;
import com.torsazo.appstore.ui.view.AppLocalListItemVIew;
import com.torsazo.appstore.util.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalAppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Inclusive range of adapter positions on screen, set from outside the adapter; while both
     * stay at -1, no app row (position 1 or more) passes the refresh checks.
     */
    public int visibleStart = -1;
    public int visibleEnd = -1;
    /**
     * Outer list copied by setAppGroups, while the inner lists are still the caller's; empty inner
     * groups take up no rows.
     */
    ArrayList<ArrayList<WatchApp>> appGroups;
    List<AppGroup> sectionItems;
    /**
     * Maps a package name to the item view it was last bound to; filled in onBindViewHolder and
     * emptied whenever the data is replaced.
     */
    Map<String, AppLocalListItemVIew> boundViews;
    Context context;

    private AppListController.ItemActions uiCallback;
    NavigationManager navigator;

    /**
     * Maps a section's type string to the view type of its card row; only "watchmust" is
     * registered, to 5, which onCreateViewHolder turns into a RecommendCardHolder.
     */
    private static Map<String, Integer> viewTypes = new HashMap<String,Integer>();

    static {
        viewTypes.put("watchmust", 5);
    }

    public LocalAppListAdapter(Context context, NavigationManager navigator) {
        this.context = context;
        this.navigator = navigator;
        boundViews = new HashMap<String, AppLocalListItemVIew>();
    }

    public void setUiCallback(AppListController.ItemActions uiCallback) {
        this.uiCallback = uiCallback;
    }

    /**
     * A null or empty argument stores null, which makes getItemCount return 0 even when section
     * items are set. The copy is shallow, so later changes to the caller's outer list don't reach
     * the adapter. This method does not notify the RecyclerView; it only clears boundViews.
     */
    public void setAppGroups(ArrayList<ArrayList<WatchApp>> apps) {
        if (apps == null || apps.size() <= 0)
            this.appGroups = null;
        else {
            this.appGroups = new ArrayList<ArrayList<WatchApp>>(apps);
        }
        boundViews.clear();

    }

    /**
     * Follows the same null-on-empty and shallow-copy rules as setAppGroups; sections whose
     * getChildCount is 0 are kept but get no rows.
     */
    public void setSectionItems(List<AppGroup> sectionItems) {
        if (sectionItems == null || sectionItems.size() <= 0)
            this.sectionItems = null;
        else {
            this.sectionItems = new ArrayList<AppGroup>(sectionItems);
        }
        boundViews.clear();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types are 1 for an app row, 3 for a plain group header, 0 for the update header, 4
        // for a section header and 5 for a recommend card; they must match what getItemViewType
        // returns. Any other value returns null.
        if (1 == viewType) {
            return new LocalAppItemHolder((AppLocalListItemVIew) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.local_app_list_item, parent, false));
        } else if( 3 == viewType){
            return new NormalSectionHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.app_local_list_section_normal, parent, false));
        } else if( viewType == 0){
            return new UpdateSectionHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.app_local_list_section_update, parent, false));
        } else if (4 == viewType) {
            return new SectionHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.app_local_list_section_section, parent, false));
        } else if(5 == viewType){
            return new RecommendCardHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.local_recommend_list_card, parent, false));
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LocalAppItemHolder){
            WatchApp app = getAppAt(position);
            if( app != null ) {
                AppLocalListItemVIew itemView = ((LocalAppItemHolder)holder).itemView;
                // The recorded adapter position is what the refresh methods later test against the
                // visible window.
                app.position = position;
                boundViews.put(app.getPackageName(), itemView);
                itemView.setUiCallback(uiCallback);
                itemView.buildView(app);

                itemView.setOnClickListener(new LocalItemClickListener(app));
                // The divider is hidden when the next row is not an app, either a header or past
                // the end. With groups [a,b],[c], b at position 2 asks for position 3, which is a
                // header, and gets null.
                if (getAppAt(position + 1) == null)
                    itemView.hideDivider();
            }
        }else if (holder instanceof UpdateSectionHolder) {
            UpdateSectionHolder updateHolder = (UpdateSectionHolder)holder;
            // The update header always belongs to the first group, so both its count and the
            // update-all list come from that group.
            updateHolder.countView.setText(String.valueOf(appGroups.get(0).size()));
            updateHolder.updateAllView.setOnClickListener(new UpdateAllClickListener(uiCallback,appGroups.get(0)));
        } else if(holder instanceof SectionHolder) {
            // getSectionAt only answers for a card row, which sits right after its header, so the
            // header asks for the next position. Only "watchmust" sections get their texts and
            // click target set.
            AppGroup item = getSectionAt(position + 1);
            if (item != null && "watchmust".equals(item.getType())) {
                SectionHolder sectionHolder = (SectionHolder) holder;
                sectionHolder.titleView.setText(context.getResources().getString(R.string.app_local_list_section_title));
                sectionHolder.allView.setText(context.getResources().getString(R.string.app_local_list_section_all));
                // WatchMustClickListener reads the group from this tag, not from its own field.
                sectionHolder.allView.setTag(item);
                sectionHolder.allView.setOnClickListener(new WatchMustClickListener(navigator,item));
            }
        }else if(holder instanceof RecommendCardHolder){
            // A card row maps straight to its own section.
            AppGroup item = getSectionAt(position);
            ((RecommendCardHolder)holder).bindCard(item,position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever rows shift.
        return position;
    }


    /**
     * Returns the app shown at an adapter position, or null for a header row or a position past
     * the apps; appGroups must be non-null. Position 0 is the first group's header, and after each
     * group the next row is another header. Example with groups [a,b],[c]: position 4 becomes 3,
     * minus 2 for the first group is 1, which is not a header, so minus 1 gives 0 and the method
     * returns c. Position 3 reaches 0 after the first group and returns null.
     */
    public WatchApp getAppAt(int position) {
        if (position == 0)
            return null;
        position--;
        for (ArrayList<WatchApp> appGroup : appGroups) {
            if (appGroup.size() == 0)
                continue;
            if (position < appGroup.size())
                return appGroup.get(position);
            position -= appGroup.size();
            if (position == 0)
                return null;
            position--;

        }
        return null;
    }

    /**
     * Maps a card row to its section and any other row to null. First every non-empty group's
     * header and apps are subtracted, leaving an offset into the section rows. Each section there
     * takes a header and then a card, so offset 1 is the first card, 3 the second, and so on.
     * Example with groups [a,b],[c] and one section: position 6 minus 3 minus 2 is 1, the card;
     * position 5 gives 0, its header, and returns null.
     */
    public AppGroup getSectionAt(int position) {


        if (!CollectionUtil.isNullOrEmpty(appGroups)) {
            for (ArrayList<WatchApp> appGroup : appGroups) {
                if (appGroup.size() > 0)
                    position = position - 1 - appGroup.size();
            }
        }
        if (position == 0)
            return null;
        if (!CollectionUtil.isNullOrEmpty(sectionItems)) {
            for (AppGroup appGroup : sectionItems) {
                // Sections without children get no rows, as in getItemCount.
                if (appGroup.getChildCount() == 0)
                    continue;
                if (position == 1)
                    return appGroup;
                // A section covers two rows; reaching 0 after them means the row is the next
                // section's header.
                position--;
                position--;
                if (position == 0)
                    return null;
            }
        }
        return null;

    }

    @Override
    public int getItemCount() {
        // Each non-empty group adds its header plus its apps, and each section with children adds
        // a header and a card. With no app groups the count stays 0, so sections are counted only
        // alongside groups. Groups [a,b],[c] and one filled section give 3 + 2 + 2 = 7 rows.
        int count = 0;
        if (!CollectionUtil.isNullOrEmpty(appGroups)) {
            if (!CollectionUtil.isNullOrEmpty(appGroups)) {
                count = 0;
                for (ArrayList<WatchApp> appGroup : appGroups) {
                    if (appGroup.size() > 0)
                        count = count + 1 + appGroup.size();
                }
            }

            if (!CollectionUtil.isNullOrEmpty(sectionItems)) {
                for (AppGroup appGroup : sectionItems) {
                    if (appGroup.getChildCount() > 0)
                        count = count + 1 + 1;
                }
            }

        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 is the first group's header, and its kind depends on that group.
        if (position == 0) {
            return computeHeaderViewType();
        }
        position--;
        if (!CollectionUtil.isNullOrEmpty(appGroups)) {
            for (int i = 0; i < appGroups.size(); i++) {
                ArrayList<WatchApp> apps = appGroups.get(i);
                if (apps.size() == 0)
                    continue;
                if (position < apps.size()){
                    return 1;
                }
                position -= apps.size();
                // The next group's header is counted right after this group's apps; after the last
                // group, the next row belongs to the sections instead.
                if (i < appGroups.size() - 1) { // not last appgroup
                    if (position == 0)
                        return 3; // normal section
                    position--;

                }
            }
        }

        // Offset 0 after the groups is the first section header; inside the loop each section
        // spans a header and a card, the same as in getSectionAt.
        if (!CollectionUtil.isNullOrEmpty(sectionItems)) {
            if (position == 0)
                return 4;
            for (AppGroup appGroup : sectionItems) {
                if (appGroup.getChildCount() == 0)
                    continue;
                if (position == 1)
                    return viewTypes.get(appGroup.getType()); // recommend card
                position--;
                position--;
                if (position == 0)
                    return 4; // section header
            }

        }
        // Positions that fall through every branch are treated as app rows.
        return 1;
    }

    /**
     * With no groups the header is a section header; otherwise the first app's loadState decides
     * between the update header (4) and the plain one.
     */
    private int computeHeaderViewType() {
        if( CollectionUtil.isNullOrEmpty(appGroups))
            return 4;
        if (appGroups.get(0).size() > 0 && 4 == appGroups.get(0).get(0).loadState)
            return 0; // update section
        return 3; // normal section

    }

    /**
     * The toast appears only for an app that has a bound view, meaning it was bound since the data
     * was last set.
     */
    public void showMessageAndRefresh(WatchApp app,String message) {
        AppLocalListItemVIew itemView = boundViews.get(app.getPackageName());
        if( itemView != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            refreshAppStatus(app);
        }
    }

    /**
     * Redraws only this app's row, and only when its recorded position lies inside
     * visibleStart..visibleEnd; rows off screen are rebuilt by buildView when bound again. If the
     * row is visible but no view was recorded, the whole list is rebound.
     */
    public void refreshAppStatus(WatchApp app){
        if( app.position < 0 ) {
            return;            // not bound to view;
        }
        if( app.position >= visibleStart && app.position <= visibleEnd){
            AppLocalListItemVIew itemView = boundViews.get(app.getPackageName());
            if( itemView == null ) {
                notifyDataSetChanged();
                return;
            }
            itemView.refreshAppStatus(app);
        }
    }
    /**
     * Uses the same position and visibility checks as refreshAppStatus, but updates only the
     * download progress.
     */
    public void refreshDownloadProgress(WatchApp app) {
        if( app.position < 0 ) {
            return;            // not bound to view;
        }
        if( app.position >= visibleStart && app.position <= visibleEnd){
            AppLocalListItemVIew itemView = boundViews.get(app.getPackageName());
            if( itemView == null ) {
                notifyDataSetChanged();
                return;
            }
            itemView.refreshAppDownloadProgress(app);
        }
    }


    /**
     * Starts a download through the callback for each app in the list it was given, which at bind
     * time is the first group's list.
     */
    public static class UpdateAllClickListener implements View.OnClickListener{


        AppListController.ItemActions uiCallback;
        List<WatchApp> apps;

        public UpdateAllClickListener(AppListController.ItemActions uiCallback, List<WatchApp> apps) {
            this.uiCallback = uiCallback;
            this.apps = apps;
        }

        @Override
        public void onClick(View view) {
            for( WatchApp app: apps){
                uiCallback.download(app);
            }
        }
    }

    static public class LocalAppItemHolder extends RecyclerView.ViewHolder{
        AppLocalListItemVIew itemView;

        public LocalAppItemHolder(AppLocalListItemVIew view) {
            super(view);
            itemView = view;
        }
    }

    static public class NormalSectionHolder extends RecyclerView.ViewHolder{
        public NormalSectionHolder(View view) {
            super(view);
        }
    }

    static public class UpdateSectionHolder extends RecyclerView.ViewHolder{
        TextView countView;
        TextView updateAllView;
        public UpdateSectionHolder(View view) {
            super(view);
            countView = (TextView) view.findViewById(R.id.drawer_item_mine_count);
            updateAllView = (TextView) view.findViewById(R.id.update_all);
        }
    }

    static public class SectionHolder extends RecyclerView.ViewHolder{
        TextView titleView;
        TextView allView;

        public SectionHolder(View view) {
            super(view);
            titleView = (TextView)view.findViewById(R.id.section_title);
            allView = (TextView)view.findViewById(R.id.section_all);
        }
    }

    public static class WatchMustClickListener implements View.OnClickListener{
        NavigationManager navigator;
        AppGroup item;

        public WatchMustClickListener(NavigationManager navigator, AppGroup item) {

            this.navigator = navigator;
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            // The group comes from the view's tag, which is set together with this listener at
            // bind time.
            AppGroup item = (AppGroup)view.getTag();
            navigator.openAppList(item.getName(), item.getType(), null, new StatsTracker.ListPage("local_list_watch_must","watch_must"));
        }
    }

    /**
     * Opens the app's detail page with the row's icon view. The source is labelled "update" when
     * loadState is 4, the same value computeHeaderViewType checks.
     */
    class LocalItemClickListener implements View.OnClickListener {
        final WatchApp app;

        LocalItemClickListener(WatchApp app) {
            this.app = app;
        }

        @Override
        public final void onClick(View v) {
            if (navigator != null)
                navigator.openAppInfo(app.appInfo, v.findViewById(R.id.iv_icon),"local_list", app.loadState == 4 ? "update" : "normal");
        }
    }
    /**
     * This is an inner class rather than a static one because binding and clicks use the adapter's
     * context and navigator.
     */
    class RecommendCardHolder extends RecyclerView.ViewHolder{

        ArrayList<RelativeLayout> cards = new ArrayList<>();
        /**
         * The order in which cells are added here is the order in which bindCard assigns the
         * section's children to them.
         */
        public RecommendCardHolder(View view) {
            super(view);
            cards.add((RelativeLayout) view.findViewById(R.id.recommend_list_card_line1_item_1));
            cards.add((RelativeLayout) view.findViewById(R.id.recommend_list_card_line1_item_2));
            cards.add((RelativeLayout) view.findViewById(R.id.recommend_list_card_line1_item_3));
            cards.add((RelativeLayout) view.findViewById(R.id.recommend_list_card_item_1));
            cards.add((RelativeLayout) view.findViewById(R.id.recommend_list_card_item_2));
            cards.add((RelativeLayout) view.findViewById(R.id.recommend_list_card_item_3));
            // cards and itemClickListener are field initializers, which Java runs after
            // super(view) and before the rest of this constructor, so both are ready here.
            setupCells(cards);
        }


        /**
         * Shows up to six children of the section, one per cell, and hides unused cells with GONE;
         * children past the sixth are not shown. Each child is cast to WatchApp. Because cells are
         * reused, every visible cell is fully rewritten.
         */
        public  void bindCard(AppGroup item,int position) {
            List<Node> apps = item.getChildren();
            for (int i = 0;i< 6;i++){

                if( i < apps.size()){
                    CardItemViews cardItemViews = (CardItemViews)cards.get(i).getTag();
                    cards.get(i).setVisibility(View.VISIBLE);
                    WatchApp app = (WatchApp)apps.get(i);
                    cardItemViews.nameView.setText(app.appInfo.getReleaseNotes());
                    cardItemViews.iconView.setDefaultDrawable(context.getResources().getDrawable(R.drawable.app_online_default));
                    cardItemViews.iconView.setImage(app.appInfo.getSummary(), true);
                    cardItemViews.scoreView.setScore(app.appInfo.getRating());
                    cardItemViews.downloadCountView.setText(WatchApp.formatDownloadCount(String.valueOf(app.appInfo.getDownloadCount())) + "次下载");

                    // The click listener reads the app back from this tag.
                    cardItemViews.iconPanel.setTag(app);
                }else{
                    cards.get(i).setVisibility(View.GONE);
                }
            }

        }

        /**
         * Caches each cell's child views in a CardItemViews stored as the cell's tag, so bindCard
         * needs no lookups, and gives every icon panel the shared click listener.
         */
        void setupCells(List<RelativeLayout> cells) {

            for (RelativeLayout cell : cells) {
                CardItemViews views = new CardItemViews();
                views.nameView = (TextView) cell.findViewById(R.id.item_name);
                views.iconView = (FifeImageView) cell.findViewById(R.id.item_icon);
                views.scoreView = (AppCommentScoreView) cell.findViewById(R.id.score_panel);
                views.iconPanel = cell.findViewById(R.id.item_icon_panel);
                views.iconPanel.setOnClickListener(itemClickListener);
                views.downloadCountView = (TextView)cell.findViewById(R.id.recommend_down_cound);

                cell.setTag(views);
            }
        }

        /**
         * All six icon panels share this listener; it finds the app in the panel's tag, which
         * bindCard sets.
         */
        View.OnClickListener itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.item_icon_panel:
                        WatchApp app = (WatchApp)v.getTag();
                        // Opens the app's detail page with the panel's icon view and the
                        // recommendation source labels.
                        navigator.openAppInfo(app.appInfo,(v.findViewById(R.id.item_icon)),"local_list_watch_must","watch_must");


                        break;
                    default:
                        break;
                }

            }
        };

        /**
         * All views need when load a app list item view.
         */
        class CardItemViews {
            FifeImageView iconView;
            TextView nameView;
            AppCommentScoreView scoreView;
            TextView downloadCountView;
            View iconPanel;

        }
    }

}
