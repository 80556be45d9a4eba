/*
 * Each time the drawer's Wi-Fi switch changes, its state is written to the shared preferences. The
 * activity is used only as the Context for AppPreferences.
 */
package com.talvelor.appslocker.activities;

import android.widget.CompoundButton;

import com.talvelor.appslocker.model.AppPreferences;

/** The drawer's Wi-Fi switch: saves WIFI_LOCK. */
class WifiLockListener implements CompoundButton.OnCheckedChangeListener {
	private final AppLockerActivity activity;

	WifiLockListener(final AppLockerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// apply() updates the value in memory at once and writes it to disk in the background.
		AppPreferences.getInstance(activity).putBoolean("com.talvelor.appslocker.WIFI_LOCK", isChecked);
	}
}
