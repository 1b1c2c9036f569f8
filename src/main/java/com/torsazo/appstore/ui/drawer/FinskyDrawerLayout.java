/*
 * Runs the app store's side navigation drawer. It builds three sections of drawer actions (browse,
 * settings, about), loads them into the inherited adapter, and rebuilds them each time the
 * navigation back stack changes. init must run before anything else, because it creates the
 * adapter, the toggle and the navigation manager reference that refresh and the action runnables
 * use. While the drawer is open, the view is attached to the application-wide list controller,
 * which reports local-app and download counts. One handler merges those reports into badge counts
 * on the adapter, and closing the drawer or leaving the window releases the controller and drops
 * pending posts.
 */
package com.torsazo.appstore.ui.drawer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.torsazo.appstore.AppBuildInfo;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.activity.MainActivity;
import com.torsazo.appstore.activity.base.BrowserActivity;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppListController.ItemActions;
import com.torsazo.appstore.controllers.AppListController.MineView;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.module.upgrade.UpgradeManagerImpl;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.ui.actionbar.ActionBarController;
import com.torsazo.appstore.ui.drawer.PlayDrawerLayout.DrawerCallbacks;
import com.torsazo.appstore.ui.drawer.PlayDrawerLayout.PrimaryAction;
import com.torsazo.appstore.ui.drawer.PlayDrawerLayout.SecondaryAction;
import com.torsazo.appstore.ui.search.PlaySearchToolbar;
import com.torsazo.appstore.util.UserAgentUtil;
import com.torsazo.assistant.account.data.AccountManager;
import com.torsazo.assistant.account.data.model.Account;
import com.torsazo.assistant.account.data.info.AccountInfo;
import com.torsazo.feedback.ui.type.FeedSubListActivity;

import java.util.ArrayList;
import java.util.List;

