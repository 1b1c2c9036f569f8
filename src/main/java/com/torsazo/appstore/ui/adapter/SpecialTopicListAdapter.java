/*
 * Binds a list of AppGroups as card rows, each with up to three app cards showing an icon, a name,
 * a score and an install button. Rows come from setItems, which does not notify the adapter
 * itself. As cards are bound, statusCache records which CardHolder shows which package at which
 * row, and the public update methods use that map to refresh buttons and progress in place. A
 * click on the row's "more" title opens the whole group, and a click on an icon panel opens one
 * app. Both read the group back from the tag on item_title_more.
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
import com.torsazo.appstore.ui.view.NetAppButton;
import com.torsazo.appstore.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each row shows one AppGroup as a card with up to three apps. Rows are laid out from a copy of
 * the list passed to setItems.
 */
public class SpecialTopicListAdapter extends RecyclerView.Adapter {

    /**
     * Handed to every card's button on bind. Cards bound before a change keep the old callback
     * until they are rebound.
     */
    AppListController.ItemActions uiCallBack;
    /**
     * Null when setItems got nothing. onBindViewHolder indexes it directly, so it relies on
     * getItemCount having reported 0.
     */
    ArrayList<AppGroup> items;
    Context context;
    NavigationManager navigator;
    /**
     * Maps a package name to every card currently bound to that app, so status and progress
     * updates reach those cards without rebinding the list. It is cleared on every setItems call.
     */
    Map<String, HolderMap> statusCache;
    /**
     * Supplies the prefix of the tag that the "more" click passes to openAppList.
     */
    AppListController.SpecialTopicView requestParameterProvider;

    public SpecialTopicListAdapter(Context context, NavigationManager navigator, AppListController
            .SpecialTopicView requestParameterProvider) {
        this.navigator = navigator;
        this.context = context;
        this.requestParameterProvider = requestParameterProvider;
        this.statusCache = new HashMap<>();
    }

    public void setUiCallBack(AppListController.ItemActions uiCallBack) {
        this.uiCallBack = uiCallBack;
    }

