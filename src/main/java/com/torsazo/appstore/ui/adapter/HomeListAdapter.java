/*
 * Feeds a home-screen RecyclerView with AppGroup entries and picks a holder by group title:
 * "weekrecommend" gets a head card for its first app, "special_topic" gets a row of topic banners,
 * and any other title gets a card of up to three apps. While binding a three-app card, each shown
 * app's item views are recorded in bindings under its package name and the card's adapter
 * position. Status and progress updates for a WatchApp look up those records and touch only
 * positions inside rangeStart..rangeEnd, which the caller sets. Taps go through NavigationManager
 * to app info, app lists or special topics.
 */
package com.torsazo.appstore.ui.adapter;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.appstore.R;
import com.torsazo.appstore.stats.StatsTracker;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.entity.AppGroup;
import com.torsazo.appstore.entity.Node;
import com.torsazo.appstore.entity.PackageMeta;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.ui.image.BannerFifeImageView;
import com.torsazo.appstore.ui.image.FifeImageView;
import com.torsazo.appstore.ui.view.AppCommentScoreView;
import com.torsazo.appstore.ui.view.NetAppButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeListAdapter extends RecyclerView.Adapter {

  /**
   * Null whenever the last setCards call got a null or empty list, which makes getItemCount return
   * 0.
   */
  ArrayList<AppGroup> cards;
  NavigationManager navigator;
  AppListController.ItemActions listener;
  AppListController.HomeView cardListener;
  Context context;
  /**
   * Package name to the card item views that show it; entries are added only during card binding
   * and are dropped all together by setCards.
   */
  Map<String, CardCache> bindings;
  /**
   * Inclusive range of adapter positions whose buttons are updated; at the default -1 no key
   * passes, since keys must be at least 0 yet at most -1.
   */
  public int rangeStart = -1;
  public int rangeEnd = -1;

  public HomeListAdapter(Context context, NavigationManager navigator,
      AppListController.HomeView cardListener) {
    this.navigator = navigator;
    this.context = context;
    this.cardListener = cardListener;
    bindings = new HashMap<>();
  }

  public void setListener(AppListController.ItemActions listener) {
    this.listener = listener;
  }

  /**
   * Bindings are cleared because their keys are positions in the previous list.
   */
  public void setCards(List<AppGroup> cards) {
    if (cards != null && cards.size() > 0) {
      this.cards = new ArrayList<>(cards);
    } else {
      this.cards = null;
    }
    bindings.clear();
  }

  @Override
  public int getItemCount() {
    return cards == null ? 0 : cards.size();
  }

  /**
   * Example: a group titled "special_topic" gives 2, "weekrecommend" gives 0, and any other title,
   * including null, gives 1.
   */
  @Override
  public int getItemViewType(int position) {
    AppGroup group = cards.get(position);
    return "weekrecommend".equals(group.getGroupTitle()) ? 0 :
        ("special_topic".equals(group.getGroupTitle()) ? 2 : 1);
  }

  /**
   * Type 0 falls to the last branch and builds the head holder. Each layout is inflated with a
   * null root, so its root layout attributes get no parent to apply to.
   */
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return 1 == viewType
        ? new CardViewHolder(
        LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_card, null))
        : 2 == viewType ?
            new SpecialTopicViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_special_topic_card,
                    null)) :
            new HeadViewHolder(
                LayoutInflater.from(this.context).inflate(R.layout.home_list_card_head, null));
  }

  /**
   * Each holder fetches its own group from cards; no view type is read here.
   */
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (holder instanceof CardViewHolder) {
      CardViewHolder cardViewHolder = (CardViewHolder) holder;
      cardViewHolder.bind(cards.get(position), position);
    } else if (holder instanceof SpecialTopicViewHolder) {
      SpecialTopicViewHolder topicViewHolder = (SpecialTopicViewHolder) holder;
      topicViewHolder.bindTopics(cards.get(position), position);
    } else if (holder instanceof HeadViewHolder) {
      HeadViewHolder headViewHolder = (HeadViewHolder) holder;
      headViewHolder.bind(cards.get(position), position);
    }
  }

  /**
   * Shows the message only for packages bound in a three-app card; an unrecorded package gives
   * null, which fails the instanceof check.
   */
  public void onAppMessage(WatchApp watchApp, String message) {
    CardCache cacher = bindings.get(watchApp.getPackageName());
    if (cacher instanceof CardCache) {
      Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
      refreshAppStatus(watchApp);
    }
  }

  /**
   * Only positions recorded for this package and inside the visible range are refreshed, so one
   * app shown in several cards updates in each visible card.
   */
  public void refreshAppStatus(WatchApp watchApp) {
    CardCache cacher = bindings.get(watchApp.getPackageName());
    if (cacher instanceof CardCache) {
      for (Map.Entry<Integer, CardViewHolder.CardItemViews> entry : cacher.viewsByPosition
          .entrySet()) {
        if (entry.getKey() >= 0 && entry.getKey() >= rangeStart && entry.getKey() <= rangeEnd) {
          entry.getValue().actionButton.setUpAppStatus(watchApp);
        }
      }
    }
  }

  /**
   * Uses the same lookup and range filter as refreshAppStatus, passing 500 as the animation's
   * second argument.
   */
  public void updateProgress(WatchApp watchApp) {
    CardCache cacher = bindings.get(watchApp.getPackageName());
    if (cacher instanceof CardCache) {
      for (Map.Entry<Integer, CardViewHolder.CardItemViews> entry : cacher.viewsByPosition
          .entrySet()) {
        if (entry.getKey() >= 0 && entry.getKey() >= rangeStart && entry.getKey() <= rangeEnd) {
          // downloadPercent is read as a percentage. The 1.0f forces float division, so 40 gives 0.4
          // rather than integer 0.
          entry.getValue().actionButton.animProgress(1.0f * watchApp.downloadPercent / 100, 500);
        }
      }
    }
  }

  /**
   * Maps adapter position to the slot views that show one package at that position.
   */
  static class CardCache {

    HashMap<Integer, CardViewHolder.CardItemViews> viewsByPosition;

    CardCache() {
      viewsByPosition = new HashMap<>();
    }
  }

  /**
   * Shows a group's first app with its icon, two text lines and the group id as title.
   */
  class HeadViewHolder extends RecyclerView.ViewHolder {

    TextView nameText;
    TextView descText;
    TextView titleText;
    TextView moreText;
    FifeImageView icon;
    View iconPanel;

    /**
     * The clickListener field initializer runs after super(itemView) and before the statements
     * below, so the listeners set here are not null.
     */
    public HeadViewHolder(View itemView) {
      super(itemView);

      nameText = itemView.findViewById(R.id.item_name);
      descText = itemView.findViewById(R.id.item_desc);
      titleText = itemView.findViewById(R.id.item_title);
      moreText = itemView.findViewById(R.id.item_title_more);
      moreText.setOnClickListener(clickListener);
      icon = itemView.findViewById(R.id.item_icon);
      iconPanel = itemView.findViewById(R.id.item_icon_panel);
      iconPanel.setOnClickListener(clickListener);
    }

    /**
     * The icon panel's tag is a WatchApp, while the "more" label's tag is the AppGroup, and so the
     * clicked view's id tells which cast applies.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (v.getId() == R.id.item_icon_panel) {
          WatchApp watchApp = (WatchApp) v.getTag();
          navigator
              .openAppInfo(watchApp.appInfo, v.findViewById(R.id.item_icon), "home", "head");
        } else {
          AppGroup group = (AppGroup) v.getTag();
          navigator.openAppList(group.getId(), group.getType(), null,
              new StatsTracker.ListPage("home_head", "home_head"));
        }
      }
    };

    /**
     * The group must have at least one child, and the first child must be a WatchApp. The card's
     * position is written into that app so later handlers can read it.
     */
    public void bind(AppGroup card, int cardPosition) {
      itemView.setTag(card);
      moreText.setTag(card);
      List<Node> items = card.getChildren();
      WatchApp item = (WatchApp) items.get(0);
      item.position = cardPosition;
      iconPanel.setTag(item);

      nameText.setText(item.appInfo.getReleaseNotes());
      descText.setText(item.appInfo.getEditorComment());
      titleText.setText(card.getId());

      icon.setDefaultDrawable(context.getResources().getDrawable(R.drawable.app_online_default));
      icon.setImage(item.appInfo.getSummary(), true);
    }
  }

  /**
   * Card with three fixed app slots; the constructor stores each slot's views as that slot's tag,
   * and bind reads them back.
   */
  class CardViewHolder extends RecyclerView.ViewHolder {

    View divider;
    TextView titleText;
    TextView moreText;
    ArrayList<RelativeLayout> cardViews;

    /**
     * bindCardViews must run after cardViews is filled, since it tags and wires each slot
     * container.
     */
    public CardViewHolder(View itemView) {
      super(itemView);

      itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
      divider = itemView.findViewById(R.id.line);
      titleText = itemView.findViewById(R.id.item_title);
      moreText = itemView.findViewById(R.id.item_title_more);
      moreText.setOnClickListener(clickListener);

      cardViews = new ArrayList<>();
      cardViews.add((RelativeLayout) itemView.findViewById(R.id.home_list_card_item_1));
      cardViews.add((RelativeLayout) itemView.findViewById(R.id.home_list_card_item_2));
      cardViews.add((RelativeLayout) itemView.findViewById(R.id.home_list_card_item_3));

      bindCardViews(cardViews);
    }

    /**
     * Apps opened from a card and its "more" label both log to UsageTracker only for the types
     * hot_download, new, popular and watchmust; any other type logs nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Climbing exactly three parents relies on the icon panel sitting three levels below the
        // card root in home_list_card; a deeper or shallower nesting breaks the cast or the
        // lookup.
        if (v.getId() == R.id.item_icon_panel) {
          // the card root keeps its group as the tag of the "more" label
          RelativeLayout container = (RelativeLayout) v.getParent().getParent().getParent();
          TextView more = container.findViewById(R.id.item_title_more);
          AppGroup group = (AppGroup) more.getTag();
          WatchApp watchApp = (WatchApp) v.getTag();
          navigator.openAppInfo(watchApp.appInfo, v.findViewById(R.id.item_icon), "home_" + group.getType(),
              group.getId());
          if ("hot_download".equals(group.getType())) {
            UsageTracker.logRisingAppIn(context.getApplicationContext());
          } else if ("new".equals(group.getType())) {
            UsageTracker.logNewestAppIn(context.getApplicationContext());
          } else if ("popular".equals(group.getType())) {
            UsageTracker.logHottestAppIn(context.getApplicationContext());
          } else if ("watchmust".equals(group.getType())) {
            UsageTracker.logRecommendationAppIn(context.getApplicationContext());
          }
        } else {
          // Only the "more" label reaches this branch, and its tag is the card's group.
          AppGroup group = (AppGroup) v.getTag();
          navigator.openAppList(group.getId(), group.getType(), null,
              new StatsTracker.ListPage("home_" + group.getType(), group.getId()));

          if ("hot_download".equals(group.getType())) {
            UsageTracker.logRisingAppAll(context.getApplicationContext());
          } else if ("new".equals(group.getType())) {
            UsageTracker.logNewestAppAll(context.getApplicationContext());
          } else if ("popular".equals(group.getType())) {
            UsageTracker.logHottestAppAll(context.getApplicationContext());
          } else if ("watchmust".equals(group.getType())) {
            UsageTracker.logRecommendationAppAll(context.getApplicationContext());
          }
        }
      }
    };

    /**
     * Children past the third are ignored. Example: a group with two children shows slots 0 and 1
     * and hides slot 2.
     */
    public void bind(AppGroup card, int cardPosition) {
      List<Node> items = card.getChildren();
      moreText.setTag(card);

      // The first card in the list has no divider above it.
      if (cardPosition == 0) {
        divider.setVisibility(View.GONE);
      } else {
        divider.setVisibility(View.VISIBLE);
      }

      for (int i = 0; i < 3; i++) {
        CardItemViews itemViews = (CardItemViews) cardViews.get(i).getTag();

        if (i < items.size()) {
          cardViews.get(i).setVisibility(View.VISIBLE);
          cardViews.get(i).setBackgroundResource(R.drawable.home_item_bg);
          WatchApp watchApp = (WatchApp) items.get(i);
          // A package seen for the first time gets its own cache entry, after which this slot is
          // recorded under the card's position.
          CardCache cacher = bindings.get(watchApp.getPackageName());
          if (cacher == null) {
            cacher = new CardCache();
            bindings.put(watchApp.getPackageName(), cacher);
          }
          cacher.viewsByPosition.put(cardPosition, itemViews);

          itemViews.iconPanel.setTag(watchApp);
          itemViews.nameText.setText(watchApp.appInfo.getReleaseNotes());
          itemViews.icon
              .setDefaultDrawable(context.getResources().getDrawable(R.drawable.app_online_default));
          itemViews.icon.setImage(watchApp.appInfo.getSummary(), true);
          itemViews.scoreView.setScore(watchApp.appInfo.getRating());
          // The button is set up with the app's current state and gets the list type, stats page
          // and ItemActions callback used for its own actions.
          itemViews.actionButton.setUpAppStatus(watchApp);
          itemViews.actionButton
              .setListType(card.getType(), new StatsTracker.ListPage("home_" + card.getType(),
                  card.getId()));
          itemViews.actionButton.setUiCallBack(listener);
        } else {
          cardViews.get(i).setVisibility(View.GONE);
        }
      }

      titleText.setText(card.getId());
    }

    /**
     * Each container's tag becomes its CardItemViews, which bind later reads back, and every icon
     * panel shares one click listener.
     */
    void bindCardViews(List<RelativeLayout> cards) {

      for (RelativeLayout container : cards) {
        CardItemViews itemViews = new CardItemViews();
        itemViews.nameText = container.findViewById(R.id.item_name);
        itemViews.icon = container.findViewById(R.id.item_icon);
        itemViews.scoreView = container.findViewById(R.id.score_panel);
        itemViews.actionButton = container.findViewById(R.id.item_opt);
        itemViews.iconPanel = container.findViewById(R.id.item_icon_panel);
        itemViews.iconPanel.setOnClickListener(clickListener);
        container.setTag(itemViews);
      }
    }

    /**
     * Views of one app slot, looked up once per container.
     */
    class CardItemViews {

      TextView nameText;
      FifeImageView icon;
      AppCommentScoreView scoreView;
      NetAppButton actionButton;
      View iconPanel;
    }
  }

  /**
   * Topic item views are inflated lazily and cached by index in itemViews. They are appended to
   * panel in index order, so index i in itemViews matches panel child i.
   */
  class SpecialTopicViewHolder extends RecyclerView.ViewHolder {

    LinearLayout panel;
    View divider;
    Map<Integer, TopicItemViews> itemViews;

    public SpecialTopicViewHolder(View itemView) {
      super(itemView);
      panel = itemView.findViewById(R.id.special_topic_panel);
      divider = itemView.findViewById(R.id.line);
      itemViews = new ArrayMap<>();
    }

    class TopicItemViews {

      BannerFifeImageView banner;
      View iconPanel;
    }

    /**
     * Every child must be a PackageMeta, and the banner is loaded using its package name.
     */
    public void bindTopics(AppGroup card, int cardPosition) {
      List<Node> items = card.getChildren();

      if (cardPosition == 0) {
        divider.setVisibility(View.GONE);
      } else {
        divider.setVisibility(View.VISIBLE);
      }
      // Each banner gets the fixed width and height from these dimensions.
      int width = context.getResources().getDimensionPixelSize(R.dimen.home_special_topic_width);
      int heigh = context.getResources().getDimensionPixelSize(R.dimen.home_special_topic_heigh);
      int margin = context.getResources().getDimensionPixelSize(R.dimen.home_special_topic_margin);
      for (int i = 0; i < items.size(); i++) {
        PackageMeta item = (PackageMeta) items.get(i);
        TopicItemViews views = itemViews.get(i);
        // A view is inflated only the first time an index is needed, and it is reused on later
        // binds.
        if (null == views) {
          views = new TopicItemViews();
          View itemView = LayoutInflater.from(context).inflate(R.layout.home_special_topic_item, null);
          views.banner = itemView.findViewById(R.id.gallery_image);
          views.iconPanel = itemView.findViewById(R.id.item_icon_panel);
          views.iconPanel.setOnClickListener(clickListener);
          itemViews.put(i, views);
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);
          RelativeLayout.LayoutParams rplp = new RelativeLayout.LayoutParams(width, heigh);
          // The right margin is decided once, at inflation, for every index except the last of the
          // group bound at that time.
          if (i < (items.size() - 1)) {
            lp.setMargins(0, 0, margin, 0);
          }
          views.banner.setLayoutParams(rplp);
          itemView.setLayoutParams(lp);
          panel.addView(itemView);
        }
        // A recycled holder may have hidden this index for a shorter group.
        panel.getChildAt(i).setVisibility(View.VISIBLE);
        views.iconPanel.setTag(item);
        views.banner.setImage(item.getPackageName(), true);
      }
      // Item views left from a longer group bound earlier are hidden.
      for (int i = items.size(); i < panel.getChildCount(); i++) {
        panel.getChildAt(i).setVisibility(View.GONE);
      }
    }

    /**
     * One listener serves every topic item, and the PackageMeta tag set in bindTopics selects the
     * topic to open.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Topic items open the special topic: the id holds its title, the version code its id.
        if (v.getId() == R.id.item_icon_panel) {
          PackageMeta packageMeta = (PackageMeta) v.getTag();
          navigator.openSpecialTopic(packageMeta.getId(), packageMeta.getType(), packageMeta.getVersionCode(),
              new StatsTracker.ListPage("home_" + packageMeta.getType(), packageMeta.getId()));
        }
      }
    };
  }
}
