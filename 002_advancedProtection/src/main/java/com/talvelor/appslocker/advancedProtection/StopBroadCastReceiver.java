/*
 * Broadcast receiver that handles two actions: one launches the LockDelegate activity of the main
 * app package in a new task, and the other deactivates the AppLockWatcherDeviceAdmin admin if it
 * is active. Any other action is ignored.
 */
package com.talvelor.appslocker.advancedProtection;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class StopBroadCastReceiver extends BroadcastReceiver {

	public static String RESTART_LOCK_SERVICE = "com.talvelor.appslocker.RESTART_LOCK_SERVICE";
	String DISABLE_ADVANCED_PROTECTION = "com.talvelor.appslocker.DISABLE_ADVANCED_PROTECTION";
	public static String MAIN = "android.intent.action.MAIN";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Calling equalsIgnoreCase on the constant means an intent with no action just returns
		// false instead of throwing.
		if (RESTART_LOCK_SERVICE.equalsIgnoreCase(intent.getAction())) {
			 Intent openAppLockIntent = new Intent();
             openAppLockIntent.setComponent(new ComponentName("com.talvelor.appslocker", "com.talvelor.appslocker.activities.lock.LockDelegate"));
             // This flag is required because the activity is started from a receiver Context,
             // which has no task of its own.
             openAppLockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             openAppLockIntent.setAction(MAIN);
             context.startActivity(openAppLockIntent);

		}
		else if (DISABLE_ADVANCED_PROTECTION.equalsIgnoreCase(intent.getAction())) {
			
			DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
					.getSystemService(Context.DEVICE_POLICY_SERVICE);

			ComponentName appLockWatcherDeviceAdmin = new ComponentName(
					"com.talvelor.appslocker.advancedProtection",
					"com.talvelor.appslocker.advancedProtection.AppLockWatcherDeviceAdmin");

			// Checking first skips the removal when the admin is already inactive.
			if (devicePolicyManager.isAdminActive(appLockWatcherDeviceAdmin)) {
				devicePolicyManager.removeActiveAdmin(appLockWatcherDeviceAdmin);		
			}
	
		}

	}

}