    /**
     * The list is copied. A null or empty list is stored as null, so getItemCount reports 0. The
     * cache is cleared because its positions refer to the previous list.
     */
    public void setItems(List<AppGroup> items) {
        if (!CollectionUtil.isNullOrEmpty(items)) {
            // Later changes to the caller's list do not reach this copy.
            this.items = new ArrayList<>(items);
        } else {
            this.items = null;
        }
        // Cards still on screen are not re-registered until they are bound again, so status
        // updates skip them until then.
        statusCache.clear();
    }


    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same card layout, so viewType is ignored.
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate
                (R.layout.home_list_card, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(items.get(position), position);
        }
    }

    /**
     * The three card slots of a row are set up once here and filled again on each bind.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        View divider;
        TextView title;
        TextView titleMore;
        ArrayList<RelativeLayout> cardViews;

        public ItemViewHolder(View itemView) {
            super(itemView);

            // Every created row gets a transparent background.
            itemView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            divider = itemView.findViewById(R.id.line);

            title = (TextView) itemView.findViewById(R.id.item_title);
            titleMore = (TextView) itemView.findViewById(R.id.item_title_more);
            cardViews = new ArrayList<>();
            // The card ids are added in order, so slot i always shows the group's node i.
            cardViews.add((RelativeLayout) itemView.findViewById(R.id.home_list_card_item_1));
            cardViews.add((RelativeLayout) itemView.findViewById(R.id.home_list_card_item_2));
            cardViews.add((RelativeLayout) itemView.findViewById(R.id.home_list_card_item_3));
            // Card holders are built once per row view and reused on every bind.
            bindCards(cardViews);
        }

        /**
         * position is the adapter position of this bind. It keys this row's cache entries and
         * becomes part of the "more" tag.
         */
        public void bind(AppGroup itemInfo, final int position) {
            List<Node> nodes = itemInfo.getChildren();

            // This tag is read back by the "more" click listener and by itemClickListener, so it
            // must be set on every bind.
            titleMore.setTag(itemInfo);
            // The first row has no divider above it.
            if (position == 0) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }

            // The card has three fixed slots. Slots past the group's node count are hidden. Every
            // node shown must be a WatchApp, or the cast fails.
            for (int i = 0; i < 3; i += 1) {
                // Each card view carries its CardHolder as its tag, set in bindCards.
                CardHolder cardHolder = (CardHolder) cardViews.get(i).getTag();
                // A recycled card drops the entries it had for the app it showed before.
                for (HolderMap other : SpecialTopicListAdapter.this.statusCache.values()) {
                    // Removing through the values view deletes every entry that maps to this
                    // holder, in every package and at every position. As a result, one holder is
                    // never cached for two apps at once.
                    other.holders.values().removeAll(Collections.singleton(cardHolder));
                }
                // Hidden slots were already dropped from the cache above, so they receive no
                // updates.
                if (i < nodes.size()) {
                    cardViews.get(i).setVisibility(View.VISIBLE);
                    WatchApp watchApp = (WatchApp) nodes.get(i);

                    HolderMap holderMap = SpecialTopicListAdapter.this.statusCache.get(watchApp
                            .getPackageName());
                    // The first card bound for a package creates that package's HolderMap.
                    if (holderMap == null) {
                        holderMap = new HolderMap();
                        SpecialTopicListAdapter.this.statusCache.put(watchApp.getPackageName(), holderMap);
                    }
                    // Cards are keyed by row position, so an app appearing in several rows gets
                    // each of its cards updated. Rebinding the same position replaces that entry.
                    holderMap.holders.put(position, cardHolder);


                    // itemClickListener reads this tag to open the app.
                    cardHolder.iconPanel.setTag(watchApp);
                    cardHolder.name.setText(watchApp.appInfo.getReleaseNotes());

                    // The default drawable is set before setImage because setImage reads it when
                    // it is called. The default covers empty URLs and failed loads.
                    cardHolder.icon.setDefaultDrawable(context.getResources().getDrawable(R.drawable
                            .app_online_default));
                    cardHolder.icon.setImage(watchApp.appInfo.getSummary(), true);
                    cardHolder.scorePanel.setScore(watchApp.appInfo.getRating());

                    // This gives the button its state at bind time. Later changes arrive through
                    // updateAppStatus and updateDownloadProgress, which go through statusCache.
                    cardHolder.optButton.setUpAppStatus(watchApp);
                    // The stats list name is "special_topic_" plus the group type; for example,
                    // type 3 gives "special_topic_3".
                    cardHolder.optButton.setListType(itemInfo.getType(), new StatsTracker
                            .ListPage("special_topic_" + itemInfo.getType(), itemInfo.getId()));
                    cardHolder.optButton.setUiCallBack(uiCallBack);
                } else {
                    cardViews.get(i).setVisibility(View.GONE);
                }
            }
            // The row title is the group id.
            title.setText(itemInfo.getId());
            // A new listener is set on each bind so that it captures this bind's position.
            titleMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The group is read from the view's tag, not captured, so it always reflects
                    // the latest bind of this row.
                    AppGroup group = (AppGroup) v.getTag();
                    // Position is the one captured at bind time. For example, request parameter
                    // "home" at row 2 gives "home_2".
                    String tag = requestParameterProvider.getRequestParameter() + "_" + position;
                    navigator.openAppList(group.getId(), tag, null, new StatsTracker.ListPage(
                            "special_topic_" + group.getType(), group.getId()), false);
                }
            });
        }

        /**
         * Creates one CardHolder per card view and stores it as that view's tag, where bind finds
         * it.
         */
        void bindCards(List<RelativeLayout> cardViews) {
            for (RelativeLayout cardView : cardViews) {
                CardHolder cardHolder = new CardHolder();
                cardHolder.name = (TextView) cardView.findViewById(R.id.item_name);
                cardHolder.icon = (FifeImageView) cardView.findViewById(R.id.item_icon);
                cardHolder.scorePanel = (AppCommentScoreView) cardView.findViewById(R.id
                        .score_panel);
                cardHolder.optButton = (NetAppButton) cardView.findViewById(R.id.item_opt);
                cardHolder.iconPanel = cardView.findViewById(R.id.item_icon_panel);
                // One listener serves all three cards, and it only acts on clicks whose view id is
                // item_icon_panel.
                cardHolder.iconPanel.setOnClickListener(itemClickListener);
                cardView.setTag(cardHolder);
            }
        }

        /**
         * View references of one card. The same instance stays with its card view for the life of
         * the row.
         */
        class CardHolder {
            TextView name;
            FifeImageView icon;
            AppCommentScoreView scorePanel;
            NetAppButton optButton;
            View iconPanel; //点击该View

        }


        /**
         * 点击事件监听器
         */
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on any view other than item_icon_panel does nothing.
                int id = v.getId();
                if (id == R.id.item_icon_panel) {
                    // Walks three parents up from the icon panel to reach the row root, where
                    // item_title_more carries the group. This depends on how deeply
                    // item_icon_panel is nested in home_list_card.
                    AppGroup appGroup = (AppGroup) ((RelativeLayout) v.getParent().getParent().getParent()).findViewById(R.id.item_title_more).getTag();
                    // The icon panel's tag is the WatchApp set in bind.
                    WatchApp appInfo = (WatchApp) v.getTag();
                    // The card's item_icon view is passed with the app, together with the list
                    // name built from the group type and the group id.
                    navigator.openAppInfo(appInfo.appInfo, v.findViewById(R.id
                                    .item_icon), "special_topic_" + appGroup.getType(),
                            appGroup.getId());
                }
            }
        };

    }

    /**
     * Holds the cards of one package, keyed by row position, so at most one card per row is kept.
     * If a group lists the same app twice, only the later slot is stored.
     */
    static class HolderMap {
        HashMap<Integer, ItemViewHolder.CardHolder> holders = new HashMap<>();
    }

    /**
     * The toast is shown only when this list has a card bound for the app.
     */
    public void showToastAndRefresh(WatchApp appInfo, String toastRes) {
        HolderMap holders = statusCache.get(appInfo.getPackageName());
        if (holders != null) {
            Toast.makeText(context, toastRes, Toast.LENGTH_SHORT).show();
            // The refresh looks the package up again through updateAppStatus.
            updateAppStatus(appInfo);
        }
    }

    /**
     * Refreshes the button on every cached card for this package. Apps with no cached card are
     * ignored.
     */
    public void updateAppStatus(WatchApp appInfo) {
        HolderMap holders = statusCache.get(appInfo.getPackageName());
        if (holders != null) {
            for (Map.Entry<Integer, ItemViewHolder.CardHolder> entry : holders.holders
                    .entrySet()) {
                // Every card of the package gets the same WatchApp, so all of them show the same
                // state.
                entry.getValue().optButton.setUpAppStatus(appInfo);
            }
        }
    }

    /**
     * Animates the progress on every cached card of the package. A package with no cached card is
     * ignored.
     */
    public void updateDownloadProgress(WatchApp appInfo) {
        HolderMap holders = statusCache.get(appInfo.getPackageName());
        if (holders != null) {
            for (Map.Entry<Integer, ItemViewHolder.CardHolder> entry : holders.holders
                    .entrySet()) {
                // downloadPercent is read as a percentage. For example, 45 becomes 0.45 and is animated
                // over 500 ms.
                entry.getValue().optButton.animProgress(appInfo.downloadPercent * 1.0f / 100, 500L);
            }
        }
    }

}
