/*
 * Application entry point that sets up shared configuration, stats, and the network and storage
 * receivers in every process, then, only in the main process, build info, accounts, trackers,
 * feedback and an account listener. The heavier services (database session, request queue, API
 * client, app list controller and push handling) are built separately in initServices, which must
 * run before getUserController or getDatabase return non-null values. Account login and logout
 * events make the app list controller reload paid apps or mark apps unpaid. Custom push messages
 * become notifications only when they match the selected wear version.
 */
package com.torsazo.appstore;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.torsazo.android.common.utils.CommonConfig;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.appstore.analytics.AppConfig;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.database.AppDaoSession;
import com.torsazo.appstore.database.AppDaoMaster;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.account.util.AccountStore;
import com.torsazo.appstore.stats.StatsTracker;
import com.torsazo.appstore.util.AppSettings;
import com.torsazo.appstore.util.NetworkInfoUtil;
import com.torsazo.appstore.util.NetworkStateReceiver;
import com.torsazo.appstore.util.NotificationHelper;
import com.torsazo.appstore.util.SDCardUtils;
import com.torsazo.assistant.account.AccountConstant;
import com.torsazo.assistant.account.tracking.AccountTracker;
import com.torsazo.assistant.account.data.AccountInfo;
import com.torsazo.assistant.account.data.AccountManager;
import com.torsazo.assistant.account.login.LoginManager;
import com.torsazo.companion.base.analytics.CompanionTracker;
import com.torsazo.feedback.FeedbackManager;
import com.torsazo.feedback.analytics.AnalyticsHub;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

public class TorsazoStoreApp extends MultiDexApplication implements AppLifecycleCounter.ForegroundListener, AccountManager.AccountChangeListener {
  /**
   * Set in onCreate to the application context; null before onCreate runs.
   */
  private static TorsazoStoreApp instance;
  /**
   * AccountTracker accepts one init per process; a host that creates the application again in the
   * same process (as Robolectric does per test) keeps the tracker of the first.
   */
  private static boolean accountTrackerReady;
  private PushAgent pushAgent;

  private AppDaoSession database;

  public AppLifecycleCounter lifecycleCounter;
  /**
   * Created by the first initServices call; later calls keep the existing queue.
   */
  public RequestQueue requestQueue;
  /**
   * Created by initServices; onAccountChanged calls into it.
   */
  private AppListController userController;

  public static TorsazoStoreApp getInstance() {
    return instance;
  }

