package app.lock.apps

class LoadAppsSuspend(
    private val viewModel: AppListViewModel,
    private val forceRefresh: Boolean
) {

    suspend fun run() {
        // Passes forceRefresh through, so a forced reload skips the stored-count check.
        viewModel.doLoadApps(forceRefresh)
    }
}
