/*
 * Splash screen that prepares the app and then routes to either the platform picker or
 * MainActivity. A latch built for four counts opens the next screen once enough of its inputs
 * arrive. Those inputs are a 2-second timer, permissions being granted, the end of initServices,
 * and either an already connected download service or a reload from the registered message
 * observer. Required permissions are rebuilt on every creation, and a denied permission finishes
 * the activity. A static flag lets later launches skip the splash and go straight to routing.
 */
package com.torsazo.appstore.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.torsazo.android.common.util.FlavorUtil;
import com.torsazo.appstore.AppBuildInfo;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.core.messagemgr.MessageID;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.view.StateView;
import com.torsazo.appstore.module.upgrade.UpgradeManagerImpl;
import com.torsazo.appstore.service.download.DownloadServiceConnection;
import com.torsazo.appstore.stats.StatsTracker;
import com.torsazo.appstore.util.AppSettings;
import com.torsazo.appstore.util.CountedCallback;
import com.torsazo.appstore.util.RequiredPermissions;
import com.torsazo.appstore.util.NotificationHelper;
import com.torsazo.appstore.util.PermissionUtils;
import com.torsazo.appstore.util.StatusBarTintManager;

import java.util.Map;

public class WelcomeActivity extends Activity {
	private final static String TAG = WelcomeActivity.class.getSimpleName();
	private boolean started = false;
	public static boolean mainLaunched = false;
	/**
	 * When the count is reached, startNextScreen runs as a task posted to MessageManager.
	 */
	private CountedCallback startupLatch = new CountedCallback(4, new CountedCallback.Listener() {
		@Override
		public void onTriggered() {
			MessageManager.getInstance().post(new MessageManager.MessageTask() {
				@Override
				public void run() {
					startNextScreen();
				}
			});
		}
	});

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isOverseaCompanion = AppBuildInfo.isOverseaCompanion(getApplicationContext());
		boolean isOverseaWearOs = AppBuildInfo.isOverseaWear(getApplicationContext());
		// The platform is forced only when exactly one of the two oversea checks is true: oversea
		// companion builds get "wear_version_oversea" and the other case gets "wear_version_mms".
		// Otherwise the saved choice is left alone.
		if (isOverseaCompanion != isOverseaWearOs) {
			if (isOverseaCompanion) {
				AppSettings.getInstance(getApplicationContext()).setMsVersion("wear_version_oversea");
			} else {
				AppSettings.getInstance(getApplicationContext()).setMsVersion("wear_version_mms");
			}
		}

		// 初始化权限管理
		RequiredPermissions.list.clear();
		// The shared list was cleared just above, so a second onCreate does not add duplicates;
		// RECORD_AUDIO is required only on non-oversea companion builds.
		RequiredPermissions.list.add("android.permission.WRITE_EXTERNAL_STORAGE");
		RequiredPermissions.list.add("android.permission.READ_PHONE_STATE");
		if (!isOverseaCompanion) {
			RequiredPermissions.list.add("android.permission.RECORD_AUDIO");
		}

