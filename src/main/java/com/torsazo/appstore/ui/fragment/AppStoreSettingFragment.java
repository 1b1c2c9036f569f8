/*
 * Settings screen of the app store, shown as a swipe-back page. createContentView measures pixel
 * sizes, and onActivityCreated loads AppSettings and wires every switch and expander. The switches
 * write straight to AppSettings, and onResume copies the stored values back into the UI. Two
 * sections open and close by animating their height: the system version picker, whose choice is
 * stored and then sent to the controller as reloadConfig, and the update list, which asks the
 * controller for a version check and gets its apps back through the AppListQueryView methods. Taps
 * that use the controller need setCallbacks or setController to have run first.
 */
package com.torsazo.appstore.ui.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.appstore.R;
import com.torsazo.appstore.stats.StatsTracker;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.ui.adapter.AppListAdapter;
import com.torsazo.appstore.ui.layout.PlayRecyclerView;
import com.torsazo.appstore.ui.swipeback.page.SwipeBackFragment;
import com.torsazo.appstore.ui.view.ToggleButton;
import com.torsazo.appstore.util.AppSettings;
import com.torsazo.appstore.util.CollectionUtil;

import java.util.List;

public class AppStoreSettingFragment extends SwipeBackFragment
    implements View.OnClickListener, AppListController.AppListQueryView {

  private ViewGroup rootView;
  private ToggleButton autoUpdateSwitch;
  private ToggleButton autoDeleteSwitch;
  private ToggleButton notifyUpdateSwitch;
  private ViewGroup updateListView;
  private View switchVersionView;
  private TextView checkVersionText;
  private TextView icViewTitleText;
  private TextView replaceAllText;
  private TextView switchVersionVersionText;
  private ViewGroup systemVersionView;
  private ToggleButton checkTicwearSwitch;
  private TextView emptyText;
  private PlayRecyclerView itemsList;
  private View checkTicwearVersionView;
  private ProgressBar loadingBar;

  /**
   * Screen density from createContentView; animateHeight divides the pixel distance by it to get a
   * duration.
   */
  private float density;
  /**
   * Twice the setting_replace_item height in pixels, for example 2 * 48 = 96. It is the open
   * height of the update section with no app rows and the start height of the animation in
   * setApps.
   */
  private int replaceHeight;
  /**
   * Pixel height of one app row; computeListHeight multiplies it by the number of updatable apps.
   */
  private int itemHeight;
  /**
   * True while the update section is open; each tap on checkTicwearVersionView flips it.
   */
  private boolean updateListExpanded = false;
  //是否是替换所有  默认是true（替换所有）
  private boolean replaceAll = true;
  /**
   * True while the system version picker is open; each tap on switch_version flips it.
   */
  private boolean versionListExpanded = false;
  private AppSettings settings;

  private ImageView ticwearVersionIcon;
  private ImageView androidWearVersionIcon;
  private TextView switchVersionTitle;

  /**
   * Gets the download, cancel, version check and reload requests. Only onClick checks it for null;
   * the other handlers use it as is.
   */
  private AppListController.ItemActions controller;
  /**
   * Last non-empty list passed to setApps; an empty or null result leaves it unchanged, so the
   * replace-all button still acts on the previous list.
   */
  private List<WatchApp> updatableApps;

  /**
   * The listener is cast without a check, so a listener that is not an ItemActions throws
   * ClassCastException.
   */
  @Override public void setCallbacks(Object listener) {
    setController((AppListController.ItemActions) listener);
  }

  @Override public View createContentView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The view is inflated without attaching it to the container; it is returned to the caller.
    rootView = (ViewGroup) inflater.inflate(R.layout.appstore_setting, container, false);
    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    density = metrics.density;
    // Resources are read through the container here, so the container must not be null.
    itemHeight = container.getResources().getDimensionPixelSize(R.dimen.app_item_height);
    replaceHeight = 2
        *
        getResources().getDimensionPixelSize(R.dimen.setting_replace_item);
    return rootView;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // settings must be set before bindViews, because the listeners it registers call settings.
    settings = AppSettings.getInstance(getActivity());
    updateActionBar();
    bindViews();
  }

  @Override public final void updateActionBar() {
    actionBar.reset();
    actionBar.refresh();
    host.setProgressVisible(false);
    host.setTitle(getResources().getString(R.string.app_store_setting));
    host.showContent();
  }

  @Override public void onResume() {
    super.onResume();
    // Stored settings are read again on every resume, so values changed elsewhere are shown.
    updateVersionUi();
    register();
  }

  @Override public void onPause() {
    // Undoes the register() call made in onResume, before the superclass pauses.
    unregister();
    super.onPause();
  }

  private void bindViews() {
    autoUpdateSwitch = (ToggleButton) rootView.findViewById(R.id.switch_auto_update);
    autoDeleteSwitch = (ToggleButton) rootView.findViewById(R.id.switch_auto_delete);
    notifyUpdateSwitch = (ToggleButton) rootView.findViewById(R.id.switch_notify_update);
    updateListView = (ViewGroup) rootView.findViewById(R.id.update_list);
    switchVersionView = rootView.findViewById(R.id.switch_version);
    checkVersionText = (TextView) rootView.findViewById(R.id.tv_check_version);
    icViewTitleText = (TextView) rootView.findViewById(R.id.tv_ic_view_title);
    replaceAllText = (TextView) rootView.findViewById(R.id.tv_replace_all);
    // While replaceAll is true the button offers "replace all". A tap starts replacing every app
    // from the last non-empty setApps and flips the label to "stop all". The next tap stops each
    // of them. Before any list arrives, a tap only flips the label.
    replaceAllText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (replaceAll) {
          replaceAll = false;
          replaceAllText.setTextColor(getResources().getColor(R.color.btn_stop_all_bg));
          replaceAllText.setText(
              getResources().getString(R.string.ticwear_version_stop_all));
          if (!CollectionUtil.isNullOrEmpty(updatableApps)) {
            for (WatchApp item : updatableApps) {
              controller.download(item);
            }
          }
        } else {
          replaceAll = true;
          replaceAllText.setTextColor(getResources().getColor(R.color.btn_replace_all_bg));
          replaceAllText.setText(getResources()
              .getString(R.string.ticwear_version_replace_all));
          if (!CollectionUtil.isNullOrEmpty(updatableApps)) {
            for (WatchApp item : updatableApps) {
              controller.cancelDownload(item);
            }
          }
        }
      }
    });

    switchVersionVersionText = (TextView) rootView.findViewById(R.id.tv_switch_version_version);
    checkTicwearVersionView = rootView.findViewById(R.id.check_ticwear_version);
    checkTicwearVersionView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opening turns the arrow up, highlights the title and grows the section from 0 to
        // replaceHeight. If version checks are on, it also passes this fragment to the controller
        // as the query view.
        if (!updateListExpanded) {
          updateListExpanded = true;
          Drawable drawable =
              getResources().getDrawable(R.drawable.ic_up);
          // setCompoundDrawables draws the drawable at its current bounds, so they are set to its
          // minimum size first, or nothing would show.
          drawable.setBounds(0, 0, drawable.getMinimumWidth(),
              drawable.getMinimumHeight());
          checkVersionText.setCompoundDrawables(null, null, drawable, null);
          icViewTitleText.setTextColor(
              getResources().getColor(R.color.setting_select_text));
          updateListView.setVisibility(View.VISIBLE);
          animateHeight(updateListView, 0, replaceHeight);
          if (settings.isCheckTicwearVersion()) {
            controller.checkWearVersion(AppStoreSettingFragment.this);
          }
        } else {
          updateListExpanded = false;
          Drawable drawable =
              getResources().getDrawable(R.drawable.ic_down);
          drawable.setBounds(0, 0, drawable.getMinimumWidth(),
              drawable.getMinimumHeight());
          checkVersionText.setCompoundDrawables(null, null, drawable, null);
          icViewTitleText.setTextColor(
              getResources().getColor(R.color.text_black));
          // Closing starts from the height the section has now, such as replaceHeight + n *
          // itemHeight after setApps or a value in the middle of an animation, not from a fixed
          // value.
          int currentHeight = updateListView.getLayoutParams().height;
          animateHeight(updateListView, currentHeight, 0);
        }
      }
    });

    systemVersionView = (ViewGroup) rootView.findViewById(R.id.system_version);
    ticwearVersionIcon = (ImageView) rootView.findViewById(R.id.iv_version_ticwear);
    androidWearVersionIcon = (ImageView) rootView.findViewById(R.id.iv_version_android_wear);
    rootView.findViewById(R.id.ticwear_layout).setOnClickListener(this);
    rootView.findViewById(R.id.androidwear_layout).setOnClickListener(this);
    switchVersionTitle = (TextView) rootView.findViewById(R.id.tv_switch_version_title);
    rootView.findViewById(R.id.switch_version).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Opening grows the picker to setting_switch_version, fades the title from half to full
        // opacity over 500 ms, and marks the current system through updateVersionIcons.
        if (!versionListExpanded) {
          versionListExpanded = true;
          systemVersionView.setVisibility(View.VISIBLE);
          int height = getResources().getDimensionPixelSize(R.dimen.setting_switch_version);
          animateHeight(systemVersionView, 0, height);

          switchVersionTitle.setTextColor(getResources().getColor(R.color.setting_select_text));
          ObjectAnimator centerAnim =
              ObjectAnimator.ofFloat(switchVersionTitle, "Alpha", 0.5f, 1.0f);
          centerAnim.setDuration(500);
          centerAnim.start();

          Drawable drawable =
              getResources().getDrawable(R.drawable.ic_up);
          drawable.setBounds(0, 0, drawable.getMinimumWidth(),
              drawable.getMinimumHeight());
          switchVersionVersionText.setCompoundDrawables(null, null, drawable, null);
          updateVersionIcons();
        } else {
          versionListExpanded = false;
          int currentHeight = systemVersionView.getLayoutParams().height;
          animateHeight(systemVersionView, currentHeight, 0);
          switchVersionTitle.setTextColor(getResources().getColor(R.color.text_black));

          Drawable drawable =
              getResources().getDrawable(R.drawable.ic_down);
          drawable.setBounds(0, 0, drawable.getMinimumWidth(),
              drawable.getMinimumHeight());
          switchVersionVersionText.setCompoundDrawables(null, null, drawable, null);
        }
      }
    });

    autoUpdateSwitch.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {
      @Override public void onToggleChanged(boolean on) {
        // Each switch saves its setting as soon as it changes; nothing else needs to be confirmed.
        settings.setWifiAutoUpdate(on);
      }
    });

    autoDeleteSwitch.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {
      @Override public void onToggleChanged(boolean on) {
        settings.setDeleteApkWhenInstalled(on);
      }
    });

    notifyUpdateSwitch.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {
      @Override public void onToggleChanged(boolean on) {
        settings.setEnableUpdateNotify(on);
      }
    });

    checkTicwearSwitch = (ToggleButton) rootView.findViewById(R.id.switch_check_ticwear);

    emptyText = (TextView) rootView.findViewById(R.id.list_empty_view);
    itemsList = (PlayRecyclerView) rootView.findViewById(R.id.lv_main_items);
    loadingBar = (ProgressBar) rootView.findViewById(R.id.loading);

    itemsList.addOnScrollListener(scrollListener);
    // Stops the RecyclerView from saving and restoring its own state, such as its scroll position,
    // when the view is recreated.
    itemsList.setSaveEnabled(false);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    itemsList.setLayoutManager(layoutManager);
    // Assigns the adapter field declared below the scroll listener; the adapter gets this fragment
    // and a stats page label for the list.
    adapter = new AppListAdapter(getActivity(), this, navigationManager,
        AppStoreSettingFragment.class.getName(),
        new StatsTracker.ListPage("settting_list", "settting_list"));
    itemsList.setAdapter(adapter);

    final AppSettings appSettings = AppSettings.getInstance(getActivity());
    // The switch gets its first state before its listener is attached, so setting it here never
    // starts a version check.
    if (appSettings.isCheckTicwearVersion()) {
      checkTicwearSwitch.toggleOn();
    } else {
      checkTicwearSwitch.toggleOff();
    }
    checkTicwearSwitch.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {
      @Override
      public void onToggleChanged(boolean on) {
        appSettings.setCheckTicwearVersion(on);
        // Turning checks on starts a query at once; turning them off only changes the status text
        // and leaves any list already shown.
        if (on) {
          controller.checkWearVersion(AppStoreSettingFragment.this);
        }
        updateCheckText();
      }
    });
  }

  /**
   * Maps the stored system version to what is visible. "wear_version_mms" shows the check section,
   * "wear_version_gms" hides it, and "wear_version_oversea" hides both the check section and the
   * version switcher. Any other value, null included, leaves visibility and the label as they are.
   * It then syncs the check text and the three switches.
   */
  private void updateVersionUi() {
    String msVersion = settings.getMsVersion();
    if (TextUtils.equals(msVersion, "wear_version_mms")) {
      checkTicwearVersionView.setVisibility(View.VISIBLE);
      switchVersionVersionText.setText(R.string.appstore_setting_switch_version_ticwear);
    } else if (TextUtils.equals(msVersion, "wear_version_gms")) {
      checkTicwearVersionView.setVisibility(View.GONE);
      switchVersionVersionText.setText(R.string.appstore_setting_switch_version_android_wear);
    } else if (TextUtils.equals(msVersion, "wear_version_oversea")) {
      checkTicwearVersionView.setVisibility(View.GONE);
      switchVersionView.setVisibility(View.GONE);
    }

    if (settings.isCheckTicwearVersion()) {
      checkVersionText.setText(getResources().getString(R.string.ticwear_version_check_open));
    } else {
      checkVersionText.setText(getResources().getString(R.string.ticwear_version_check_close));
    }
    if (settings.isWifiAutoUpdate()) {
      autoUpdateSwitch.toggleOn();
    } else {
      autoUpdateSwitch.toggleOff();
    }
    if (settings.isDeleteApkWhenInstalled()) {
      autoDeleteSwitch.toggleOn();
    } else {
      autoDeleteSwitch.toggleOff();
    }
    if (settings.isEnableUpdateNotify()) {
      notifyUpdateSwitch.toggleOn();
    } else {
      notifyUpdateSwitch.toggleOff();
    }
  }

  /**
   * Same text choice as in updateVersionUi, used when only the check switch changes.
   */
  private void updateCheckText() {
    if (settings.isCheckTicwearVersion()) {
      checkVersionText.setText(getResources().getString(R.string.ticwear_version_check_open));
    } else {
      checkVersionText.setText(getResources().getString(R.string.ticwear_version_check_close));
    }
  }

  /**
   * Shows the icon next to the current system; "wear_version_oversea" hides both, and an unknown
   * value changes neither.
   */
  private void updateVersionIcons() {
    String msVersion = settings.getMsVersion();
    if (TextUtils.equals(msVersion, "wear_version_mms")) {
      ticwearVersionIcon.setVisibility(View.VISIBLE);
      androidWearVersionIcon.setVisibility(View.GONE);
    } else if (TextUtils.equals(msVersion, "wear_version_gms")) {
      ticwearVersionIcon.setVisibility(View.GONE);
      androidWearVersionIcon.setVisibility(View.VISIBLE);
    } else if (TextUtils.equals(msVersion, "wear_version_oversea")) {
      ticwearVersionIcon.setVisibility(View.GONE);
      androidWearVersionIcon.setVisibility(View.GONE);
    }
  }

  public void setController(AppListController.ItemActions controller) {
    this.controller = controller;
  }

  /**
   * Handles the two system rows. Nothing happens without a controller, and while it reports a
   * download in progress the user only sees a long toast. Otherwise the new version is stored and
   * logged, the UI and icons are refreshed, the controller reloads its config and the host hides
   * its content. Other view ids do nothing.
   */
  @Override public void onClick(View view) {
    if (controller != null) {
      if (controller.isDownloading()) {
        Toast.makeText(getActivity(), getResources().getString(R.string.switch_system_warn),
            Toast.LENGTH_LONG).show();
      } else {
        switch (view.getId()) {
          case R.id.ticwear_layout: {
            settings.setMsVersion("wear_version_mms");
            UsageTracker.logSetTicwear(getActivity().getApplicationContext());
            updateVersionUi();
            updateVersionIcons();
            controller.reloadConfig();
            host.hideContent();
            break;
          }
          case R.id.androidwear_layout: {
            settings.setMsVersion("wear_version_gms");
            UsageTracker.logSetAndroidWear(getActivity().getApplicationContext());
            updateVersionUi();
            updateVersionIcons();
            controller.reloadConfig();
            host.hideContent();
            break;
          }
        }
      }
    }
  }

  private AppListRecyclerViewScrollerListener scrollListener =
      new AppListRecyclerViewScrollerListener() {
        // Returns false without asking the controller for more items, unlike the paged tab lists.
        @Override protected boolean loadMore() {
          return false;
        }

        @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
          if (null != adapter) {
            // Copies the visible range worked out by the base listener into the adapter; the null
            // check covers scroll events that come before bindViews creates the adapter.
            adapter.visibleStart = firstVisiblePosition;
            adapter.visibleEnd = lastVisiblePosition;
          }
        }
      };

  private AppListAdapter adapter;

  @Override public void showError(String errorString) {

  }

  /**
   * Shows or hides the spinner inside the update section.
   */
  @Override public void showLoadingProgress(boolean show) {
    if (show) {
      loadingBar.setVisibility(View.VISIBLE);
    } else {
      loadingBar.setVisibility(View.GONE);
    }
  }

  @Override public void showSecondaryLoadingProgress(boolean show) {

  }

  /**
   * The query type and the parameter "ticwear_version" tell the controller which list this view
   * asks for.
   */
  @Override public AppQueryType getAppQueryType() {
    return AppQueryType.APP_LIST;
  }

  @Override public String getRequestParameter() {
    return "ticwear_version";
  }

  @Override public boolean isModal() {
    return false;
  }

  /**
   * Changes to one item go to the adapter instead of reloading the whole list; each call does
   * nothing until the adapter exists.
   */
  @Override public void updateApp(WatchApp item) {
    if (null != adapter) {
      adapter.refreshAppStatus(item);
    }
  }

  @Override public void updateProgress(WatchApp item) {
    if (null != adapter) {
      adapter.refreshDownloadProgress(item);
    }
  }

  @Override public void showAppMessage(WatchApp item, String message) {
    if (null != adapter) {
      adapter.showMessageAndRefresh(item, message);
    }
  }

  /**
   * For an empty or null result, hides the list and the replace-all button, shows the empty
   * message and lets the section wrap its content. For a non-empty result, stores it, sizes the
   * views, tags the items, binds the adapter and grows the section from replaceHeight to its full
   * height.
   */
  @Override public void setApps(List<WatchApp> apps) {
    if (apps == null || apps.size() == 0) {
      itemsList.setVisibility(View.GONE);
      replaceAllText.setVisibility(View.GONE);
      emptyText.setText(getResources().getString(R.string.ticwear_version_empty));
      ViewGroup.LayoutParams layoutParams = updateListView.getLayoutParams();
      layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      updateListView.setLayoutParams(layoutParams);
      return;
    } else {
      itemsList.setVisibility(View.VISIBLE);
      replaceAllText.setVisibility(View.VISIBLE);
      emptyText.setText(getResources().getString(R.string.ticwear_version_exist));
    }

    updatableApps = apps;

    // Must run after updatableApps is assigned, because it reads that list.
    int currentHeight = computeListHeight();
    tagItems();
    adapter.setUiCallback(controller);
    adapter.setApps(apps);
    adapter.notifyDataSetChanged();
    // For 3 apps with itemHeight 100 and replaceHeight 96, this animates from 96 to 396.
    // computeListHeight has already set 396, and the first animation frame sets the height back to
    // 96.
    animateHeight(updateListView, replaceHeight,
        currentHeight);
  }

  /**
   * Sets the section height to replaceHeight + n * itemHeight and the list height to n *
   * itemHeight, then returns the section height. For example, 3 apps at 100 px with replaceHeight
   * 96 give 396. With an empty list no height is changed and the current layout height is
   * returned.
   */
  private int computeListHeight() {
    int result = 0;
    if (!updatableApps.isEmpty()) {
      result = updatableApps.size()
          * itemHeight;
    }
    ViewGroup.LayoutParams layoutParams = updateListView.getLayoutParams();
    if (result > 0) {
      layoutParams.height =
          replaceHeight + result;
      updateListView.setLayoutParams(layoutParams);
      ViewGroup.LayoutParams listParams = itemsList.getLayoutParams();
      listParams.height = result;
      itemsList.setLayoutParams(listParams);
    }
    return layoutParams.height;
  }

  /**
   * Runs before adapter.setApps, so the adapter gets items that are already tagged.
   */
  private void tagItems() {
    if (!CollectionUtil.isNullOrEmpty(updatableApps)) {
      for (WatchApp item : updatableApps) {
        // Marks every listed app with this fragment's hashCode as queryId.
        item.queryId = hashCode();
      }
    }
  }

  /**
   * Each animation frame writes the animated value into the view's layout height, which makes the
   * view lay out again.
   */
  private void animateHeight(final ViewGroup view, int beginHeight, int endHeight) {
    ValueAnimator valueAnimator = ValueAnimator.ofInt(beginHeight, endHeight);
    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        int height = (int) animation.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
      }
    });
    // The duration is the pixel distance divided by density, cut to an integer and held between 50
    // and 200 ms. For example, 300 px at density 2 gives 150 ms, 600 px gives 300 and is capped at
    // 200, and 40 px gives 20 and is raised to 50.
    int duration = (int) (Math.abs(endHeight - beginHeight) / density);
    valueAnimator.setDuration(Math.max(50, Math.min(200, duration)));
    valueAnimator.start();
  }

}
