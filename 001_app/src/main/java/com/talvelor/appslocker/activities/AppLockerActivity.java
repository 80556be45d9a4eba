/*
 * Main screen that shows the installed apps in an unlocked list and a locked list, either as two
 * swipeable tabs or side by side when the layout has a large container. onCreate starts the lock
 * service and runs one-time setup steps, each guarded by a first-time flag in AppPreferences. It
 * then builds the two list fragments, may show a rating prompt, starts an app load when asked to
 * or when the provider table is empty, and wires the drawer and the Bluetooth and Wi-Fi switches.
 * Search text is rebroadcast locally on each change, and a close receiver lives from the first
 * onResume until onDestroy.
 */
package com.talvelor.appslocker.activities;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talvelor.appslocker.R;
import app.appslist.AppsListFragment;
import app.appslist.AboutDialogFragment;
import app.appslist.FaqDialogFragment;
import com.talvelor.appslocker.activities.fragments.RecoveryCodeDialog;
import app.lock.apps.AppListViewModel;
import base.BaseActivity;
import com.talvelor.appslocker.model.AppsContentProvider;
import com.talvelor.appslocker.model.AppPreferences;
import com.talvelor.appslocker.service.LockService;
import com.talvelor.appslocker.test.TestTabIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.security.SecureRandom;

import androidx.lifecycle.ViewModelKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import rating.RateDialog;

