/*
 * Keeps the apps table in step with the package broadcasts forwarded by InstallUnInstallReceiver,
 * handling one intent at a time on IntentService's worker thread. An added package gets a new row
 * with its label and status 0, a replaced package has its label and status rewritten, and a
 * removed package loses its row.
 */
package com.talvelor.appslocker.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.talvelor.appslocker.model.AppPreferences;
import com.talvelor.appslocker.model.AppsContentProvider;

public class DatabaseRefresher extends IntentService {
    public DatabaseRefresher() {
        super("DatabaseRefresher");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The "pkg" extra is set by InstallUnInstallReceiver; this app's own package is skipped.
        String packageName = intent.getExtras().getString("pkg");
        try {
            if (!packageName.equalsIgnoreCase(getPackageName())) {
                if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED)) {
                    CharSequence displayName;
                    PackageManager pm = getApplicationContext().getPackageManager();
                    // For a package that is no longer installed, getApplicationInfo throws
                    // NameNotFoundException, which lands in the catch below.
                    ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                    if (ai != null) {
                        displayName = pm.getApplicationLabel(ai);
                    } else {
                        displayName = "(unknown)";
                    }
                    ContentValues values = new ContentValues();
                    values.put(AppsContentProvider.columnPackageName, packageName);
                    values.put(AppsContentProvider.columnDisplayName, displayName.toString());
                    values.put(AppsContentProvider.columnStatus, 0);
                    if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)) {
                        getContentResolver().insert(AppsContentProvider.contentUri, values);
                    } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED)) {
                        // The update matches rows by package name rather than by row id, and it
                        // also writes status 0 into every matching row.
                        getContentResolver().update(AppsContentProvider.contentUri, values, AppsContentProvider.columnPackageName + "=?", new String[]{packageName});
                    }
                } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED)) {
                    getContentResolver().delete(AppsContentProvider.contentUri, AppsContentProvider.columnPackageName + "=?", new String[]{packageName});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure sets the SHOULD_REFRESH_APPS flag to true instead of rethrowing; the
            // finally block calls AppPreferences.release after every intent, whether or not it
            // succeeded.
            AppPreferences.getInstance(this).putBoolean("com.talvelor.appslocker.SHOULD_REFRESH_APPS", true);
        } finally {
            AppPreferences.release();
        }
    }
}
