package app.appslist

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.appcompat.widget.SearchView

/**
 * The apps list's search field: each change of the query is kept in the fragment and the rows are
 * rebuilt from the loaded apps, keeping only those whose name contains the query (any case). On the
 * earlier main screen the query comes from the screen's own search, as its FILTER_CHANGED broadcast.
 */
class AppsSearchListener(private val fragment: AppsListFragment) : BroadcastReceiver(), SearchView.OnQueryTextListener {

    override fun onReceive(context: Context, intent: Intent) = filter(intent.getStringExtra("com.talvelor.appslocker.KEY"))

    override fun onQueryTextSubmit(query: String?): Boolean {
        filter(query)
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        filter(newText)
        return true
    }

    private fun filter(query: String?) {
        fragment.searchQuery = query
        fragment.updateAppList(fragment.appsInfoViewModel.installedApps.value ?: emptyList())
    }
}
