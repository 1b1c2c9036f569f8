/*
 * Represents one watch app by combining an optional AppInfo, data read from an installed package,
 * and download and list state in public fields that callers change directly. Static helpers decide
 * from manifest metadata and the configured edition whether a package counts as a watch app, and
 * map AppInfo to and from LocalAppEntity records. Other helpers build the APK download path and
 * shorten download counts using units from string resources.
 */
package com.torsazo.appstore.entity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.TransactionTooLargeException;
import android.text.TextUtils;

import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.database.LocalAppEntity;
import com.torsazo.appstore.module.applist.AppIconCache;
import com.torsazo.appstore.module.download.DownloadState;
import com.torsazo.appstore.util.AppSettings;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * 描述：Torsazo Android Watch 应用的实体类
 */
public class WatchApp extends Node {
    public Bitmap icon;
    public String packageName;
    public String versionName;
    public int versionCode;
    public CharSequence label;
    public long downloadSize;
    public DownloadState downloadState;
    public int progress;
    public String apkPath;
    public Slot userComment;
    public String downloadUrl;
    public LocalAppEntity localEntity;
    public String updateDate;
    public String installDate;
    public int rank = Integer.MIN_VALUE;
    public AppInfo appInfo;
    public int loadState = 0;
    public int position = -1;
    public int queryId = -1;
    public int downloadPercent = -1;
    public boolean selected;
    public float rating = 0;
    public boolean compatible = false;
    public ListType listType;
    public String category;
    public String from;
    public String query;
    public int searchId;
    public boolean skipInstall;

    public WatchApp() {
        setType("type_watch_app");
    }

    /**
     * Keeps the given AppInfo by reference, so getPackageName then reads from it and ignores the
     * packageName field.
     */
    public WatchApp(AppInfo app) {
        appInfo = app;
        setType("type_watch_app");
    }

    /**
     * Unlike the other constructors, this one sets no type tag, so AppGroup.getWatchApps skips
     * these objects. packageName is set before fillAppInfo runs, so it is already on this object
     * then.
     */
    public WatchApp(PackageManager packageManager, PackageInfo packageInfo,
                    AppIconCache cache, HashMap<Object, CharSequence> labelCache) {
        packageName = packageInfo.packageName;
        cache.fillAppInfo(this, packageInfo, labelCache);
        versionName = packageInfo.versionName;
        versionCode = packageInfo.versionCode;
        loadState = 1;
        // A missing key reads as 0 from the Bundle, so compatible is true only for a positive
        // value. The metadata bundle must be non-null here.
        compatible = packageInfo.applicationInfo.metaData.getInt("com.torsazo.ticwear.app") > 0;
    }

    public static final boolean isWatchApp(Context ctx, PackageInfo pkgInfo) {
        // A package with no metadata never counts, and neither do the two listed wearable
        // packages.
        if (pkgInfo == null
                || pkgInfo.applicationInfo == null
                || pkgInfo.applicationInfo.metaData == null
                || "com.google.android.wearable.app".equals(pkgInfo.packageName)
                || "com.google.android.wearable.app.cn".equals(pkgInfo.packageName)) {
            return false;
        }
        int ticwear = pkgInfo.applicationInfo.metaData
                .getInt("com.torsazo.ticwear.app");
        int gpw = pkgInfo.applicationInfo.metaData
                .getInt("com.google.android.wearable.beta.app");
        // Missing keys read as 0. The checks below narrow this result. In the mms or oversea
        // editions the ticwear key alone decides. Elsewhere the beta key must be non-zero and the
        // package must pass hasNoPhoneComponents. Example: ticwear 1 and beta 0 on another edition
        // gives false.
        boolean supported = ticwear != 0 || gpw != 0;

        // A null edition matches neither value, so it takes the non-mms path.
        boolean isMMsVersion = TextUtils.equals(AppSettings.getInstance(ctx).getMsVersion(), "wear_version_mms")
                || TextUtils.equals(AppSettings.getInstance(ctx).getMsVersion(), "wear_version_oversea");

        if (ticwear == 0 && isMMsVersion) {
            supported = false;
        }

        if (gpw == 0 && !isMMsVersion) {
            supported = false;
        }

        if (!isMMsVersion) {
            supported = supported && hasNoPhoneComponents(pkgInfo, ctx.getPackageManager());
        }

        return supported;
    }

