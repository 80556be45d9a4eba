package com.talvelor.appslocker.activities;

/** Loads the apps off the main thread when the provider is empty. */
class AppsLoaderTask implements Runnable {
	private final AppLockerActivity activity;

	AppsLoaderTask(final AppLockerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.refreshAppList();
	}
}
