package worker

import androidx.lifecycle.viewModelScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.appslist.AppsListFragment
import app.lock.apps.LoadAppsSuspend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Swipe-to-refresh listeners; [kind] 15 is the apps list's: it reloads the installed apps into the
 * table, forced, so the stored rows are rebuilt. The list observer then ends the refresh spinner.
 */
class RefreshListener(private val target: Any, private val kind: Int) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        when (kind) {
            15 -> {
                val fragment = target as AppsListFragment
                val appsViewModel = fragment.appsInfoViewModel
                appsViewModel.viewModelScope.launch(Dispatchers.IO, block = LoadAppsSuspend(appsViewModel, true))
            }
        }
    }
}
