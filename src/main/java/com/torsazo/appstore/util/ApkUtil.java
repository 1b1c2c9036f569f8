/*
 * Finds the package names of installed apps that lack the system flag, first through
 * PackageManager and, if that query throws, through the shell pm command with each listed name
 * checked again through PackageManager. It also opens an .apk file in the system installer through
 * a view intent started from the application instance.
 */
package com.torsazo.appstore.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.torsazo.appstore.TorsazoStoreApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;

public class ApkUtil {

	public static HashSet<String> getUserAppPackages(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			// Get packages by PackageManager
			List<PackageInfo> pkgAppsList = pm.getInstalledPackages(0);
			HashSet<String> userPkgNames = new HashSet<>();
			for (PackageInfo packageInfo : pkgAppsList) {
				// FLAG_SYSTEM is a single bit, so the masked value is 0 only for apps without the
				// system flag, and only those are kept.
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
					userPkgNames.add(packageInfo.packageName);
				}
			}
			return userPkgNames;
		} catch (Exception e) {
			Log.e("ApkUtil", "getAllLocalApps " + e);
			// get packages info from system commands
			Log.d("ApkUtil", "getAllLocalApps run cmd");
			HashSet<String> userPkgNames = new HashSet<>();
			BufferedReader br = null;
			try {
				// The -e option lists enabled packages only, one per line in the form
				// package:<name>.
				Process process = Runtime.getRuntime().exec("pm list packages -e");
				br = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line = null;
				while ((line = br.readLine()) != null) {
					// Keeps the text after the first colon; a line without a colon is taken whole,
					// since indexOf gives -1 and the substring starts at 0.
					String pkg = line.substring(line.indexOf(':') + 1);
					// A package removed since the listing is skipped; reading goes on.
					try {
						PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);
						if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
							userPkgNames.add(packageInfo.packageName);
						}
					} catch (PackageManager.NameNotFoundException e2) {
					}
				}
				process.waitFor();
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
			// If the command fails part-way, the names gathered so far are returned, possibly
			// none.
			return userPkgNames;
		}
	}


	public static void installApk(File file) {
		if (file != null && file.toString().endsWith(".apk")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK is needed because the intent is started from the application context, not
			// from an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			try {
				TorsazoStoreApp.getInstance().startActivity(intent);
			} catch (Throwable e) {
			}
		}
	}
}
