/*
 * Displays one watch app as a list row with its icon, title, size, version, intro text and an
 * optional change log, and swaps between an info panel and a download progress panel. The swap
 * depends on the app's load state and download state. buildView fills the row and wires the
 * buttons after calling refreshAppStatus, which resets visibility and hands download states to
 * refreshDownStatus. refreshAppDownloadProgress later updates only the progress text and bar.
 * Button taps read the WatchApp stored as the view's tag and either call the ItemActions set by
 * setUiCallback or open the system uninstall screen; child views exist only after onFinishInflate.
 */
package com.torsazo.appstore.ui.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.controllers.AppListController.ItemActions;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.module.download.DownloadState;
import com.torsazo.appstore.ui.image.FifeImageView;

public class AppLocalListItemVIew extends LinearLayout {

  public FifeImageView appIcon;
  public TextView appDesc1;
  public TextView appInfo1;
  public TextView appInfo2;
  public TextView appOpt2;
  public TextView appOpt1;
  public ImageView cancelBtn;
  public TextView downText;
  public TextView versionTv;
  public View appInfoPanel;
  public View downProgressPanel;
  public ProgressBar progress;
  /**
   * Null until setUiCallback is called. While null, taps on either option button do nothing, and
   * the cancel button only resets the row's own views.
   */
  private ItemActions mCallbacks;
  public TextEllipse changeLog;
  public View changeLogPanel;
  public ImageView arrow;
  public View mLine;
  /**
   * True while the change log is expanded. buildView sets it to false whenever the log needs
   * expanding, so each build starts collapsed with a down arrow.
   */
  public boolean introExpend;
  public TextView intro;

  public AppLocalListItemVIew(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

  }

  public AppLocalListItemVIew(Context context) {
    super(context, null);
  }

  public AppLocalListItemVIew(Context context, AttributeSet attrs) {
    super(context, attrs, 0);
  }

  public void setUiCallback(ItemActions callbacks) {
    this.mCallbacks = callbacks;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // All child fields stay null until inflation finishes, so every other method needs the row
    // inflated from its layout first. Each cast throws ClassCastException if the layout uses a
    // different view type for that id.
    appIcon = (FifeImageView) findViewById(R.id.iv_icon);
    appDesc1 = (TextView) findViewById(R.id.tv_main_list_title);
    appInfo1 = (TextView) findViewById(R.id.tv_app_info1);
    appInfo2 = (TextView) findViewById(R.id.tv_app_info2);
    appOpt1 = (TextView) findViewById(R.id.app_list_item_opt1);
    appOpt2 = (TextView) findViewById(R.id.app_list_item_opt2);
    cancelBtn = (ImageView) findViewById(R.id.btn_cancel);

    RippleDrawableCompBat.createCenterRipple(appOpt1,
        getResources().getColor(R.color.ripple_drawable_front),
        getResources().getColor(R.color.ripple_drawable_bg),
        0);
    RippleDrawableCompBat.createCenterRipple(appOpt2,
        getResources().getColor(R.color.ripple_drawable_front),
        getResources().getColor(R.color.ripple_drawable_bg),
        0);
    intro = (TextView) findViewById(R.id.app_intro);
    downText = (TextView) findViewById(R.id.down_progress_text);
    versionTv = (TextView) findViewById(R.id.version);
    appInfoPanel = findViewById(R.id.app_info);
    downProgressPanel = findViewById(R.id.downloading_progress_panel);
    progress = (ProgressBar) findViewById(R.id.downloading_progress);
    changeLog = (TextEllipse) findViewById(R.id.app_changelog_expend);
    changeLogPanel = findViewById(R.id.app_changelog_panel);
    arrow = (ImageView) findViewById(R.id.ellipse_arrow);
    mLine = findViewById(R.id.line);
  }

  public void hideDivider() {
    mLine.setVisibility(GONE);
  }