  /**
   * Registers a message handler on the push agent and then enables it. Custom messages are
   * filtered before being shown, and builder id 1 gets a custom notification layout.
   */
  public void initPush() {
    this.pushAgent = PushAgent.getInstance(this);
    this.pushAgent.setDebugMode(false);
    UmengMessageHandler messageHandler = new UmengMessageHandler() {
      @Override
      public void dealWithCustomMessage(Context context, final UMessage message) {
        // new Handler() binds to the looper of the calling thread, so the filtering below runs
        // later on that thread's queue rather than inside this callback.
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            AppSettings appSettings = AppSettings.getInstance(TorsazoStoreApp.this.getApplicationContext());
            boolean hasMsVersion = appSettings.hasMsVersion();
            // The show flag starts set only when a wear version has been selected.
            int show = 0;
            if (hasMsVersion) {
              show = 1;
            }
            String msVersion = appSettings.getMsVersion();
            String versionSelect = null;
            // With no extras there is neither a title nor a target version to read, so the message
            // is dismissed.
            if ((message.extra == null) || (message.extra.size() <= 0)) {
              show = 0;
            } else {
              // A missing version_select leaves versionSelect null, which matches neither target below, so
              // the message passes for any selected version.
              versionSelect = message.extra.get("version_select");
            }
            // Skip messages aimed at a wear version other than the selected one
            if (((TextUtils.equals(versionSelect, "android_wear")) && (!TextUtils.equals("wear_version_gms", msVersion))) || ((TextUtils.equals(versionSelect, "ticwear")) && (!TextUtils
                .equals("wear_version_mms", msVersion)))) {
              show = 0;
            }
            // Shown messages are reported with trackMsgClick and every other message with
            // trackMsgDismissed.
            if (show != 0) {
              UTrack.getInstance(TorsazoStoreApp.this.getApplicationContext()).trackMsgClick(message);
              // The title arrives in the extras. It is moved onto the message and removed from the
              // extras before the notification is shown.
              message.title = message.extra.get("title");
              message.extra.remove("title");
              NotificationHelper.showPushNotification(context, message);
              return;
            }
            UTrack.getInstance(TorsazoStoreApp.this.getApplicationContext()).trackMsgDismissed(message);
          }
        });
      }

      @Override
      public Notification getNotification(Context context, UMessage message) {
        Notification notification;
        // Only builder id 1 is customized; every other id uses the library's default notification.
        switch (message.builder_id) {
          default:
            notification = super.getNotification(context, message);
            break;
          case 1:
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_view);
            remoteViews.setTextViewText(R.id.notification_title, message.title);
            remoteViews.setTextViewText(R.id.notification_text, message.text);
            // Both colors are optional, and a null color leaves the layout's own text color.
            if (NotificationHelper.textColor != null) {
              remoteViews.setTextColor(R.id.notification_text, NotificationHelper.textColor
                  .intValue());
            }
            if (NotificationHelper.titleColor != null) {
              remoteViews.setTextColor(R.id.notification_title, NotificationHelper.titleColor
                  .intValue());
            }
            notification = builder.setContent(remoteViews).setContentTitle(message.title)
                .setSmallIcon(getSmallIconId(context, message)).setContentText(message.text)
                .setTicker(message.ticker).setAutoCancel(true).build();
            // Sets the custom layout as the content view directly on the built notification as
            // well.
            notification.contentView = remoteViews;
            break;
        }
        return notification;
      }
    };
    this.pushAgent.setMessageHandler(messageHandler);
    this.pushAgent.enable();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The cast holds because an app's application context is this Application object.
    instance = (TorsazoStoreApp) getApplicationContext();
    CommonConfig.init(this);
    AppConfig appConfig = AppConfig.getInstance(this);
    StatsTracker.init(getApplicationContext(), appConfig);
    NetworkStateReceiver.register(getApplicationContext());
    SDCardUtils.register(getApplicationContext());
    // Everything after this point runs only in the main process, whose name equals the package
    // name. Other processes, and an empty name from getCurrentProcessName, stop here.
    if (!getCurrentProcessName().equals(getPackageName())) {
      return;
    }
    // Must come before initAccount, which reads the channel through AppBuildInfo.isOversea.
    AppBuildInfo.init(getApplicationContext());
    initAccount(this);
    CompanionTracker.init(appConfig);
    if (!accountTrackerReady) {
      AccountTracker.init(appConfig, "appstore");
      accountTrackerReady = true;
    }
    AnalyticsHub.init(appConfig, "appstore");
    FeedbackManager.getInstance().setFeedbackInfo(FeedbackInfoFactory.createFeedbackInfo(this));
    AccountManager.getInstance().addAccountChangeListener(this);
    Logger.setDebugEnabled(false);
  }

  /**
   * Not called from onCreate. Each call opens a new database session and builds a new lifecycle
   * counter, controller and push handler, while the request queue and API client are created only
   * once.
   */
  public void initServices() {
    AppDaoMaster.UpgradingOpenHelper helper = new AppDaoMaster.UpgradingOpenHelper(this, "torsazo-companion-db", null);
    SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
    this.database = new AppDaoMaster(sqLiteDatabase).newSession();

    if (this.requestQueue == null) {
      this.requestQueue = Volley.newRequestQueue(getApplicationContext());
    }

    // Routes NetworkInfoUtil lookups through the network package's state receiver.
    NetworkInfoUtil.infoCache = new NetworkInfoUtil.NetworkInfoCache() {
      @Override
      public final NetworkInfo getNetworkInfo(Context context) {
        return com.torsazo.appstore.network.NetworkStateReceiver.getNetworkInfo(context);
      }
    };
    // This app is the counter's listener; onBusy and onIdle are empty here.
    this.lifecycleCounter = new AppLifecycleCounter(this);

    AppRequestManager.init(getApplicationContext());
    TorsazoClientHolder.initClient(getApplicationContext());
    this.userController = new AppListController(this);
    initPush();
  }

  private void initAccount(Context context) {
    // Stores the secure ANDROID_ID as the static device id before the account objects are set up.
    com.torsazo.appstore.util.AppConfig.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    AccountStore.getInstance(context);
    AccountConstant.setPackageName("com.torsazo.appstore");
    AccountInfo accountInfo = new AccountInfo();
    accountInfo.setPackageName("com.torsazo.appstore");
    accountInfo.setVersionCode(String.valueOf(CommonConfig.getVersionCode()));
    accountInfo.setVersionName(CommonConfig.getVersionName());
    AccountConstant.setAccountInfo(accountInfo);
    // Overseas builds register one set of login platforms and other builds a different set; the
    // branch depends on the channel that AppBuildInfo.init read.
    if (AppBuildInfo.isOversea()) {
      String server_client_id = context.getString(R.string.default_web_client_id);
      LoginManager.getInstance(context).setPlatformCredentials("google", "",
          server_client_id);

      String app_id = context.getString(R.string.facebook_app_id);
      LoginManager.getInstance(context).setPlatformCredentials("facebook", app_id, "");
    } else {
      LoginManager.getInstance(context).setPlatformCredentials("qq", "YOUR_QQ_APP_ID", "");
      LoginManager.getInstance(context).setPlatformCredentials("wechat", "YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET");
      LoginManager.getInstance(context).setPlatformCredentials("weibo", "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html");
      LoginManager.getInstance(this).release();
    }
  }

  public AppListController getUserController() {
    return this.userController;
  }

  public AppDaoSession getDatabase() {
    return this.database;
  }

  @Override
  public void onIdle() {

  }

  @Override
  public void onBusy() {

  }

  /**
   * Matches this process's pid against the running app processes and returns an empty string when
   * none matches.
   */
  private String getCurrentProcessName() {
    String processName = "";
    int pid = android.os.Process.myPid();
    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

    for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
      if (info.pid == pid) {
        processName = info.processName;
        break;
      }
    }
    return processName;
  }

  @Override
  public void onAccountChanged(AccountManager.AccountChangeEvent accountChangeEvent, AccountManager.AccountChangeData accountChangeData) {
    // Login reloads paid apps, logout and forced logout mark apps unpaid, and any other event does
    // nothing.
    if (accountChangeEvent == AccountManager.AccountChangeEvent.OnLogin) {
      this.userController.loadPaidApps();
    } else if (accountChangeEvent == AccountManager.AccountChangeEvent.OnLogout || accountChangeEvent == AccountManager.AccountChangeEvent.OnForceLogout) {
      this.userController.markUnpaidApps();
    }
  }

  @Override
  public void onAccountRefresh() {
  }
}
