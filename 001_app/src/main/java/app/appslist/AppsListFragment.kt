/*
 * Shows the installed apps as a list with a recommended section for important apps, followed by an
 * all-apps section. The list is filtered by a search query and, on a typed page, by lock state.
 * onCreate sets up analytics, the view model, the two headers and the adapter over items.
 * onCreateView wires the recycler and the swipe refresh. onViewCreated starts the load and
 * observes installedApps, whose results reach updateAppList through AppsListCallback. Search text
 * comes through AppsSearchListener, either from the menu field on the main page or from a
 * FILTER_CHANGED local broadcast on typed pages while the fragment is started.
 */
package app.appslist

import android.annotation.SuppressLint
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import adapter.AppListAdapter
import app.lock.apps.AppListViewModel
import app.lock.apps.LoadAppsSuspend
import app.model.AppInfo
import app.model.HeaderItem
import app.model.ParcelableEmpty
import app.util.AppUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.talvelor.appslocker.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import worker.RefreshListener

class AppsListFragment : Fragment() {
    /**
     * Bundle key under which onCreate looks for a saved search query.
     */
    val searchKeyName = "searchKey"
    /**
     * Null or empty means no name filter. onDestroy resets it to null.
     */
    var searchQuery: String? = null
    lateinit var mRecyclerView: RecyclerView
    lateinit var progressBar: ProgressBar
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    lateinit var mAdapter: AppListAdapter
    lateinit var importantAppsHead: HeaderItem
    lateinit var allAppsHead: HeaderItem
    lateinit var appsInfoViewModel: AppListViewModel
    var analytics: FirebaseAnalytics? = null

    /**
     * The earlier main screen (AppLockerActivity) gives each page a type: 2 lists the unlocked apps
     * and 1 the locked ones. Without it (the main screen) all apps are listed.
     */
    val fragmentType get() = arguments?.getInt("com.talvelor.appslocker.FRAGMENT_TYPEFRAGMENT_TYPE") ?: 0

    /** The search field's listener; a typed page has no field of its own and hears its screen's FILTER_CHANGED. */
    private val searchListener = AppsSearchListener(this)

    /**
     * Adapter rows in display order, mixing HeaderItem, AppInfo and ParcelableEmpty entries. They
     * are cleared and refilled in place by updateAppList.
     */
    val items = ArrayList<Any>()
    /**
     * Each app must pass the name filter and the page's lock filter, then goes into the important
     * group or the other group. The important group is laid out as header, apps and a
     * ParcelableEmpty entry; the other group is header then apps. Example: with query "ma" on page
     * type 1, the apps Maps (locked, important), Mail (unlocked) and Clock (locked) give just
     * [recommended header, Maps, ParcelableEmpty].
     */
    fun updateAppList(list: List<AppInfo>) {

        items.clear()
        val type = fragmentType
        val importantAppsList = ArrayList<AppInfo>()
        val nonImportantAppsList = ArrayList<AppInfo>()
        list.forEach { appInfo ->
            // Apps whose name does not contain the search query are left out.
            if (!searchQuery.isNullOrEmpty() && !appInfo.appName.contains(searchQuery!!, ignoreCase = true)) return@forEach
            // A typed page leaves out the apps of the other page.
            if (type == 2 && appInfo.isLocked || type == 1 && !appInfo.isLocked) return@forEach
            if (appInfo.isImportant)
                importantAppsList.add(appInfo)
            else
                nonImportantAppsList.add(appInfo)
        }

        if (importantAppsList.size > 0) {
            items.add(importantAppsHead)
            items.addAll(importantAppsList)
            items.add(ParcelableEmpty())
        }
        if (nonImportantAppsList.size > 0)
            items.add(allAppsHead)
        // This sits outside the if, but an empty group adds nothing, so a missing header always
        // comes with no rows.
        items.addAll(nonImportantAppsList)
        // The whole data set is reported as changed because any filter change can move, add or
        // drop rows in both sections.
        mAdapter.notifyDataSetChanged()

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        analytics = FirebaseAnalytics.getInstance(requireContext())

        val application = requireActivity().application
        // AndroidViewModelFactory.create builds a new AppListViewModel here instead of fetching
        // one from a ViewModelStore, so each onCreate gets its own instance.
        appsInfoViewModel =
            ViewModelProvider.AndroidViewModelFactory(application).create(AppListViewModel::class.java)

        if (savedInstanceState != null && savedInstanceState.containsKey(searchKeyName)) {
            searchQuery = savedInstanceState.getString(searchKeyName)
        }

        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true)

