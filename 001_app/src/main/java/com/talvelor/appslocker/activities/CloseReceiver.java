/*
 * Any broadcast this receiver gets ends the held activity. The intent is never checked, so the
 * filter it is registered with decides which broadcasts close the screen.
 */
package com.talvelor.appslocker.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** "com.talvelor.appslocker.closeActivity" finishes AppLockerActivity. */
class CloseReceiver extends BroadcastReceiver {
	private final AppLockerActivity activity;

	CloseReceiver(final AppLockerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		activity.finish();
	}
}