		Intent intent = getIntent();
		// A "source" extra, when present, is passed to StatsTracker.
		if (intent.getExtras() != null && intent.getExtras().containsKey("source")) {
			StatsTracker.getInstance().setSource(intent.getExtras().getString("source"));
		}
		// mainLaunched is static, so after the first full start any new WelcomeActivity skips the
		// layout, permissions and latch and routes at once.
		if (mainLaunched) {
			// Main screen was already launched, go on directly
			startNextScreen();
		} else {
			MessageManager.getInstance().register(MessageID.OBSERVER_APP, messageObserver);
			setContentView(R.layout.activity_welcome);

			// The language test uses contains("zh"), so any Chinese language code keeps the
			// default images and other languages get the oversea variants.
			if (!isChineseLocale()) {
				ImageView text1 = (ImageView) findViewById(R.id.text1);
				ImageView text2 = (ImageView) findViewById(R.id.text2);
				text1.setImageResource(R.drawable.oversea_text1);
				text2.setImageResource(R.drawable.oversea_text2);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				StatusBarTintManager manager = new StatusBarTintManager(this);
				manager.setStatusBarTintEnabled(true);
				manager.setStatusBarTintColor(getResources().getColor(R.color.transparent));
			}
			// Minimum splash time: this count fires 2000 ms after creation whatever the other
			// steps do.
			MessageManager.getInstance().postDelayed(2000, new MessageManager.MessageTask() {
				@Override
				public void run() {
					startupLatch.countDown();
				}
			});
			// If a permission is missing, counting and service setup wait for
			// onRequestPermissionsResult. Otherwise the permission count is taken now and services
			// start in a posted task.
			if (!PermissionUtils.hasAllPermissions(this, RequiredPermissions.list.toArray(new String[0]))) {
				PermissionUtils.requestPermissions(this, RequiredPermissions.list.toArray(new String[0]));
			} else {
				startupLatch.countDown();
				MessageManager.getInstance().post(new MessageManager.MessageTask() {
					@Override
					public void run() {
						initServices();
					}
				});
			}
			NotificationHelper.detectThemeColors(this);
		}
	}

	private boolean isChineseLocale() {
		String language = getResources().getConfiguration().locale.getLanguage();
		return language.contains("zh");
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode,
																				 String[] permissions,
																				 int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Map<String, Boolean> result = PermissionUtils.toPermissionResults(requestCode, permissions, grantResults);
		// Any denied permission finishes the activity without counting down, so this instance
		// never opens the next screen. A null result from PermissionUtils is handled like a full
		// grant.
		if (result != null) {
			for (Map.Entry<String, Boolean> item : result.entrySet()) {
				if (!item.getValue()) {
					finish();
					return;
				}
			}
			startupLatch.countDown();
			initServices();
		} else {
			startupLatch.countDown();
			initServices();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		UsageTracker.startPage(this, this.getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		UsageTracker.endPage(this, this.getClass().getSimpleName());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MessageManager.getInstance().unregister(MessageID.OBSERVER_APP, messageObserver);
	}

	StateView messageObserver = new StateView() {
		@Override
		public void showState(boolean succ, boolean first) {

		}

		@Override
		public void showLoading(boolean loading) {

		}

		@Override
		public void reload() {
			// A reload from the message source supplies one latch count.
			WelcomeActivity.this.startupLatch.countDown();
		}
	};

	/**
	 * Gives up to two counts. One comes at once when the download service is already connected;
	 * otherwise connect is called and that count comes from another source. The other comes after
	 * upgrade setup.
	 */
	private void initServices() {
		AppSettings.getInstance(getApplicationContext()).loadAll();
		if (!DownloadServiceConnection.isConnected()) {
			DownloadServiceConnection.connect(null);
		} else {
			startupLatch.countDown();
		}
		TorsazoStoreApp.getInstance().initServices();
		UpgradeManagerImpl.getInstance().initialize();
		startupLatch.countDown();
	}

	private void startNextScreen() {
		// Set before routing so later launches take the shortcut in onCreate.
		mainLaunched = true;
		AppBuildInfo.appFlavor = FlavorUtil.getFlavor(getApplicationContext());

		final AppSettings appSettings = AppSettings.getInstance(this);
		// Without a saved platform the user picks one in VersionSelectActivity. Otherwise the
		// start is logged as TicWear for "wear_version_mms" and as Android Wear for any other
		// value.
		if (!appSettings.hasMsVersion()) {
			startActivity(new Intent(this, VersionSelectActivity.class));
		} else {

			if ("wear_version_mms".equals(appSettings.getMsVersion())) {
				// record Tic Wear
				UsageTracker.logStartTicwear(getApplicationContext());
			} else {
				// record Android Wear
				UsageTracker.logStartAndroidWear(getApplicationContext());
			}
			// 直接进入主界面
			final Intent intent = new Intent(this, MainActivity.class);
			// Extras and the data URI from the launch intent are copied so MainActivity receives
			// the same request.
			intent.putExtras(getIntent());
			intent.setData(getIntent().getData());
			startActivity(intent);
		}
		// The splash finishes in both branches.
		finish();
	}
}