        // The saved theme color falls back to theme_color_0. It is read as a Number so that any
        // stored numeric type converts to Int.
        val themeColor =
            (AppUtils.getPreference(resources.getColor(R.color.theme_color_0), "com.talvelor.appslocker.SELECTED_THEME_COLOR") as Number).toInt()
        importantAppsHead = HeaderItem(
            R.string.recommended_apps, themeColor
        )
        val color =
            (AppUtils.getPreference(resources.getColor(R.color.theme_color_0), "com.talvelor.appslocker.SELECTED_THEME_COLOR") as Number).toInt()
        allAppsHead = HeaderItem(R.string.all_apps, color)
        // The adapter is built before any view exists and gets the kind-2 callback, which takes a
        // single AppInfo.
        mAdapter = AppListAdapter(
            items,
            AppsListCallback(
                this,
                2
            )
        )

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Typed pages add no menu, so only the main page (type 0) gets the search field.
        if (fragmentType != 0) return
        inflater.inflate(R.menu.main_activity_menu, menu)
        val searchItem = menu.findItem(R.id.action_search)
        val searchView = searchItem.actionView as SearchView?
        if (searchView != null) {
            searchView.setOnQueryTextListener(searchListener)
            searchItem.setIcon(R.drawable.ic_action_search)
            // A restored query reopens the search field and resubmits it, which runs the query
            // listener again. Any exception while expanding is printed and ignored.
            if (searchQuery != null && searchQuery!!.isNotEmpty()) {
                try {
                    searchItem.expandActionView()
                    searchView.setQuery(searchQuery, true)
                    // Clearing focus keeps the keyboard closed when a query is restored.
                    searchView.clearFocus()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_apps_list, null)
        mRecyclerView = view.findViewById(R.id.apps_recycler_view)
        mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh)
        progressBar = view.findViewById(R.id.progress)
        mRecyclerView.itemAnimator = DefaultItemAnimator()
        // mAdapter already exists from onCreate, so the recycler can take it right away.
        mRecyclerView.adapter = mAdapter
        mSwipeRefreshLayout.setColorSchemeResources(
            R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4
        )

        mSwipeRefreshLayout.setOnRefreshListener(RefreshListener(this, 15))
        return view
    }

  

    override fun onStart() {
        super.onStart()
        // Only typed pages listen for FILTER_CHANGED, and only between onStart and onStop.
        if (fragmentType != 0) LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(searchListener, IntentFilter("com.talvelor.appslocker.FILTER_CHANGED"))
    }

    override fun onStop() {
        // This also runs on the main page, where nothing was registered; LocalBroadcastManager
        // ignores a receiver it does not hold.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(searchListener)
        super.onStop()
    }

    override fun onDestroy() {
        // Cleared so that a new instance starts unfiltered unless its bundle carries a query.
        searchQuery=null
        super.onDestroy()
    }
    override fun onSaveInstanceState(outState: Bundle) {


    }
   
override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The preference defaults to true, so the first view, while the preference is unset, asks for
    // a fresh load. The flag is then set to false, so later views load without that request.
    var shouldRefreshApps =
        AppUtils.getPreference(true, "com.talvelor.appslocker.SHOULD_REFRESH_APPS_NEW") as Boolean

    if (shouldRefreshApps) {
        AppUtils.putPreference(false, "com.talvelor.appslocker.SHOULD_REFRESH_APPS_NEW")
    }


    // Results do not come back from this launch; they arrive through installedApps, which is
    // observed below.
    appsInfoViewModel.viewModelScope.launch(Dispatchers.IO, block =
        LoadAppsSuspend(
            appsInfoViewModel,
            shouldRefreshApps
        )
    )

    // Tied to the view lifecycle, so callbacks stop when the view is destroyed. Kind 3 goes to the
    // catch-all branch, which also clears the loading indicators.
    appsInfoViewModel.installedApps.observe(viewLifecycleOwner, FunctionObserver(AppsListCallback(this, 3)))



}


 }
