/*
 * Wraps the view model's app-list load, with its force-refresh flag, as a suspending block run in
 * a coroutine scope.
 */
package app.lock.apps

import kotlinx.coroutines.CoroutineScope

class LoadAppsSuspend(
    private val viewModel: AppListViewModel,
    private val forceRefresh: Boolean
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument goes unused.
     */
    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        viewModel.doLoadApps(forceRefresh)
    }
}
