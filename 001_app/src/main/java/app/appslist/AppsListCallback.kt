/*
 * Delivers results to AppsListFragment through one function object, where kind picks the branch.
 * Kinds 0, 1 and any other kind take a list of AppInfo and rebuild the fragment's rows; the
 * catch-all branch also hides the progress bar and ends the swipe refresh. Kind 2 handles a single
 * tapped AppInfo. The fragment gives its adapter a kind-2 instance and observes installedApps with
 * a kind-3 one, and onAppSelected looks a row up by id and passes it to a new kind-2 instance.
 */
package app.appslist

import android.os.Bundle
import android.view.View
import androidx.lifecycle.viewModelScope
import app.measurement.SuspendTask
import app.model.AppInfo
import com.talvelor.appslocker.activities.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Callbacks used by [AppsListFragment]; [kind] selects which one runs.
 */
class AppsListCallback(val fragment: AppsListFragment, val kind: Int) :
    (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        @Suppress("UNCHECKED_CAST")
        when(kind) {
            0 -> {
                       // The cast has no null check, so a null value throws here.
                       val result = p1 as List<AppInfo>
                fragment.updateAppList(result)
            }
            1 -> {
                       // Null passes this cast, but the !! below throws on it, so kinds 0 and 1
                       // both need a non-null list.
                       val result = p1 as List<AppInfo>?
                fragment.updateAppList(result!!)
            }
            2 -> {
                      val appInfo = p1 as AppInfo

                val packageName = appInfo.packageName
                // Only an app that is not locked yet logs an analytics event. The event is named
                // by the package name, with the package also stored under "APP", so tapping a
                // locked app logs nothing.
                if (!appInfo.isLocked) {
                    val params = Bundle()
                    params.putString("APP", packageName)
                    fragment.analytics!!.logEvent(packageName, params)

                }
                (fragment.activity as? MainActivity)?.checkPermissions()
                // SuspendTask with code 17 is launched on the IO dispatcher in the view model's
                // scope and is not awaited, so the notifyDataSetChanged below runs before that
                // work finishes.
                val appsViewModel = fragment.appsInfoViewModel
                appsViewModel.viewModelScope.launch(
                    Dispatchers.IO,
                    block = SuspendTask(
                        appInfo,
                        appsViewModel,
                        17
                    )
                )
                       fragment.mAdapter.notifyDataSetChanged()
            }
            else -> {
                       val result = p1 as List<AppInfo>
                // This is the branch used for load results, so the spinner and the refresh
                // indicator are cleared before the rows are rebuilt.
                fragment.progressBar.visibility = View.GONE
                fragment.mSwipeRefreshLayout.isRefreshing = false
                fragment.updateAppList(result)
            }
        }

    }

    /**
     * A tapped app row: the row's AppInfo (found in the fragment's rows by its unique id) goes
     * through kind 2. An id no row has is ignored.
     */
    fun onAppSelected(uniqueID: String) {
        val appInfo = fragment.items.firstOrNull { it is AppInfo && it.uniqueID == uniqueID } ?: return
        AppsListCallback(fragment, 2).invoke(appInfo)
    }
}
