/*
 * An accessibility service that watches which app's window comes to the front and passes that
 * package to AppLockMonitor.checkPackage. onCreate looks up the foreground calls by reflection,
 * creates the monitor, registers ScreenStateReceiver for screen and app broadcasts, and posts the
 * running notification. onServiceConnected then narrows the event source to launchable apps and
 * the package installers. The screenOn flag is written by the receiver and read in
 * onAccessibilityEvent, and it switches checking off while the screen is off.
 */
package com.talvelor.appslocker.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import app.monitor.AppLockMonitor;

import com.talvelor.appslocker.R;
import com.talvelor.appslocker.activities.lock.LockDelegate;
import com.talvelor.appslocker.model.AppPreferences;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AccessibilityEventsReader extends AccessibilityService {
    /**
     * Parameter lists of Service.startForeground(int, Notification) and stopForeground(boolean),
     * used for the reflective lookups in onCreate; the argument arrays below are reused on every
     * call.
     */
    private static final Class<?>[] startForegroundSignature = new Class[]{Integer.TYPE, Notification.class};
    private static final Class<?>[] stopForegroundSignature = new Class[]{Boolean.TYPE};
    private AppLockMonitor lockManager;
    private NotificationManager notificationManager;
    private Method startForegroundMethod;
    private Object[] startForegroundArgs = new Object[2];
    private Method stopForegroundMethod;
    private Object[] stopForegroundArgs = new Object[1];
    /**
     * Starts true, so events are checked before any screen broadcast arrives.
     */
    private boolean screenOn = true;
    private ScreenStateReceiver screenReceiver;

    /**
     * Handles each action registered in onCreate and routes it either to the monitor or to this
     * service; APP_INSTALL, for example, comes from InstallUnInstallReceiver.
     */
    class ScreenStateReceiver extends BroadcastReceiver {
        ScreenStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen on resumes checking and notifies the monitor; screen off only clears the
            // flag.
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                AccessibilityEventsReader.this.screenOn = true;
                AccessibilityEventsReader.this.lockManager.onScreenOn();
            } else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                AccessibilityEventsReader.this.screenOn = false;
            } else if (intent.getAction().equalsIgnoreCase("com.code.appsLocker.STOP_LOCK_SERVICE")) {
                // The flag is cleared before stopSelf, so no event is checked while the service
                // stops.
                AccessibilityEventsReader.this.screenOn = false;
                AccessibilityEventsReader.this.stopSelf();
            } else if (intent.getAction().equalsIgnoreCase("com.talvelor.appslocker.applicationpassedtest")) {
                // Takes the package that passed the unlock test from the extra and hands it to the
                // monitor's unlockPackage.
                AccessibilityEventsReader.this.lockManager.unlockPackage(intent.getExtras().getString("com.talvelor.appslocker.extra.package.name"));
            } else if (intent.getAction().equals("com.talvelor.appslocker.settings_changed")) {
                AccessibilityEventsReader.this.lockManager.reloadSettings();
            } else if (intent.getAction().equalsIgnoreCase("com.talvelor.appslocker.APP_INSTALL")) {
                // An install or removal changes the set of launchable packages, so the event
                // filter is rebuilt.
                AccessibilityEventsReader.this.configureMonitoredPackages();
            } else if (action.equalsIgnoreCase("com.code.appsLocker.STOP_FORGROUND")) {
                AccessibilityEventsReader.this.stopForegroundCompat();
            }
        }
    }

    private void showRunningNotification() {
        // The notification is shown only while the NOTIFICATION_STATUS preference is true, which
        // is also its default.
        if (AppPreferences.getInstance(this).getBoolean("com.code.appsLocker.NOTIFICATION_STATUS", true)) {
            CharSequence text = getText(R.string.service_running);
            // Since API 26 a notification is only shown in a channel.
            this.notificationManager.createNotificationChannel(new NotificationChannel("service_running", text, NotificationManager.IMPORTANCE_MIN));
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "service_running");
            Intent resultIntent = new Intent(this, LockDelegate.class);
            resultIntent.setAction(Intent.ACTION_MAIN);
            mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            mBuilder.setContentTitle(text).setContentText(text).setSmallIcon(R.drawable.icon_small).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
            mBuilder.setTicker(text);
            // Tapping the notification opens LockDelegate with ACTION_MAIN; FLAG_IMMUTABLE stops
            // the sender of the PendingIntent from altering it.
            mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE));
            startForegroundCompat(mBuilder.build());
        }
    }

    // Limits accessibility events to launchable apps and the package installers.
    private void configureMonitoredPackages() {
        PackageManager manager = getPackageManager();
        List<PackageInfo> packageInfos = manager.getInstalledPackages(0);
        List<String> packageNames = new ArrayList<>();
        for (PackageInfo packageInfo : packageInfos) {
            // A package is kept when it is not this app and either has a launch intent or is one
            // of the two installer packages. With this app, a launcher app,
            // com.android.packageinstaller and a service-only package installed, the second and
            // third are kept.
            if (!packageInfo.packageName.equalsIgnoreCase(getPackageName()) && (manager.getLaunchIntentForPackage(packageInfo.packageName) != null || (packageInfo.packageName.equalsIgnoreCase("com.android.packageinstaller") || packageInfo.packageName.equalsIgnoreCase("com.google.android.packageinstaller")))) {
                packageNames.add(packageInfo.packageName);
            }
        }
        String[] monitoredPackages = new String[packageNames.size()];
        packageNames.toArray(monitoredPackages);
        AccessibilityServiceInfo info;
        // From Jelly Bean on, the current service info is edited so its declared settings stay in
        // place; earlier versions get a new info with all event types and a 100 ms timeout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            info = getServiceInfo();
        } else {
            info = new AccessibilityServiceInfo();
            info.flags = AccessibilityServiceInfo.DEFAULT;
            info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
            info.notificationTimeout = 100;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
        }
        // Setting packageNames limits events to these packages, so a newly installed app sends
        // none until this runs again.
        info.packageNames = monitoredPackages;
        setServiceInfo(info);
    }

    /**
     * Leaves the foreground state. The reflective path passes true; the fallback cancels the
     * notification itself and calls stopForeground(false). Reflection errors are swallowed.
     */
    void stopForegroundCompat() {
        if (this.stopForegroundMethod != null) {
            this.stopForegroundArgs[0] = true;
            try {
                this.stopForegroundMethod.invoke(this, this.stopForegroundArgs);
                return;
            } catch (Exception e) {
                return;
            }
        }
        this.notificationManager.cancel(R.string.service_running);
        stopForeground(false);
    }

    /**
     * Uses R.string.service_running as the notification id on both paths, so the cancel in
     * stopForegroundCompat targets the same notification. Without the reflected method it leaves
     * foreground and posts the notification as an ordinary one.
     */
    void startForegroundCompat(Notification notification) {
        if (this.startForegroundMethod != null) {
            this.startForegroundArgs[0] = R.string.service_running;
            this.startForegroundArgs[1] = notification;
            try {
                this.startForegroundMethod.invoke(this, this.startForegroundArgs);
                return;
            } catch (Exception e) {
                return;
            }
        }
        stopForeground(true);
        this.notificationManager.notify(R.string.service_running, notification);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Nothing is logged or checked while the screen is off, and only window-state changes that
        // carry a package name reach the monitor.
        if (this.screenOn) {
            Log.w("ACCESS", "ACTION " + event.getEventType());
            Log.w("ACCESS", "PKG " + event.getPackageName());
            Log.w("ACCESS", "--------------------------");
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getPackageName() != null) {
                this.lockManager.checkPackage(event.getPackageName().toString());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // getMethod also finds public methods inherited from Service, so these lookups
            // normally succeed; if either one fails, both are cleared and the fallback paths run.
            this.startForegroundMethod = getClass().getMethod("startForeground", startForegroundSignature);
            this.stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundSignature);
        } catch (NoSuchMethodException e) {
            this.stopForegroundMethod = null;
            this.startForegroundMethod = null;
        }
        // The stop broadcast is sent before this instance registers its own receiver for that
        // action.
        sendBroadcast(new Intent("com.code.appsLocker.STOP_LOCK_SERVICE"));
        this.lockManager = new AppLockMonitor(this);
        screenReceiver = new ScreenStateReceiver();
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction("com.code.appsLocker.STOP_LOCK_SERVICE");
        screenStateFilter.addAction("com.talvelor.appslocker.applicationpassedtest");
        screenStateFilter.addAction("com.talvelor.appslocker.settings_changed");
        screenStateFilter.addAction("com.talvelor.appslocker.APP_INSTALL");
        screenStateFilter.addAction("com.code.appsLocker.STOP_FORGROUND");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, while the screen on/off
        // system broadcasts still arrive.
        ContextCompat.registerReceiver(this, screenReceiver, screenStateFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        showRunningNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenReceiver);
        // After the receiver is removed, LockService is started with the application context
        // because this service's own context is being torn down.
        LockService.Companion.start(getApplicationContext());
    }

    @Override
    public void onInterrupt() {
        Log.w("", "");
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // The package filter is applied once the system has bound the service, since
        // setServiceInfo takes effect only on a connected service.
        configureMonitoredPackages();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }
}
