/*
 * Coordinates the in-app upgrade: initialize asks the server for the latest release, loads the
 * last stored offer and decides whether to prompt. The server answer arrives through
 * onAppUpdateLoaded, which replaces the stored offer only when it carries a higher version, resets
 * its prompt count and saves it. checkUpdate (user-driven) and promptIfNeeded (automatic, capped
 * by declines) both show one dialog at a time, guarded by dialogShowing. Choosing update hands the
 * URL to DownloadReceiver, which enqueues a system download into the public Downloads folder and,
 * when that download completes, opens the package installer on the file.
 */
package com.torsazo.appstore.module.upgrade;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.AppBuildInfo;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.activity.MainActivity;
import com.torsazo.appstore.core.messagemgr.MessageID;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.messagemgr.MessageManager.MessageTask;
import com.torsazo.appstore.core.view.StateView;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.module.network.AppRequestManager.AppUpdateCallback;
import com.torsazo.appstore.util.AppConfig;
import com.torsazo.appstore.util.NetworkStateReceiver;

import java.io.File;

@TargetApi(9)
public class UpgradeManagerImpl implements Response.ErrorListener, StateView, AppUpdateCallback {
    private static final String TAG = "UpgradeManagerImpl";
    private static final String DOWNLOAD_FOLDER_NAME = Environment.DIRECTORY_DOWNLOADS;
    private static final String APK_FILENAME_POSTFIX = ".apk";

    /**
     * Automatic prompts stop once the user has declined this many: counts 0, 1 and 2 still prompt,
     * 3 does not.
     */
    private static final long MAX_PROMPT_TIMES = 3;

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static UpgradeManagerImpl instance = null;
    private UpgradeInfo upgradeInfo;
    private volatile boolean started;
    private volatile boolean dialogPending;
    /**
     * Cached result of shouldPromptUpdate. promptIfNeeded checks it again before showing a dialog.
     */
    private boolean shouldPrompt;
    private static String apkFileName = null;
    private static String savePath = null;
    /**
     * One receiver per manager, holding the id of the most recently enqueued download.
     */
    DownloadReceiver downloadReceiver = new DownloadReceiver();

    public UpgradeManagerImpl() {
        upgradeInfo = new UpgradeInfo();
        started = false;
        dialogPending = false;
        shouldPrompt = false;
    }

    public static UpgradeManagerImpl getInstance() {
        synchronized (UpgradeManagerImpl.class) {
            if (instance == null) {
                instance = new UpgradeManagerImpl();
            }
        }
        return instance;
    }

    /**
     * True while an update dialog is pending or visible, so a second request is dropped. Every
     * exit path of the dialog clears it through releasePromptLock.
     */
    private Boolean dialogShowing = false;

    private void releasePromptLock() {
        synchronized (this) {
            dialogShowing = false;
        }
    }

    public synchronized void initialize() {
        if (started) {
            return;
        }
        // Registration happens before the network check, so the observer is in place even when no
        // request is sent.
        MessageManager.getInstance().register(MessageID.OBSERVER_APP, this);

        if (false == NetworkStateReceiver.isConnected()) {
            return;
        }
        // Set only on a connected call, so an offline initialize leaves it false and a later call
        // tries again.
        started = true;
        // The request is asynchronous. Until onAppUpdateLoaded runs, the decision below uses only
        // the offer saved on an earlier run.
        AppRequestManager.getInstance().checkAppUpdate(this, this);
        upgradeInfo.load(TorsazoStoreApp.getInstance());
        shouldPrompt = shouldPromptUpdate();
    }

    public synchronized boolean checkUpdate() {
        // True only for a complete offer whose version exceeds the running build, e.g. stored 42
        // against build 41. It is computed and returned even when offline, in which case only the
        // network toast is shown.
        boolean needUpdate = (upgradeInfo.isValid() && upgradeInfo.versionCode > Integer
                .valueOf(AppBuildInfo.versionCode));
        if (false == NetworkStateReceiver.isConnected()) {
            if (MainActivity.getInstance() != null)
                Toast.makeText(MainActivity.getInstance(),
                        R.string.tips_network_unavailable,
                        Toast.LENGTH_LONG).show();
        }
        else if (needUpdate) {
            // countPrompt is false here, so a check the user asked for does not use up one of the
            // automatic prompts.
            showUpdateDialog(upgradeInfo.getApkFileName(), false);
        } else {
            showUpToDateToast();
        }
        return needUpdate;
    }

    public boolean promptIfNeeded() {
        // A false cached value ends here without re-evaluation. Only initialize, onAppUpdateLoaded
        // and showState recompute it.
        if (!shouldPrompt) {
            AppConfig.info(TAG, "[checkPrompt] no prompt 0");
            return false;
        }

        // Checked again because declines in earlier dialogs may have raised promptedTimes since
        // the cached value was set.
        shouldPrompt = shouldPromptUpdate();
        if (!shouldPrompt) {
            AppConfig.info(TAG, "[checkPrompt] no prompt 1");
            return false;
        }
        showUpdateDialog(upgradeInfo.getApkFileName(), true);
        return true;
    }

