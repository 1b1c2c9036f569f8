/*
 * First-run screen where the user picks which watch platform the store serves, saved through
 * AppSettings as "wear_version_gms" or "wear_version_mms". Any click records the choice, asks the
 * ItemActions callback to reload configuration, starts MainActivity and finishes this screen 150
 * ms later. While resumed, the activity attaches itself to the shared controller as an EmptyView.
 * The callback arrives through setCallbacks and is kept in a static field. The other EmptyView
 * methods ignore loading and error states.
 */
package com.torsazo.appstore.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.controllers.AppListController.EmptyView;
import com.torsazo.appstore.controllers.AppListController.ItemActions;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.util.AppSettings;
import com.torsazo.appstore.util.StatusBarTintManager;

public class VersionSelectActivity extends NetworkAwareActivity implements View.OnClickListener, EmptyView {

	/**
	 * Static, so it outlives this instance; it must be set before any click because onClick calls
	 * reloadConfig on it.
	 */
	private static ItemActions callback;
	private AppSettings appSettings;

	/**
	 * 通道
	 */
	private TextView androidWearText, ticWearText;
	/**
	 * Starts true with the TicWear option activated, so the main entry button saves
	 * "wear_version_mms" while this flag is true.
	 */
	private boolean mmsSelected;
	private View headView;

	@Override
    public void setCallbacks(Object callbacks) {
        setCallback((ItemActions) callbacks);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

        // init status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later the status bar is made translucent and tinted transparent so the
            // layout shows behind it.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	        StatusBarTintManager manager = new StatusBarTintManager(this);
	        manager.setStatusBarTintEnabled(true);
	        manager.setStatusBarTintColor(getResources().getColor(R.color.transparent));
        }

		androidWearText = (TextView) findViewById(R.id.tv_android_wear);
		ticWearText = (TextView) findViewById(R.id.tv_ticwear);
		headView = findViewById(R.id.head);
		findViewById(R.id.buttom_anim).setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		ticWearText.setActivated(true);
		mmsSelected = true;

		androidWearText.setOnClickListener(this);
		ticWearText.setOnClickListener(this);
		findViewById(R.id.enry_main).setOnClickListener(this);
		appSettings = AppSettings.getInstance(this);

		// After 1450 ms the header appears and fades in over 500 ms through alpha 0.4, 0.6, 0.8
		// and 1.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				headView.setVisibility(View.VISIBLE);
				ObjectAnimator.ofFloat(headView, "alpha", 0.4F, 0.6F, 0.8F, 1).setDuration(500).start();
			}
		}, 1450);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Attached while resumed and detached in onPause, alongside the base class's navigator
		// handling.
		getController().attach(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getController().detach(this);
	}

	private void startMain() {
		Intent intent = new Intent();
		intent.setClass(VersionSelectActivity.this, MainActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {

		// The two platform buttons switch which one is activated; the main entry button saves
		// according to mmsSelected.
		switch (v.getId()) {
			case R.id.tv_android_wear:
				UsageTracker.logChooseAndroidWear(getApplicationContext());
				appSettings.setMsVersion("wear_version_gms");
				ticWearText.setActivated(false);
				androidWearText.setActivated(true);
				break;
			case R.id.tv_ticwear:
				UsageTracker.logChooseTicwear(getApplicationContext());
				appSettings.setMsVersion("wear_version_mms");
				ticWearText.setActivated(true);
				androidWearText.setActivated(false);
				break;
			case R.id.enry_main:
				if (mmsSelected) {
					UsageTracker.logChooseTicwear(getApplicationContext());
					appSettings.setMsVersion("wear_version_mms");
				} else {
					UsageTracker.logChooseAndroidWear(getApplicationContext());
					appSettings.setMsVersion("wear_version_gms");
				}

				break;
			default:
				break;
		}
		// Every click, including the default case, marks the clicked view activated, reloads
		// configuration and starts MainActivity.
		v.setActivated(true);

		callback.reloadConfig();
		// 退出
		startMain();
		final Handler handler = new Handler();
		// finish is delayed 150 ms after MainActivity is started; the runnable also clears
		// anything else pending on this handler.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				handler.removeCallbacksAndMessages(null);
				finish();
			}
		}, 150);
	}

	@Override
    public void showError(String message) {
    }

	@Override
    public void showLoadingProgress(boolean show) {
    }

	@Override
    public void showSecondaryLoadingProgress(boolean show) {
    }

	@Override
    public AppQueryType getAppQueryType() {
        // Identifies this screen to the controller as a callback query, which takes no request
        // parameter.
        return AppQueryType.APP_CALL_BACK;
    }

	@Override
    public String getRequestParameter() {
        return null;
    }

	@Override
    public boolean isModal() {
        return false;
    }

    public void setCallback(ItemActions cb) {
        VersionSelectActivity.callback = cb;
    }

}
