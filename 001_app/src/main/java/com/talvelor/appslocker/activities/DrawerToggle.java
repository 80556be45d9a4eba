/*
 * Switches the support action bar title between the owner's title and drawerTitle fields as the
 * drawer closes or opens. Each time, it asks the owner to rebuild its options menu.
 */
package com.talvelor.appslocker.activities;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.talvelor.appslocker.R;

/** AppLockerActivity's drawer toggle: the title follows the drawer (drawer title while open). */
class DrawerToggle extends ActionBarDrawerToggle {
	private final AppLockerActivity owner;

	/**
	 * The superclass takes the activity, the drawer and the two accessibility description strings.
	 */
	DrawerToggle(final AppLockerActivity owner, final Activity activity, final DrawerLayout drawerLayout) {
		super(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
		this.owner = owner;
	}

	@Override
	public void onDrawerClosed(final View view) {
		super.onDrawerClosed(view);
		// The owner must have a support action bar, because getSupportActionBar returns null
		// without one and this line would then throw.
		owner.getSupportActionBar().setTitle(owner.title);
		owner.invalidateOptionsMenu();
	}

	@Override
	public void onDrawerOpened(final View drawerView) {
		super.onDrawerOpened(drawerView);
		owner.getSupportActionBar().setTitle(owner.drawerTitle);
		owner.invalidateOptionsMenu();
	}
}
