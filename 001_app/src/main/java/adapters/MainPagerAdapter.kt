/*
 * Builds the main screen's pager pages on request, one fresh fragment per position; only the page
 * in view is resumed, and the caller sets the page count.
 */
package adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.appslist.AppsListFragment
import prefs.SettingsListFragment

/** The main screen's pages: tab 0 the apps list, tab 1 the settings. */
class MainPagerAdapter(fm: FragmentManager, private val numOfTabs: Int) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Every position other than 0 gets the settings page, so a count above 2 would show it more
     * than once.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> AppsListFragment()
        else -> SettingsListFragment()
    }

    override fun getCount(): Int = numOfTabs
}
