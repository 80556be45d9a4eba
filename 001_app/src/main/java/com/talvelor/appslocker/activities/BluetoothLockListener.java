/*
 * Each time the drawer switch flips, its new state is written to the shared preferences, which
 * apply() updates in memory at once. The activity serves only as the Context for AppPreferences.
 */
package com.talvelor.appslocker.activities;

import android.widget.CompoundButton;

import com.talvelor.appslocker.model.AppPreferences;

/** The drawer's Bluetooth switch: saves BLUETHOOTH_LOCK. */
class BluetoothLockListener implements CompoundButton.OnCheckedChangeListener {
	private final AppLockerActivity activity;

	BluetoothLockListener(final AppLockerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		AppPreferences.getInstance(activity).putBoolean("com.talvelor.appslocker.BLUETHOOTH_LOCK", isChecked);
	}
}