public class AppLockerActivity extends BaseActivity implements
        SearchView.OnQueryTextListener {

	@Override
	public final boolean onQueryTextSubmit(final String query) {
		// Returning false leaves submit handling to the SearchView; filtering is driven by each
		// text change instead.
		return false;
	}

	@Override
	public final boolean onQueryTextChange(final String newText) {
		// Every change, including clearing the field, is sent as a local broadcast carrying the
		// current text under the KEY extra, so any receiver registered for FILTER_CHANGED can
		// filter.
		final Intent msg = new Intent("com.talvelor.appslocker.FILTER_CHANGED");
		msg.putExtra("com.talvelor.appslocker.KEY", newText);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(msg);
		return false;
	}

	/**
	 * Depth first: each view's background callback is detached, and a ViewGroup's children are
	 * processed before it is emptied, since removing them first would leave them unvisited; any
	 * exception is swallowed so teardown keeps going.
	 */
	private void unbindViews(final View v) {
		try {
			if (v != null) {
				if (v.getBackground() != null)
					v.getBackground().setCallback(null);
				if (v instanceof ViewGroup) {
					ViewGroup vg = (ViewGroup) v;
					for (int i = 0; i < vg.getChildCount(); i++)
						unbindViews(vg.getChildAt(i));
					vg.removeAllViews();
				}
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * Parallel arrays in tab order: index 0 is the unlocked tab, index 1 the locked tab.
	 */
	String[] tabTitles;
	int[] tabIcons;

	CharSequence drawerTitle;
	CharSequence title;
	private AppPreferences prefs;

	/**
	 * Gates both the rating prompt in onCreate and the extra Rate menu item.
	 */
	private boolean rateEnabled = false;
	/**
	 * Set in onCreate from whether the two-pane container exists; chooses between the ViewPager
	 * path and the fixed-fragment path.
	 */
	private boolean largeLayout = false;

	/**
	 * Synchronized on the activity, so overlapping calls start their loads one after another; no
	 * forced reload.
	 */
	final synchronized void refreshAppList() {
		loadApps(false);
	}

	/**
	 * Loads the installed apps into the list's table (AppListViewModel.doLoadApps, on the IO
	 * dispatcher); forceRefresh reloads even when apps are stored.
	 */
	private void loadApps(final boolean forceRefresh) {
		// The factory's create builds a fresh view model on each call rather than fetching one
		// held by this activity, so the coroutine runs in that new model's scope.
		final AppListViewModel viewModel = ViewModelProvider.AndroidViewModelFactory
				.getInstance(getApplication()).create(AppListViewModel.class);
		// The lambda bridges the Kotlin suspend call from Java by handing the coroutine's
		// continuation to doLoadApps.
		BuildersKt.launch(ViewModelKt.getViewModelScope(viewModel), Dispatchers.getIO(), CoroutineStart.DEFAULT,
				(scope, continuation) -> viewModel.doLoadApps(forceRefresh, continuation));
	}

	/** Marks the app (or "package/activity") locked, status 1, in the apps provider. */
	private static void lockApp(final Context context, final String packageName) {
		final ContentValues values = new ContentValues();
		values.put(AppsContentProvider.columnStatus, 1);
		// Sets status on every row whose package-name column equals the given string exactly, so a
		// "package/activity" string only matches rows stored in that same form.
		context.getContentResolver().update(AppsContentProvider.contentUri, values,
				AppsContentProvider.columnPackageName + "=?", new String[] { packageName });
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_app_locker);

		LockService.start(getApplicationContext());

		// Concatenating with "" turns each CharSequence resource into a plain String.
		tabTitles = new String[] { "" + getText(R.string.unlocked),
				"" + getText(R.string.locked) };
		tabIcons = new int[] { R.drawable.ic_action_not_secure_tab,
				R.drawable.ic_action_secure_tab };

		prefs = AppPreferences.getInstance(getApplicationContext());
		final AppPreferences store = prefs;
		final Context context = getApplicationContext();
		if (store.getBoolean("com.talvelor.appslocker.FIRST_TIME_1_32", true)) {
			// The flag is cleared first, so these defaults are written on this launch only.
			store.setBoolean("com.talvelor.appslocker.FIRST_TIME_1_32", false);
			store.setString("com.talvelor.appslocker.DEFAULT_ANSWERDEFAULT_ANSWER",
					"Open Sesame");
			// A short-exit setting the user already has is left alone; otherwise it is enabled
			// with a period of 500.
			if (!store.contains("com.talvelor.appslocker.SHORT_EXIT_ENABLED")) {
				store.setBoolean("com.talvelor.appslocker.SHORT_EXIT_ENABLED", true);
				store.setLong("com.talvelor.appslocker.SHORT_EXIT_PERIODE", 500L);
			}
		}
		if (store.getBoolean("com.talvelor.appslocker.FIRST_TIME_390", true)) {
			// Move the list kept in the default preferences into the store
			final SharedPreferences defaultPrefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			final SharedPreferences.Editor editor = defaultPrefs.edit();
			try {
				// The old list is a semicolon-joined string, so "a;b" becomes {"a", "b"}; an empty
				// or missing value splits to {""}, a single empty entry, which still reaches
				// importList.
				final String[] entries = defaultPrefs.getString(
						store.listKey, "").split(";");
				if (entries != null && entries.length > 0) {
					store.importList(entries);
					// commit writes synchronously, blanking the old entry before the migration
					// flag is cleared.
					editor.putString(store.listKey, "").commit();
				}
			} catch (final Exception e) {
			}
			// Cleared even when the migration threw, so the import is attempted once only.
			store.setBoolean("com.talvelor.appslocker.FIRST_TIME_390", false);
		}
		if (store.getBoolean(
				"com.talvelor.appslocker.FIRST_TIME_AT_ALLFIRST_TIME_AT_ALL", true)) {
			store.setBoolean(
					"com.talvelor.appslocker.FIRST_TIME_AT_ALLFIRST_TIME_AT_ALL",
					false);
			// On the very first run the package installer is locked both in the provider and in
			// the store's list.
			lockApp(context, "com.android.packageinstaller");
			store.addToList("com.android.packageinstaller");
		}
		// The flag is cleared only when advanced protection has been stored, so this check repeats
		// on each launch until that key exists.
		if (store.getBoolean("com.talvelor.appslocker.FIRST_TIME_66FIRST_TIME_66",
				true)
				&& store.contains("com.talvelor.appslocker.ADVANCED_PROTECTION_ONADVANCED_PROTECTION_ON")) {
			lockApp(context,
					"com.android.settings/com.android.settings.DeviceAdminAdd");
			store.setBoolean("com.talvelor.appslocker.FIRST_TIME_66FIRST_TIME_66",
					false);
		}
		if (store.getBoolean("com.talvelor.appslocker.FIRST_TIME_67FIRST_TIME_67",
				true)) {
			// nextInt(100000000) gives 0 to 99,999,999, at most eight digits; it is stored as an
			// int without padding, so a small value such as 4521 keeps only four digits.
			final int recoveryCode = new SecureRandom().nextInt(100000000);
			AppPreferences.getInstance(context).setBoolean(
					"com.talvelor.appslocker.FIRST_TIME_67FIRST_TIME_67", false);
			AppPreferences.getInstance(context).setInt(
					"com.talvelor.appslocker.RECOVERY_CODE", recoveryCode);
		}

		final LinearLayout largeLayoutCheckView = findViewById(R.id.large_fragments_container);
		// The two-pane layout is detected by whether this view was inflated, not by screen size.
		largeLayout = largeLayoutCheckView != null;

		if (!largeLayout) {
			// Single-pane: the fragments are created here and given to the pager adapter; type 2
			// marks the unlocked list and type 1 the locked list.
			unlockedFragment = new AppsListFragment();
			lockedFragment = new AppsListFragment();

			Bundle args = new Bundle();
			args.putInt("com.talvelor.appslocker.FRAGMENT_TYPEFRAGMENT_TYPE", 2);
			unlockedFragment.setArguments(args);

			args = new Bundle();
			args.putInt("com.talvelor.appslocker.FRAGMENT_TYPEFRAGMENT_TYPE", 1);
			lockedFragment.setArguments(args);

		} else {
			// Two-pane: both fragments come from the layout and receive the same type values as in
			// single-pane mode.
			unlockedFragment = (AppsListFragment) getSupportFragmentManager().findFragmentById(R.id.unlocked_fragment);
			lockedFragment = (AppsListFragment) getSupportFragmentManager().findFragmentById(R.id.locked_fragment);

			Bundle args = new Bundle();
			args.putInt("com.talvelor.appslocker.FRAGMENT_TYPEFRAGMENT_TYPE", 2);
			unlockedFragment.setArguments(args);
			args = new Bundle();
			args.putInt("com.talvelor.appslocker.FRAGMENT_TYPEFRAGMENT_TYPE", 1);
			lockedFragment.setArguments(args);
		}

		if (largeLayout) {
			// Two-pane mode has no pager, so the indicator takes the titles and icons directly;
			// pager, adapter and tab indicator stay null.
			final TestTabIndicator ind = findViewById(R.id.indicator);
			ind.setTextColor(getResources().getColor(R.color.light_blue));
			ind.addTabs(tabTitles, tabIcons);
		} else {
			pagerAdapter = new TabsAdapter(this, getSupportFragmentManager());
			viewPager = findViewById(R.id.pager);
			viewPager.setAdapter(pagerAdapter);
			tabIndicator = findViewById(R.id.indicator);
			tabIndicator.setViewPager(viewPager);
		}

		// A little trick to show dialog when reach X number of usages
		if (rateEnabled) {
			// In test mode the dialog appears on every launch regardless of the counters, unless
			// rate was already clicked.
			final boolean testMode = getResources().getBoolean(
					R.bool.appirator_test_mode);
			final SharedPreferences prefs = getSharedPreferences(
					getPackageName() + ".appirater",
					Context.MODE_PRIVATE);
			final boolean rateClicked = prefs.getBoolean("rateclicked", false);
			final boolean dontShow = prefs.getBoolean("dontshow", false);
			if ((testMode || !dontShow) && !rateClicked) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (testMode) {
					RateDialog.show(this);
				} else {
					long launchCount = prefs.getLong("launch_count", 0);
					long eventCount = prefs.getLong("event_count", 0);
					long dateFirstLaunch = prefs.getLong(
							"date_firstlaunch", 0);
					final long dateReminderPressed = prefs.getLong(
							"date_reminder_pressed", 0);
					// Reset the counters after an update
					try {
						final int versionCode = getPackageManager()
								.getPackageInfo(this.getPackageName(),
										0).versionCode;
						final int prevVersionCode = prefs.getInt(
								"versioncode", 0);
						// After an update the launch and event counters restart, so the first
						// launch of a new version counts as 1.
						if (prevVersionCode != versionCode) {
							launchCount = 0;
							eventCount = 0;
							editor.putLong("event_count", eventCount);
						}
						editor.putInt("versioncode", versionCode);
					} catch (final Exception e) {
					}

					// Increment launch counter
					launchCount++;
					editor.putLong("launch_count", launchCount);

					// Get date of first launch
					if (dateFirstLaunch == 0) {
						dateFirstLaunch = System.currentTimeMillis();
						editor.putLong("date_firstlaunch",
								dateFirstLaunch);
					}

					// Wait at least n days before opening
					if (launchCount >= getResources().getInteger(
							R.integer.appirator_launches_until_prompt)) {
						if (System.currentTimeMillis() >= dateFirstLaunch
								+ getResources().getInteger(
								R.integer.appirator_days_until_prompt)
								* 24
								* 60
								* 60
								* 1000L
								|| eventCount >= getResources()
								.getInteger(R.integer.appirator_events_until_prompt)) {
							// Once the user has pressed remind, a further wait of
							// days_before_reminding counted from that press is also required.
							if (dateReminderPressed == 0) {
								RateDialog.show(this);
							} else {
								if (System.currentTimeMillis() >= dateReminderPressed
										+ getResources()
										.getInteger(
												R.integer.appirator_days_before_reminding)
										* 24 * 60 * 60 * 1000L) {
									RateDialog.show(this);
								}
							}
						}
					}
					// Counter updates are committed whether or not the dialog appeared.
					editor.commit();
				}
			}
		}

		// A true value asks for a full reload once; it is cleared here.
		if (prefs.getBoolean("com.talvelor.appslocker.SHOULD_REFRESH_APPS", false)) {
			prefs.setBoolean("com.talvelor.appslocker.SHOULD_REFRESH_APPS", false);
			loadApps(true);
		} else {
			// Only the package-name column is fetched, since the row count alone decides whether a
			// first load is needed.
			final Cursor cursor = getContentResolver().query(
					AppsContentProvider.contentUri,
					new String[] { AppsContentProvider.columnPackageName }, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				// An empty table starts AppsLoaderTask on a new thread; a null cursor skips
				// loading.
				if (cursor.getCount() == 0) {
					new Thread(new AppsLoaderTask(this)).start();
				}
				cursor.close();
			}
		}

		// Only some layouts include a drawer; without one, the title, shadow and toggle setup is
		// skipped and drawerToggle stays null.
		drawerLayout = findViewById(R.id.drawer_layout);
		if (drawerLayout != null) {
			title = drawerTitle = getTitle();
			// Put the shadow on the start edge of the drawer layout
			final DrawerLayout layout = drawerLayout;
			final Drawable shadow = layout.getResources().getDrawable(
					R.drawable.drawer_shadow);
			// START resolves to LEFT in left-to-right layouts and to RIGHT in right-to-left ones,
			// so the shadow lands on the edge the drawer opens from.
			final int gravity = GravityCompat.getAbsoluteGravity(
					GravityCompat.START,
					ViewCompat.getLayoutDirection(layout));
			if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
				layout.setDrawerShadow(shadow, Gravity.LEFT);
				layout.invalidate();
			}
			if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
				layout.setDrawerShadow(shadow, Gravity.RIGHT);
				layout.invalidate();
			}
			// Shows the home button, which the toggle then uses to open and close the drawer.
			super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			drawerToggle = new DrawerToggle(this, this, drawerLayout);
			// set a custom toggle
			drawerLayout.setDrawerListener(drawerToggle);
		}

		bluetoothLockSwitch = findViewById(R.id.bluetooth_lock_switch);
		wifiLockSwitch = findViewById(R.id.wifi_lock_switch);
		// Stored states are applied before the listeners are attached, so restoring them does not
		// trigger the listeners.
		bluetoothLockSwitch.setChecked(AppPreferences.getInstance(this)
				.getBoolean("com.talvelor.appslocker.BLUETHOOTH_LOCK", false));
		wifiLockSwitch.setChecked(AppPreferences.getInstance(this).getBoolean(
				"com.talvelor.appslocker.WIFI_LOCK", false));

		bluetoothLockSwitch
				.setOnCheckedChangeListener(new BluetoothLockListener(this));
		wifiLockSwitch.setOnCheckedChangeListener(new WifiLockListener(this));

		// Shown on each creation of this activity until UNLOCK_CODE_SHOW is stored as true.
		if(AppPreferences.getInstance(this).getBoolean("com.talvelor.appslocker.UNLOCK_CODE_SHOW", false) == false){
			new RecoveryCodeDialog().show(getSupportFragmentManager(),
					"recoveryCodeDialogFragment");
		}

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.app_locker_menu, menu);

		final MenuItem searchItem = menu.findItem(R.id.action_search);
		// The action view is null when the menu item has none, in which case no search listener is
		// set.
		final SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);
		if (searchView != null) {
			searchView.setOnQueryTextListener(this);
			searchItem.setIcon(R.drawable.ic_action_search);
		}

		if (rateEnabled)
			menu.add(0, 2344567, 200, getText(R.string.Rate));
		return true;
	}

	private BroadcastReceiver closeReceiver;
	AppsListFragment unlockedFragment;
	AppsListFragment lockedFragment;

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onResume; the field is then nulled.
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(closeReceiver);
		closeReceiver = null;
		unlockedFragment = null;
		lockedFragment = null;
		pagerAdapter = null;
		if (viewPager != null)
			viewPager.removeAllViews();
		viewPager = null;
		tabIndicator = null;
		// Detaches drawables and empties the whole tree under RootView.
		unbindViews(findViewById(R.id.RootView));
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The drawer toggle gets the first chance to consume the home button.
		if (drawerToggle != null) {
			// Closes the drawer when it is visible, opens it otherwise
			if (drawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
		}

		if (item.getItemId() == R.id.action_faq) {
			final androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
			final FaqDialogFragment dialog = new FaqDialogFragment();
			dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.theme0);
			dialog.show(manager, "faqDialog");
		} else if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(getApplicationContext(),
					MainActivity.class));
		} else if (item.getItemId() == R.id.action_about) {
			final androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
			final AboutDialogFragment dialog = new AboutDialogFragment();
			dialog.show(manager, "aboutDialogFragment");
		} else if (item.getItemId() == 2344567) {
			// A market: URI opens this package's store page.
			final Intent intent = new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse("market://details?id="
							+ getPackageName()));
			// Opened only if some store app can handle it.
			if (intent.resolveActivity(getPackageManager()) != null) {
				this.startActivity(intent);
			}
		}

		// Handled items still fall through to the superclass, so its result is what gets returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Pager fields are set only in single-pane mode and stay null in two-pane mode.
	 */
	private TabPageIndicator tabIndicator;
	private FragmentPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private SwitchCompat bluetoothLockSwitch;
	private SwitchCompat wifiLockSwitch;

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (drawerToggle != null) {
			// Runs after state restore so the drawer indicator matches whether the drawer is open.
			drawerToggle.syncState();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The null check keeps repeated onResume calls from registering a second receiver;
		// onDestroy unregisters it and resets the field.
		if (closeReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.talvelor.appslocker.closeActivity");
			closeReceiver = new CloseReceiver(this);
			LocalBroadcastManager.getInstance(getApplicationContext())
					.registerReceiver(closeReceiver, filter);
		}
	}

}
