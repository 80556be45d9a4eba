/*
 * Forwards each package broadcast's action and package name to DatabaseRefresher unless the
 * package is this app. It then always sends APP_INSTALL, which makes AccessibilityEventsReader
 * rebuild its package filter.
 */
package com.talvelor.appslocker.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallUnInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Strip the "package:" scheme prefix from the data URI.
        String packageName = intent.getData().toString().substring(8);
        Intent service = new Intent(context, DatabaseRefresher.class);
        service.setAction(intent.getAction());
        service.putExtra("pkg", packageName);
        if (!context.getPackageName().equalsIgnoreCase(packageName)) {
            context.startService(service);
        }
        context.sendBroadcast(new Intent("com.talvelor.appslocker.APP_INSTALL"));
    }
}
