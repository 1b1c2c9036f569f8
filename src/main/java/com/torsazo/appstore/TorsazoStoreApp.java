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

/**
 * Application singleton. It also listens for account changes to keep the paid-app state of the
 * controller in step.
 */
public class TorsazoStoreApp extends MultiDexApplication implements AppLifecycleCounter.ForegroundListener, AccountManager.AccountChangeListener {
  private static TorsazoStoreApp instance;
  /**
   * AccountTracker accepts one init per process; a host that creates the application again in the
   * same process (as Robolectric does per test) keeps the tracker of the first.
   */
  private static boolean accountTrackerReady;
  private PushAgent pushAgent;

  private AppDaoSession database;

  public AppLifecycleCounter lifecycleCounter;
  public RequestQueue requestQueue;
  private AppListController userController;

  public static TorsazoStoreApp getInstance() {
    return instance;
  }

  public void initPush() {
    this.pushAgent = PushAgent.getInstance(this);
    this.pushAgent.setDebugMode(false);
    UmengMessageHandler local1 = new UmengMessageHandler() {
      @Override
      public void dealWithCustomMessage(Context paramAnonymousContext, final UMessage paramAnonymousUMessage) {
        // new Handler() binds to the current thread's Looper, so this callback's thread must have
        // one. The check runs later on that thread.
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            AppSettings localAppSettings = AppSettings.getInstance(TorsazoStoreApp.this.getApplicationContext());
            boolean bool1 = localAppSettings.hasMsVersion();
            // i is the show flag. It starts set only when a wear version has been selected.
            int i = 0;
            if (bool1) {
              i = 1;
            }
            String str1 = localAppSettings.getMsVersion();
            String str2 = null;
            // With no extras the message is dismissed. This also guards the extra.get("title")
            // below.
            if ((paramAnonymousUMessage.extra == null) || (paramAnonymousUMessage.extra.size() <= 0)) {
              i = 0;
            } else {
              // A missing version_select leaves str2 null, which matches neither target below, so
              // the message passes for any selected version.
              str2 = (String) paramAnonymousUMessage.extra.get("version_select");
            }
            // Skip messages aimed at a wear version other than the selected one
            if (((TextUtils.equals(str2, "android_wear")) && (!TextUtils.equals("wear_version_gms", str1))) || ((TextUtils.equals(str2, "ticwear")) && (!TextUtils
                .equals("wear_version_mms", str1)))) {
              i = 0;
            }
            if (i != 0) {
              UTrack.getInstance(TorsazoStoreApp.this.getApplicationContext()).trackMsgClick(paramAnonymousUMessage);
              // The title arrives in extras. It is moved into the message title and removed from
              // extras before the message is handed on.
              paramAnonymousUMessage.title = ((String) paramAnonymousUMessage.extra.get("title"));
              paramAnonymousUMessage.extra.remove("title");
              NotificationHelper.showPushNotification(paramAnonymousContext, paramAnonymousUMessage);
              return;
            }
            // Each message is tracked exactly once: as a click when shown, otherwise as dismissed.
            UTrack.getInstance(TorsazoStoreApp.this.getApplicationContext()).trackMsgDismissed(paramAnonymousUMessage);
          }
        });
      }

      @Override
      public Notification getNotification(Context paramAnonymousContext, UMessage paramAnonymousUMessage) {
        Notification localNotification;
        // builder_id 1 selects the custom layout. Any other id gets the default notification.
        switch (paramAnonymousUMessage.builder_id) {
          default:
            localNotification = super.getNotification(paramAnonymousContext, paramAnonymousUMessage);
            break;
          case 1:
            NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(paramAnonymousContext);
            RemoteViews localRemoteViews = new RemoteViews(paramAnonymousContext.getPackageName(), R.layout.notification_view);
            localRemoteViews.setTextViewText(R.id.notification_title, paramAnonymousUMessage.title);
            localRemoteViews.setTextViewText(R.id.notification_text, paramAnonymousUMessage.text);
            // Colors are applied only when NotificationHelper has set them; otherwise the layout's
            // own colors stay.
            if (NotificationHelper.textColor != null) {
              localRemoteViews.setTextColor(R.id.notification_text, NotificationHelper.textColor
                  .intValue());
            }
            if (NotificationHelper.titleColor != null) {
              localRemoteViews.setTextColor(R.id.notification_title, NotificationHelper.titleColor
                  .intValue());
            }
            localNotification = localBuilder.setContent(localRemoteViews).setContentTitle(paramAnonymousUMessage.title)
                .setSmallIcon(getSmallIconId(paramAnonymousContext, paramAnonymousUMessage)).setContentText(paramAnonymousUMessage.text)
                .setTicker(paramAnonymousUMessage.ticker).setAutoCancel(true).build();
            // Assigned on the built notification as well, so it carries these remote views.
            localNotification.contentView = localRemoteViews;
            break;
        }
        return localNotification;
      }
    };
    this.pushAgent.setMessageHandler(local1);
    this.pushAgent.enable();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before anything else so getInstance() is non-null for the rest of startup.
    instance = (TorsazoStoreApp) getApplicationContext();
    CommonConfig.init(this);
    AppConfig localAppConfig = AppConfig.getInstance(this);
    StatsTracker.init(getApplicationContext(), localAppConfig);
    NetworkStateReceiver.register(getApplicationContext());
    SDCardUtils.register(getApplicationContext());
    // Receivers and stats are set up in every process. The rest runs only in the main process,
    // whose name equals the package name. If the lookup finds no match it returns "", and this
    // setup is skipped.
    if (!getCurrentProcessName().equals(getPackageName())) {
      return;
    }
    AppBuildInfo.init(getApplicationContext());
    initAccount(this);
    CompanionTracker.init(localAppConfig);
    if (!accountTrackerReady) {
      AccountTracker.init(localAppConfig, "appstore");
      accountTrackerReady = true;
    }
    AnalyticsHub.init(localAppConfig, "appstore");
    FeedbackManager.getInstance().setFeedbackInfo(FeedbackInfoFactory.createFeedbackInfo(this));
    AccountManager.getInstance().addAccountChangeListener(this);
    Logger.setDebugEnabled(false);
  }

  /**
   * onCreate does not call this. It must run before getDatabase, getUserController or
   * lifecycleCounter are used, or they are null. A second call reuses requestQueue and the client,
   * but opens a new session, builds a new controller and counter, and runs initPush again.
   */
  public void initServices() {
    AppDaoMaster.UpgradingOpenHelper helper = new AppDaoMaster.UpgradingOpenHelper(this, "torsazo-companion-db", null);
    SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
    this.database = new AppDaoMaster(sqLiteDatabase).newSession();

    if (this.requestQueue == null) {
      this.requestQueue = Volley.newRequestQueue(getApplicationContext());
    }

    NetworkInfoUtil.infoCache = new NetworkInfoUtil.NetworkInfoCache() {
      @Override
      public final NetworkInfo getNetworkInfo(Context paramAnonymousContext) {
        return com.torsazo.appstore.network.NetworkStateReceiver.getNetworkInfo(paramAnonymousContext);
      }
    };
    this.lifecycleCounter = new AppLifecycleCounter(this);

    AppRequestManager.init(getApplicationContext());
    TorsazoClientHolder.initClient(getApplicationContext());
    this.userController = new AppListController(this);
    initPush();
  }

  /**
   * The overseas channel registers google and facebook logins; any other channel registers qq,
   * wechat and weibo. This depends on AppBuildInfo.init having run, which sets channel.
   */
  private void initAccount(Context context) {
    com.torsazo.appstore.util.AppConfig.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    AccountStore.getInstance(context);
    AccountConstant.setPackageName("com.torsazo.appstore");
    AccountInfo localAccountInfo = new AccountInfo();
    localAccountInfo.setPackageName("com.torsazo.appstore");
    localAccountInfo.setVersionCode(String.valueOf(CommonConfig.getVersionCode()));
    localAccountInfo.setVersionName(CommonConfig.getVersionName());
    AccountConstant.setAccountInfo(localAccountInfo);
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

  /**
   * onIdle and onBusy are empty, so lifecycle counter transitions have no effect in this class.
   */
  @Override
  public void onIdle() {

  }

  @Override
  public void onBusy() {

  }

  /**
   * Returns "" when no running process has this pid.
   */
  private String getCurrentProcessName() {
    String processName = "";
    int pid = android.os.Process.myPid();
    ActivityManager activityManager = (ActivityManager) getSystemService("activity");

    for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
      if (info.pid == pid) {
        processName = info.processName;
        break;
      }
    }
    return processName;
  }

  /**
   * Relies on initServices having created userController. Login reloads paid apps, both kinds of
   * logout mark apps unpaid, and other events are ignored.
   */
  @Override
  public void onAccountChanged(AccountManager.AccountChangeEvent accountChangeEvent, AccountManager.AccountChangeData accountChangeData) {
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