public class FinskyDrawerLayout extends PlayDrawerLayout
        implements MineView, DrawerCallbacks {
    /**
     * MIME type, recipient and subject for the send-email chooser that the feedback action opens
     * when AppBuildInfo.isOverseaWear is true.
     */
    private static final String EMAIL_TYPE = "message/rfc822";
    private static final String FEEDBACK_EMAIL = "contact@company.example";
    private static final String EMAIL_TITLE = "feedback";

    private int mCurrentBackendId = 0;

    public NavigationManager mNavigationManager;

    /**
     * Posted from the back stack listener, so refresh runs as a separate message on the handler's
     * looper and not inside the fragment manager's callback.
     */
    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public final void run() {
            refresh();
        }
    };
    /**
     * Bound to the looper of the thread that builds the view. It carries both refresh posts and
     * delayed badge checks, so one removeCallbacksAndMessages(null) on detach cancels both.
     */
    private final Handler mRefreshHandler;

    AppListController mMainController;
    public MainActivity mMainActivity;
    ItemActions mMainUiCallbacks;
    private View mDotNotification;

    /**
     * Non-null only while a badge check is queued. checkMineCount uses it as the guard that merges
     * bursts of count updates into one post.
     */
    private Runnable mMineCountCheckRunnable;
    /**
     * True between attachUi and detachUi, so repeated open or close events never attach or detach
     * the controller twice.
     */
    private boolean mIsAttach;
    /**
     * Latest counts from the controller. They reach the adapter only through
     * checkMineCountAndNotify.
     */
    int mDownloadCount;
    int mLocalAppCount;

    public FinskyDrawerLayout(Context context) {
        this(context, null);
    }

    public FinskyDrawerLayout(
            Context context,
            AttributeSet attrs) {
        super(context, attrs);
        // The controller belongs to the application object and outlives this view, which is why
        // attachment is tracked and undone on close and on detach.
        mMainController = ((TorsazoStoreApp) context.getApplicationContext()).getUserController();
        mRefreshHandler = new Handler(Looper.myLooper());
    }

    /**
     * Must be called once before the drawer is shown, because refresh writes into the adapter and
     * its actions use the navigation manager set here.
     */
    public void init(MainActivity activity, Bundle savedInstanceState) {
        int height = PlaySearchToolbar.getToolbarHeight(activity);
        this.mMainActivity = activity;
        this.mIsConfigured = true;
        setActionBarHeight(height);
        this.mDrawerAdapter = new PlayDrawerAdapter(
                this.mMainActivity, this, this,
                this.mDrawerList, this.mIsMiniProfile);
        this.mDrawerList.setAdapter(this.mDrawerAdapter);
        this.mDrawerToggle = new ActionBarDrawerToggle(
                this.mMainActivity, this,
                R.string.play_drawer_open,
                R.string.play_drawer_close);
        setCurrentAvatarClickable(true);

        mNavigationManager = this.mMainActivity.navigationManager;
        // Builds the first sections now; the listener registered next rebuilds them after every
        // back stack change.
        refresh();

        mNavigationManager.addBackStackListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public final void onBackStackChanged() {
                mRefreshHandler.post(mRefreshRunnable);
            }
        });
        this.mMainActivity.refreshDrawerState();

        // A restored state that records the drawer as open turns the hardware layer back on,
        // matching what onDrawerOpened would have done. A missing key reads as false.
        if (savedInstanceState != null) {
            boolean isDrawerOpened = savedInstanceState.getBoolean("FinskyDrawerLayout.isDrawerOpened", false);
            if (isDrawerOpened) {
                mMainActivity.enableHardwareLayer();
            }
        }
    }

    public void setupToolbar(PlaySearchToolbar playSearchToolbar) {
        mDotNotification = playSearchToolbar.getSearchView().findViewById(R.id.dot_notification);
    }

    /**
     * Redraws only when a count differs from what the adapter shows. The local app count goes to
     * the secondary badge and the download count to the primary badge. For example, if the adapter
     * already shows 3 and 2 and the counts are 3 and 2, nothing is redrawn.
     */
    private void checkMineCountAndNotify() {
        if (mDrawerAdapter.secondaryBadgeCount != mLocalAppCount || mDrawerAdapter.primaryBadgeCount != mDownloadCount) {
            mDrawerAdapter.secondaryBadgeCount = mLocalAppCount;
            mDrawerAdapter.primaryBadgeCount = mDownloadCount;
            mDrawerAdapter.notifyDataSetChanged();
        }
    }

    // Batches count updates into a single delayed adapter refresh.
    private void checkMineCount() {
        // Example: setLocalListCount(5) and then setDownloadListCount(2) within 50 ms post a
        // single runnable that compares both values at once. The runnable clears the field when it
        // runs, so the next update schedules a new check.
        if (mMineCountCheckRunnable == null) {
            mMineCountCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    checkMineCountAndNotify();
                    mMineCountCheckRunnable = null;
                }
            };
            mRefreshHandler.postDelayed(mMineCountCheckRunnable, 50);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The activity is going: a drawer left open never gets onDrawerClosed, so the app-wide
        // controller lets go of this view here, and pending refreshes and badge checks are dropped.
        detachUi();
        mRefreshHandler.removeCallbacksAndMessages(null);
        mMineCountCheckRunnable = null;
    }

    @Override
    public final void onDrawerClosed(View drawerView) {
        // Detaches first, so the controller stops reporting counts once the drawer is hidden.
        // Turning off the hardware layer pairs with the enable call in onDrawerOpened.
        detachUi();
        super.onDrawerClosed(drawerView);
        mMainActivity.disableHardwareLayer();
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        UsageTracker.logSlideSidebar(mMainActivity.getApplicationContext());
        // Attaching starts the controller's count reports through setLocalListCount and
        // setDownloadListCount. The toolbar's notification dot is then hidden and the account is
        // read again before the adapter redraws.
        attachUi();
        final ActionBarController actionBarController = mMainActivity.getActionBarController();
        if (actionBarController.searchToolbar != null) {
            final View dotNotification = actionBarController.searchToolbar.getSearchView()
                    .findViewById(R.id.dot_notification);
            if (dotNotification != null) {
                dotNotification.setVisibility(View.GONE);
            }
        }
        mDrawerAdapter.currentAccount = AccountInfo.getAccount();
        mDrawerAdapter.notifyDataSetChanged();
        mMainActivity.enableHardwareLayer();
    }

    private void attachUi() {
        if (!mIsAttach) {
            mMainController.attach(this);
            mIsAttach = true;
        }
    }

    private void detachUi() {
        if (mIsAttach) {
            mMainController.detach(this);
            mIsAttach = false;
        }
    }

    @Override
    public final boolean onCurrentAccountClicked(Account account) {
        // Needs setCallbacks to have run first, because the click is forwarded to the callbacks
        // stored there.
        this.mMainUiCallbacks.onAccountClick();
        return true;
    }

    @Override
    public final boolean onPrimaryActionClicked(PrimaryAction primaryAction) {
        // A disabled action is still reported as handled (true), but its runnable does not run.
        if (primaryAction.enabled) {
            primaryAction.action.run();
            return true;
        }
        return true;
    }

    public final boolean onSecondaryActionClicked(SecondaryAction secondaryAction) {
        secondaryAction.action.run();
        return true;
    }

    /**
     * Both handlers accept the event without doing anything.
     */
    public final boolean onSecondaryAccountClicked(String accountName) {
        return true;
    }

    public final void onAccountListToggleButtonClicked(boolean expandList) {
    }


    public final void refresh() {
        // Every call rebuilds all items from scratch into new lists, so items are not duplicated
        // across refreshes.
        List<PlayDrawerLayout.DrawerItem> browseItems = new ArrayList<>();
        List<PlayDrawerLayout.DrawerItem> settingsItems = new ArrayList<>();
        List<PlayDrawerLayout.DrawerItem> aboutItems = new ArrayList<>();
        browseItems.add(new PrimaryAction(getResources().getString(R.string.drawer_item_home), R.drawable.drawer_item_home, true, 1, new Runnable() {
            public void run() {
                FinskyDrawerLayout.this.mNavigationManager.openHome();
            }
        }));
        browseItems.add(new PrimaryAction(getResources().getString(R.string.drawer_item_recommend), R.drawable.drawer_item_recommend, true, 1, new Runnable() {
            public void run() {
                FinskyDrawerLayout.this.mNavigationManager.openHistoryBanner();
            }
        }));
        browseItems.add(new PrimaryAction(getResources().getString(R.string.app_store_tab_mine), R.drawable.drawer_item_mine, true, 4, new Runnable() {
            public void run() {
                FinskyDrawerLayout.this.mNavigationManager.openMine();
                UsageTracker.logMyApps(mMainActivity.getApplicationContext());
            }
        }));
        browseItems.add(new PrimaryAction(getResources().getString(R.string.app_store_tab_download), R.drawable.drawer_item_down, true, 3, new Runnable() {
            public void run() {
                FinskyDrawerLayout.this.mNavigationManager.openDownloadList();
                UsageTracker.logDownloadList(mMainActivity.getApplicationContext());
            }
        }));
        settingsItems.add(new PrimaryAction(getResources().getString(R.string.app_store_setting), R.drawable.drawer_item_setting, true, 1, new Runnable() {
            public void run() {
                FinskyDrawerLayout.this.mNavigationManager.openSettings();
                UsageTracker.logSettings(mMainActivity.getApplicationContext());
            }
        }));
        settingsItems.add(new PrimaryAction(getResources().getString(R.string.drawer_item_feedback), R.drawable.drawer_item_feedback, true, 1, new Runnable() {
            public void run() {
                // When isOverseaWear is true, this opens an email chooser, and an
                // ActivityNotFoundException is caught and ignored, so with no handler the tap does
                // nothing. Otherwise it opens the feedback list activity and passes the current
                // account's wwid and a fixed type extra.
                Context context = FinskyDrawerLayout.this.getContext();
                if (AppBuildInfo.isOverseaWear(context)) {
                    String[] addresses = new String[]{FEEDBACK_EMAIL};
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType(EMAIL_TYPE);
                    intent.putExtra(Intent.EXTRA_EMAIL, addresses);
                    intent.putExtra(Intent.EXTRA_SUBJECT, EMAIL_TITLE);
                    try {
                        context.startActivity(Intent.createChooser(intent, context.getString(R.string.select_email_type)));
                    } catch (ActivityNotFoundException e) {

                    }
                } else {
                    Intent feedBackIntent = new Intent(context, FeedSubListActivity.class);
                    feedBackIntent.putExtra("wwid", AccountManager.getInstance().getAccount().wwid);
                    feedBackIntent.putExtra("type", "mobvoistore");
                    context.startActivity(feedBackIntent);
                }
            }
        }));
        aboutItems.add(new PrimaryAction(getResources().getString(R.string.check_update), R.drawable.drawer_item_check_update, true, 1, new Runnable() {
            public void run() {
                // Connectivity is checked before the update request, and a short toast is shown
                // when offline. The tap is logged in both cases.
                if (UserAgentUtil.isNetworkConnected(getContext().getApplicationContext())) {
                    UpgradeManagerImpl.getInstance().checkUpdate();
                } else {
                    Toast.makeText(FinskyDrawerLayout.this.getContext(), R.string.net_error, Toast.LENGTH_SHORT).show();
                }
                UsageTracker.logUpdate(mMainActivity.getApplicationContext());
            }
        }));
        aboutItems.add(new PrimaryAction(getResources().getString(R.string.aboaut_title), R.drawable.drawer_item_about, true, 1, new Runnable() {
            public void run() {
                FinskyDrawerLayout.this.mNavigationManager.openAbout();
                UsageTracker.logAbout(mMainActivity.getApplicationContext());
            }
        }));
        // This store link is added only when isOverseaWear is false. It opens the in-app browser
        // with an https URL carrying three tracking query parameters, which appendQueryParameter
        // encodes, and a title extra.
        if (!AppBuildInfo.isOverseaWear(getContext())) {
            aboutItems.add(new PrimaryAction(
                      getResources().getString(R.string.wenwen_store),
                      R.drawable.ic_store, true, 1,
                      new Runnable() {
                          public void run() {
                              Intent intent = new Intent(getContext(), BrowserActivity.class);
                              Uri.Builder builder = new Uri.Builder();
                              builder.scheme("https").encodedAuthority("store.example");
                              builder.appendQueryParameter("utm_campaign", "应用中心");
                              builder.appendQueryParameter("utm_medium", "应用中心");
                              builder.appendQueryParameter("utm_source", "应用中心");
                              intent.putExtra("url", builder.build().toString());
                              intent.putExtra("key_title", "应用中心");
                              getContext().startActivity(intent);
                          }
                      }));
        }

        // Sections are cleared and then added in the order browse, settings, about, which sets
        // their display order. The primary listener is cleared, secondary actions are hidden, and
        // the docked action view is hidden and loses its click listener.
        super.checkIsConfigured();
        this.mDrawerAdapter.currentAccount = AccountInfo.getAccount();
        this.mDrawerAdapter.primaryActionListener = null;
        this.mDrawerAdapter.showSecondaryActions = false;
        this.mDrawerAdapter.sections.clear();
        this.mDrawerAdapter.sections.add(browseItems);
        this.mDrawerAdapter.sections.add(settingsItems);
        this.mDrawerAdapter.sections.add(aboutItems);
        this.mDrawerAdapter.notifyDataSetChanged();

        this.mDockedActionView.setVisibility(View.GONE);
        this.mDockedActionView.setOnClickListener(null);
        this.mMainActivity.refreshDrawerState();
    }


    @Override
    public void setLocalListCount(int count) {
        // Each count setter only records the value and schedules a merged check; the adapter is
        // never touched directly here.
        mLocalAppCount = count;
        checkMineCount();
    }

    @Override
    public void setDownloadListCount(int count) {
        mDownloadCount = count;
        checkMineCount();
    }

    @Override
    public void showLoadingProgress(boolean showProgress) {
    }

    @Override
    public void showSecondaryLoadingProgress(boolean showProgress) {
    }

    @Override
    public void showError(String errorString) {
    }

    @Override
    public AppQueryType getAppQueryType() {
        // Tells the controller to serve the "mine" app list to this view, with no request
        // parameter and non-modal handling.
        return AppQueryType.APP_MINE;
    }

    @Override
    public String getRequestParameter() {
        return null;
    }

    @Override
    public boolean isModal() {
        return false;
    }

    @Override
    public void setCallbacks(Object callbacks) {
        // Stores the callbacks used by onCurrentAccountClicked. Passing an object of another type
        // throws ClassCastException at this cast.
        mMainUiCallbacks = (AppListController.ItemActions) callbacks;
    }
}