    private void showUpdateDialog(final String apkFileName, final boolean countPrompt) {
        // Takes the lock atomically. If another dialog is already pending, this call does nothing,
        // whichever path requested it.
        synchronized (this) {
            if (dialogShowing)
                return;
            dialogShowing = true;
        }
        // The dialog is built one second later as a message task, so MainActivity is looked up at
        // that time rather than now.
        MessageManager.getInstance().postDelayed(1000, new MessageTask() {

            @Override
            public void run() {
                MainActivity activity = MainActivity.getInstance();
                if (activity == null) {
                    // No activity means nothing is shown, so the lock must be freed here or no
                    // later dialog could appear.
                    releasePromptLock();
                    return;
                }
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.update_has_new_version)
                        .setMessage(upgradeInfo.changelog)
                        .setNegativeButton(R.string.update_dialog_cancle,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppConfig.info(TAG, "[checkPrompt] user canceled0");
                                        // Only automatic prompts count toward the limit. The new
                                        // count is saved so it survives restarts.
                                        if (countPrompt) {
                                            upgradeInfo.promptedTimes++;
                                            upgradeInfo.save(TorsazoStoreApp.getInstance());
                                        }
                                        releasePromptLock();
                                    }
                                }).setPositiveButton(R.string.update_dialog_update,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppConfig.info(TAG, "[checkPrompt] user select update");
                                        // Accepting leaves promptedTimes unchanged. The file name
                                        // passed in becomes the APK's name in the public Downloads
                                        // folder.
                                        downloadReceiver.download(upgradeInfo.downloadUrl,
                                                 apkFileName);
                                        Toast.makeText(MainActivity.getInstance(),
                                                R.string.update_begin,
                                                Toast.LENGTH_SHORT).show();
                                        releasePromptLock();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Dismissal by back press is counted exactly like the
                                        // cancel button.
                                        AppConfig.info(TAG, "[checkPrompt] user canceled1");
                                        if (countPrompt) {
                                            upgradeInfo.promptedTimes++;
                                            upgradeInfo.save(TorsazoStoreApp.getInstance());
                                        }
                                        releasePromptLock();
                                    }
                                }).show();
                        // Back dismissal is allowed and routed to onCancel above, while touches
                        // outside the dialog are ignored.
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(false);
            }
        });
    }
    
    private void showUpToDateToast() {
        Toast.makeText(TorsazoStoreApp.getInstance(),
                R.string.already_update_to_date, Toast.LENGTH_SHORT).show();
    }

    private boolean isApkDownloaded() {
        // As a side effect, the name is also stored in the static apkFileName.
        apkFileName = upgradeInfo.getApkFileName();
        // Looks in the same public Downloads folder that DownloadReceiver.download writes to, so a
        // finished download for this version makes this true.
        File pathDir = new File(Environment.getExternalStoragePublicDirectory(DOWNLOAD_FOLDER_NAME), apkFileName);
        AppConfig.info(TAG, "pathDir.exists(): " + pathDir.exists());
        return pathDir.exists();
    }

    /**
     * All three conditions must hold to prompt: a complete offer, a version strictly newer than
     * the build, and fewer than MAX_PROMPT_TIMES declines.
     */
    private boolean shouldPromptUpdate() {
        if (!upgradeInfo.isValid()) {
            AppConfig.info(TAG, "[isShouldPrompt] invalid");
            return false;
        }
        if (upgradeInfo.versionCode <= Integer.valueOf(AppBuildInfo.versionCode)) {
            AppConfig.info(TAG, "[isShouldPrompt] version is less than current version");
            return false;
        }

        if (upgradeInfo.promptedTimes < MAX_PROMPT_TIMES) {
            return true;
        } else {
            AppConfig.info(TAG, "[isShouldPrompt] prompted times >= "
                    + MAX_PROMPT_TIMES);
            return false;
        }
    }

    private void onDownloadRequest(String url, String path) {
        // Only the Wi-Fi state is queried; no download is started here.
        if (path != null && !NetworkStateReceiver.isWifiConnected()) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onAppUpdateLoaded(final UpgradeInfo info) {
        MessageManager.getInstance().post(new MessageTask() {
            @Override
            public void run() {
                // Runs as a posted message task. An answer with the same or a lower version leaves
                // the stored offer and its prompt count untouched.
                if (info.versionCode > upgradeInfo.versionCode) {
                    upgradeInfo = info;
                    // A newer release starts with a fresh allowance of MAX_PROMPT_TIMES automatic
                    // prompts.
                    upgradeInfo.promptedTimes = 0;
                    // A missing changelog is filled with a default text, so isValid does not
                    // reject an offer that otherwise has a version and URL.
                    if (TextUtils.isEmpty(upgradeInfo.changelog)) {
                        upgradeInfo.changelog = TorsazoStoreApp.getInstance().getString(
                                R.string.default_changlog);
                    }
                    upgradeInfo.save(TorsazoStoreApp.getInstance());
                    // Recomputed after saving so that promptIfNeeded sees the new offer.
                    shouldPrompt = shouldPromptUpdate();
                }
            }
        });
    }

    static class DownloadReceiver extends BroadcastReceiver {
        /**
         * Zero until a download is enqueued. onReceive ignores completion broadcasts that carry
         * any other id.
         */
        protected long downloadId = 0;

        public boolean download(String downloadUrl, String saveFileName) {
            if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(saveFileName)) {
                AppConfig.info(TAG, "[DownloadReceiver.download] bad params");
                return false;
            }
            try {
                DownloadManager manager = (DownloadManager) TorsazoStoreApp
                        .getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
                Uri uri = Uri.parse(downloadUrl);
                DownloadManager.Request request = new Request(uri);
                request.setTitle(TorsazoStoreApp.getInstance().getString(
                        R.string.update_download_new_version_title));
                // Both mobile data and Wi-Fi are allowed, and roaming is permitted on the next
                // line.
                request.setAllowedNetworkTypes(Request.NETWORK_MOBILE | Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(true);

                MimeTypeMap mime = MimeTypeMap.getSingleton();
                request.setMimeType(mime.getMimeTypeFromExtension("apk"));
                request.setVisibleInDownloadsUi(true);
                request.setShowRunningNotification(true);
                request.setDestinationInExternalPublicDir(DOWNLOAD_FOLDER_NAME, saveFileName);
                IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                // Registered before enqueue so that it is already listening when the download
                // finishes. Each call registers this same receiver object again.
                TorsazoStoreApp.getInstance().registerReceiver(this, filter);
                downloadId = manager.enqueue(request);
            } catch (Exception e) {
                AppConfig.debug(TAG, e.toString());
            }
            AppConfig.error(TAG, "[DownloadReceiver.download] request id = " + downloadId);
            return true;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long downloadCompleteId = intent
                        .getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Because one receiver object is reused, only the most recently enqueued id is
                // matched.
                if (downloadCompleteId == downloadId) {
                    // Unregistered on the first matching completion, so later broadcasts no longer
                    // reach it.
                    TorsazoStoreApp.getInstance().unregisterReceiver(this);
                    AppConfig.info(TAG, "[DownloadReceiver.onReceive] download complete");
                    Query query = new Query();
                    query.setFilterById(downloadCompleteId);
                    DownloadManager manager = (DownloadManager) TorsazoStoreApp
                            .getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = manager.query(query);
                    int columns = c.getColumnCount();
                    String localUri = null;
                    // The id filter selects this download's row. Every column is logged, and the
                    // value of COLUMN_LOCAL_URI is kept for the installer.
                    while (c.moveToNext()) {
                        for (int col = 0; col < columns; ++col) {
                            String columnName = c.getColumnName(col);
                            String value = c.getString(col);
                            AppConfig.info(TAG, "[DownloadReceiver.onReceive] columnName: "
                                            + columnName + ", value: "
                                            + (value == null ? "null" : value));
                            if (columnName.equals(DownloadManager.COLUMN_LOCAL_URI)) {
                                localUri = value;
                            }
                        }
                    }
                    c.close();
                    // If no local URI value was found, installApk logs and returns false.
                    installApk(localUri);
                }
            }
        }
    }

    public static boolean installApk(String localUri) {
        if (TextUtils.isEmpty(localUri)) {
            AppConfig.error(TAG, "[DownloadReceiver.installApk] bad params");
            return false;
        } else {
            AppConfig.info(TAG, "[DownloadReceiver.installApk] url = " + localUri);
            Intent installprogress = new Intent(Intent.ACTION_VIEW);
            // Required because the activity is started from the application context rather than
            // from an activity.
            installprogress.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A value already starting with file: is parsed as a URI. Anything else is treated as
            // a filesystem path and wrapped in a file URI.
            if (localUri.startsWith("file:")) {
                installprogress.setDataAndType(Uri.parse(localUri),
                        "application/vnd.android.package-archive");
            } else {
                installprogress.setDataAndType(Uri.fromFile(new File(localUri)),
                        "application/vnd.android.package-archive");
            }
            TorsazoStoreApp.getInstance().startActivity(installprogress);
            AppConfig.error(TAG, "[DownloadReceiver.installApk] run apk finished");
            return true;
        }
    }

    @Override
    public void reload() {
    }

    @Override
    public void showState(boolean isServerError, boolean isNetworkError) {
        AppConfig.info(TAG, "----------state-----------"+isServerError+"  "+isNetworkError);
        // The prompt decision is recomputed only when both flags are true. The download step
        // further needs a stored savePath and no APK for this version already present.
        if (isServerError && isNetworkError) {
            AppConfig.info(TAG, "----------isWifi-----------");
            shouldPrompt = shouldPromptUpdate();
            if(shouldPrompt && !(isApkDownloaded()) ){
                if(savePath==null) {
                    AppConfig.info(TAG, "----------savePath == null-----------");
                } else {
                    AppConfig.info(TAG, "----------downloadApk-----------");
                    onDownloadRequest(upgradeInfo.downloadUrl, savePath);
                }
            }
        }
    }

    @Override
    public void showLoading(boolean loading) {
    }

}
