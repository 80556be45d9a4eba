package app.appslist

import androidx.appcompat.widget.SearchView

/**
 * The apps list's search field: each change of the query is kept in the fragment and the rows are
 * rebuilt from the loaded apps, keeping only those whose name contains the query (any case).
 */
class AppsSearchListener(private val fragment: AppsListFragment) : SearchView.OnQueryTextListener {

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