    /**
     * Returns true when the metadata lacks the gms version key or has the local_edition_compatible
     * key. Otherwise it queries PackageManager four times, once per component kind, and returns
     * true only when activities, services, providers and receivers are all null, as they are when
     * the package declares none of that kind.
     */
    private static boolean hasNoPhoneComponents(PackageInfo pkgInfo,
                                                PackageManager packageManager) {
        try {
            if (pkgInfo.applicationInfo.metaData
                    .containsKey("com.google.android.gms.version")
                    && !pkgInfo.applicationInfo.metaData
                    .containsKey("com.google.android.wearable.local_edition_compatible")) {
                return packageManager.getPackageInfo(pkgInfo.packageName,
                        PackageManager.GET_ACTIVITIES).activities == null
                        && packageManager.getPackageInfo(pkgInfo.packageName,
                        PackageManager.GET_SERVICES).services == null
                        && packageManager.getPackageInfo(pkgInfo.packageName,
                        PackageManager.GET_PROVIDERS).providers == null
                        && packageManager.getPackageInfo(pkgInfo.packageName,
                        PackageManager.GET_RECEIVERS).receivers == null;
            } else {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (RuntimeException e) {
            // An oversized binder reply arrives wrapped in a RuntimeException. That case returns
            // false, and every other runtime failure is rethrown.
            if (e.getCause() instanceof TransactionTooLargeException) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Uses a crossed mapping: the record's description becomes the node name, its name becomes
     * releaseNotes, its logo URL becomes summary, its online id becomes appId, and its version
     * becomes versionName. toRecord uses the same eleven pairs in reverse. Rating, icon, groups
     * and the other AppInfo fields are not stored.
     */
    public static AppInfo fromRecord(LocalAppEntity record) {
        AppInfo app = new AppInfo();
        app.setCompany(record.getCompany());
        app.setName(record.getDescription());
        app.setDeveloperName(record.getDeveloperName());
        app.setFileSize(record.getFileSize());
        app.setSummary(record.getLogoUrl());
        app.setReleaseNotes(record.getName());
        app.setAppId(record.getOnlineId());
        app.setPackageName(record.getPackageName());
        app.setVersionName(record.getVersion());
        app.setVersionCode(record.getVersionCode());
        app.setApkMd5(record.getApkMd5());
        return app;
    }

    public static LocalAppEntity toRecord(AppInfo app) {
        LocalAppEntity record = new LocalAppEntity();
        record.setCompany(app.getCompany());
        record.setDescription(app.getName());
        record.setDeveloperName(app.getDeveloperName());
        record.setFileSize(app.getFileSize());
        record.setLogoUrl(app.getSummary());
        record.setName(app.getReleaseNotes());
        record.setOnlineId(app.getAppId());
        record.setPackageName(app.getPackageName());
        record.setVersion(app.getVersionName());
        record.setVersionCode(app.getVersionCode());
        record.setApkMd5(app.getApkMd5());
        return record;
    }

    /**
     * Example: package "com.example.watch" and version "1.2" give <external public
     * storage>/companion/download/com.example.watch_1.2.apk. The directory is not created here,
     * and a null version name becomes the text "null".
     */
    public static String getApkFilePath(String packageName, String versionName) {
        StringBuilder sb = new StringBuilder();
        sb.append(packageName).append("_").append(versionName).append(".apk");
        File saveDir = Environment.getExternalStoragePublicDirectory("companion/download");
        File apkFile = new File(saveDir, sb.toString());
        return apkFile.getAbsolutePath();
    }

    private static String tenThousandUnit;
    private static String hundredMillionUnit;

    static private void initUnits() {
        // Reloads both strings whenever either is empty, so TorsazoStoreApp.getInstance() must be
        // available on the first call.
        if (TextUtils.isEmpty(tenThousandUnit) || TextUtils.isEmpty(hundredMillionUnit)) {
            tenThousandUnit = TorsazoStoreApp.getInstance().getString(R.string.unity_w);
            hundredMillionUnit = TorsazoStoreApp.getInstance().getString(R.string.unity_e);
        }
    }

    /**
     * Null or empty input gives "0". Otherwise the text must parse as an int, so "12,345" or
     * anything above Integer.MAX_VALUE throws NumberFormatException. Counts below 10000 come back
     * as the original text.
     */
    public static String formatDownloadCount(String downloadCount) {
        if (TextUtils.isEmpty(downloadCount)) {
            return "0";
        }
        initUnits();
        int count = Integer.parseInt(downloadCount);
        String formatText = String.valueOf(downloadCount);
        // Formats to one decimal place, rounding half-even. Multiplying by 1.0 first keeps the
        // division from truncating.
        DecimalFormat formatNumber = new DecimalFormat(".0");
        if (count >= 100000000) {
            formatText = formatNumber.format((count * 1.0) / 100000000);
            formatText = (formatText.indexOf(".0") > 0) ? formatText.substring(0, formatText.length() - 2) : formatText;
            formatText += hundredMillionUnit;
        } else if (count >= 10000) {
            formatText = formatNumber.format((count * 1.0) / 10000);
            // Example: 123456 gives 12.3456, formatted "12.3", then gets tenThousandUnit. 120000
            // gives "12.0", trimmed to "12". 99999999 rounds to "10000.0" and ends as "10000" with
            // tenThousandUnit.
            formatText = (formatText.indexOf(".0") > 0) ? formatText.substring(0, formatText.length() - 2) : formatText;
            formatText += tenThousandUnit;
        }
        return formatText;
    }

    /**
     * True unless the chosen edition is mms or oversea, where only the ticwear key marks a watch
     * app (as in isWatchApp); elsewhere the beta key counts too.
     */
    public static boolean isWatchDevice() {
        String version = AppSettings.getInstance(TorsazoStoreApp.getInstance()).getMsVersion();
        return !"wear_version_mms".equals(version) && !"wear_version_oversea".equals(version);
    }

    /**
     * When appInfo is set, its package name wins, even if that is an empty string.
     */
    public String getPackageName() {
        return appInfo != null ? appInfo.getPackageName() : packageName;
    }

    /**
     * The ticwear key alone is enough, while the beta key counts only when isUnstableEnabled is
     * true. Unlike isWatchApp, this ignores the edition and phone components.
     */
    public static boolean isWatchAppInstalled(String packageName, boolean isUnstableEnabled, Context context) {
        boolean isInstalled = false;
        PackageManager pm = context.getPackageManager();

        PackageInfo pkgInfo = null;

        try {
            pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed only prints the stack trace, and the result stays
            // false.
            e.printStackTrace();
        }
        if (pkgInfo != null && pkgInfo.applicationInfo != null && pkgInfo.applicationInfo.metaData != null) {
            int ticwear = pkgInfo.applicationInfo.metaData.getInt("com.torsazo.ticwear.app");
            int gpw = pkgInfo.applicationInfo.metaData.getInt("com.google.android.wearable.beta.app");
            isInstalled = ticwear != 0 || (gpw != 0 && isUnstableEnabled);
        }
        return isInstalled;
    }
}
