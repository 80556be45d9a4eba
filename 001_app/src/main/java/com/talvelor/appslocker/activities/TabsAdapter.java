/*
 * Hands the activity's two prebuilt fragments to the pager by position. The page count and titles
 * come from the tabTitles array, so its length sets how many pages the pager asks for.
 */
package com.talvelor.appslocker.activities;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/** AppLockerActivity's two pages: the unlocked apps list, then the locked apps list. */
class TabsAdapter extends FragmentPagerAdapter {
	private final AppLockerActivity activity;

	TabsAdapter(final AppLockerActivity activity, final FragmentManager manager) {
		super(manager);
		this.activity = activity;
	}

	@Override
	public Fragment getItem(final int position) {
		// Only position 0 gets unlockedFragment, and every other position returns lockedFragment.
		return position == 0 ? activity.unlockedFragment : activity.lockedFragment;
	}

	@Override
	public int getCount() {
		return activity.tabTitles.length;
	}

	@Override
	public CharSequence getPageTitle(final int position) {
		return activity.tabTitles[position];
	}
}