  public void buildView(WatchApp appItem) {
    // This runs first so visibility and labels are reset before the change log panel and the
    // listeners are set.
    refreshAppStatus(appItem);

    // load state 4: an update is available, so the change log is shown
    if (appItem.loadState == 4) {
      // The change log shows only for load state 4 with non-empty text. Every other path hides the
      // panel, so visibility left from an earlier buildView on this view does not carry over.
      if (!TextUtils.isEmpty(appItem.appInfo.getChangeLog())) {
        changeLogPanel.setOnClickListener(introExpendClickListener);
        changeLogPanel.setVisibility(VISIBLE);
        changeLog.setText(Html.fromHtml(appItem.appInfo.getChangeLog()));
        if (changeLog.needExpand()) {
          introExpend = false;
          arrow.setVisibility(VISIBLE);
          arrow.setImageResource(R.drawable.btn_arrow_down_selector);
        } else {
          arrow.setVisibility(GONE);
        }
      } else {
        changeLogPanel.setVisibility(GONE);
      }
    } else {
      changeLogPanel.setVisibility(GONE);
    }

    // The two option listeners are shared fields, not per item, so they find their item through
    // the view tag set here.
    appOpt1.setTag(appItem);
    appOpt1.setOnClickListener(optClick1);
    appOpt2.setTag(appItem);
    appOpt2.setOnClickListener(optClick2);
    cancelBtn.setTag(appItem);
    // The row switches back to the uninstall button and an empty, zeroed progress display before
    // cancelDownload is called, so the reset happens even without callbacks.
    cancelBtn.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        cancelBtn.setVisibility(View.GONE);
        appOpt2.setVisibility(View.VISIBLE);
        downText.setText("");
        progress.setProgress(0);
        WatchApp item = (WatchApp) v.getTag();
        if (mCallbacks != null) {
          mCallbacks.cancelDownload(item);
        }
      }
    });

    // When appInfo is null the title comes from label, which must then be non-null or toString
    // throws.
    String name = appItem.appInfo == null ? appItem.label.toString() : appItem.appInfo.getReleaseNotes();

    appDesc1.setText(name);

    // The icon is chosen in order: the remote image from appInfo's summary if non-empty, then the
    // local bitmap, then the default drawable.
    if (appItem.appInfo != null && !TextUtils.isEmpty(appItem.appInfo.getSummary())) {
      appIcon.setImage(appItem.appInfo.getSummary(), true);
    } else {
      if (appItem.icon != null) {
        appIcon.setLocalImageBitmap(appItem.icon);
      } else {
        appIcon.setImageResource(R.drawable.app_online_default);
      }
    }

  }

  public void refreshAppStatus(WatchApp appItem) {
    // Baseline is info panel shown, progress hidden and all three buttons hidden. Each state below
    // only turns on what it needs.
    appInfoPanel.setVisibility(View.VISIBLE);
    downProgressPanel.setVisibility(View.GONE);
    appOpt1.setVisibility(View.GONE);
    appOpt2.setVisibility(View.GONE);
    cancelBtn.setVisibility(View.GONE);
    appOpt2.setEnabled(true);

    String desc = "";
    if (appItem.appInfo != null) {
      desc = appItem.appInfo.getDescription();
    }
    String app_desc = TextUtils.isEmpty(desc) ? getResources().getString(R.string.app_store_no_intro) : desc;

    intro.setText(app_desc);

    // Without appInfo the size shows "--"; otherwise the byte count is formatted for the locale.
    String sizeStr = appItem.appInfo != null ? Formatter.formatFileSize(getContext(),
        appItem.appInfo.getFileSize()) : "--";
    appInfo1.setText(sizeStr);

    // For example, versionName "1.2.0" becomes "v1.2.0", which is shown in both appInfo2 and
    // versionTv.
    String versionStr = "v" + appItem.versionName;
    appInfo2.setText(versionStr);
    versionTv.setText(versionStr);

    // Traced cases: with load state 4 and no download state, the row shows uninstall and update.
    // Load state 1 shows only uninstall, whatever the download state. Load state 0 while
    // Downloading shows the progress panel and cancel, with no uninstall button.
    if (appItem.downloadState != null) {
      // load state 1: installed locally, only uninstall is offered
      if (appItem.loadState == 1) {
        appOpt2.setVisibility(View.VISIBLE);
        appOpt2.setText(getResources().getString(R.string.app_uninstall));

      } else {
        refreshDownStatus(appItem.downloadState);
        if (appItem.downloadState != null) {
          // Every state except Downloading also gets the uninstall button, so Waiting shows cancel
          // and uninstall together.
          if (appItem.downloadState != DownloadState.Downloading) {
            appOpt2.setVisibility(View.VISIBLE);
            appOpt2.setText(getResources().getString(R.string.app_uninstall));
          }
        }
      }
    } else {
      appOpt2.setVisibility(View.VISIBLE);
      appOpt2.setText(getResources().getString(R.string.app_uninstall));
      if (appItem.loadState != 1) {
        if (appItem.loadState == 4) {
          appOpt1.setVisibility(View.VISIBLE);
          cancelBtn.setVisibility(View.GONE);
          appOpt1.setText(getResources().getString(R.string.app_update));
        }
      }
    }
  }

  /**
   * The state must be non-null, because a switch on a null enum throws NullPointerException;
   * refreshAppStatus checks this first. opt1 is shown by default and each case then narrows it.
   * Waiting uses an indeterminate bar with a ready text. Downloading makes the bar determinate and
   * leaves the text to refreshAppDownloadProgress.
   */
  private void refreshDownStatus(DownloadState state) {

    appOpt1.setVisibility(View.VISIBLE);

    switch (state) {
      case Waiting:
        appOpt1.setVisibility(View.GONE);
        cancelBtn.setVisibility(View.VISIBLE);
        progress.setIndeterminate(true);
        downText.setText(getResources().getString(R.string.download_list_ready));
        appInfoPanel.setVisibility(View.GONE);
        downProgressPanel.setVisibility(View.VISIBLE);
        break;
      case Downloading:
        progress.setIndeterminate(false);
        appInfoPanel.setVisibility(View.GONE);
        downProgressPanel.setVisibility(View.VISIBLE);
        appOpt1.setVisibility(View.GONE);
        cancelBtn.setVisibility(View.VISIBLE);
        break;
      case Paused:
        appOpt1.setText(getResources().getString(R.string.app_update));
        appOpt1.setVisibility(View.VISIBLE);
        cancelBtn.setVisibility(View.GONE);
        break;
      case Finished:
        appOpt1.setVisibility(View.VISIBLE);
        appOpt1.setText(getResources().getString(R.string.app_install));
        cancelBtn.setVisibility(View.GONE);
        break;
      case Failed:
        appOpt1.setVisibility(View.VISIBLE);
        appOpt1.setText(getResources().getString(R.string.app_update));
        cancelBtn.setVisibility(View.GONE);
        break;
    }

  }

  /**
   * This always opens the system uninstall screen for "package:" plus the package name, taken from
   * appInfo when present. It acts only when callbacks are set, although it calls none of them, and
   * it logs the uninstall afterwards.
   */
  OnClickListener optClick2 = new OnClickListener() {

    @Override
    public void onClick(View v) {
      WatchApp item = (WatchApp) v.getTag();
      if (mCallbacks != null) {
        Intent intent = new Intent(Intent.ACTION_DELETE);

        intent.setData(Uri.parse("package:" + (item.appInfo == null ?
            item.packageName :
            item.appInfo.getPackageName())));
        getContext().startActivity(intent);
        UsageTracker.logUninstall(getContext().getApplicationContext());
      }

    }
  };

  OnClickListener optClick1 = new OnClickListener() {

    @Override
    public void onClick(View v) {
      WatchApp item = (WatchApp) v.getTag();
      if (mCallbacks != null) {
        // Download state decides the action unless load state is 1. Paused resumes the download.
        if (item.downloadState != null && item.loadState != 1) {
          switch (item.downloadState) {
            case Finished:
              mCallbacks.installApp(item);
              break;
            case Failed:
              appOpt1.setVisibility(View.GONE);
              cancelBtn.setVisibility(View.VISIBLE);
              mCallbacks.download(item);
              break;

            case Paused:
              mCallbacks.download(item);
              break;
            case Waiting:
              mCallbacks.cancelDownload(item);

              break;
            case Downloading:
              mCallbacks.cancelDownload(item);
              break;
            default:
              break;
          }
        } else {
          // This is reached when there is no download state or when load state is 1. Load states 0
          // and 4 start a download and show cancel straight away; any other value does nothing.
          if (item.loadState == 1) {
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + (item.appInfo == null ?
                item.packageName :
                item.appInfo.getPackageName())));
            getContext().startActivity(intent);
            UsageTracker.logUninstall(getContext().getApplicationContext());
          } else {
            if (item.loadState == 0) {
              appOpt1.setVisibility(View.GONE);
              cancelBtn.setVisibility(View.VISIBLE);
              mCallbacks.download(item);
            } else if (item.loadState == 4) {
              appOpt1.setVisibility(View.GONE);
              cancelBtn.setVisibility(View.VISIBLE);
              mCallbacks.download(item);
            }
          }

        }
      }
    }
  };

  private OnClickListener introExpendClickListener = new OnClickListener() {

    @Override
    public void onClick(View v) {
      // The toggle acts only when the text is long enough to need expanding, and the arrow flips
      // to match the new state.
      if (changeLog.needExpand()) {
        if (!introExpend) {
          changeLog.expand();
          introExpend = true;
          arrow.setImageResource(R.drawable.btn_arrow_up_selector);
        } else {
          introExpend = false;
          changeLog.collapse();
          arrow.setImageResource(R.drawable.btn_arrow_down_selector);
        }
      }
    }
  };

  /**
   * This only updates text and bar, so the progress panel must already be shown by
   * refreshDownStatus. For example, 3145728 of 10485760 bytes shows as the two formatted sizes
   * joined by "/". downloadPercent goes straight to the bar and is read against the bar's max from
   * the layout.
   */
  public void refreshAppDownloadProgress(WatchApp item) {
    String current = Formatter.formatFileSize(getContext(), item.progress);
    String total = Formatter.formatFileSize(getContext(), item.downloadSize);
    downText.setText(current + "/" + total);
    progress.setProgress(item.downloadPercent);
  }
}
