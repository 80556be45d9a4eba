/*
 * Declares an asynchronous measurement API of three methods that return FutureResult, and a
 * factory that builds a concrete manager only when the device's ad services version is high
 * enough. create checks the current version on API 33 and up first, then the legacy version on API
 * 31 and 32, building the service proxy with argument 1 or 0 respectively. Below those thresholds,
 * or when the proxy class cannot be loaded, it returns null, so callers must handle a missing
 * manager.
 */
package app.measurement

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.InputEvent
import future.FutureResult
import measurementapi.MeasurementServiceProxy
import sdkinfo.AdServicesVersion
import sdkinfo.AdServicesVersionLegacy

abstract class MeasurementManager {
abstract fun getStatus(): FutureResult<*>

abstract fun registerSource(attributionSource: Uri, event: InputEvent?): FutureResult<*>

abstract fun registerTrigger(trigger: Uri): FutureResult<*>

companion object {

    @JvmStatic
    fun create(context: Context): MeasurementManagerImpl? {
        val sdkInt = Build.VERSION.SDK_INT

        // The version is queried twice, once here for the log and again below. Below API 33 both
        // values are 0.
        Log.d("MeasurementManager", "AdServicesInfo.version=" + (if (sdkInt >= 33) AdServicesVersion.version() else 0))

        val version = if (sdkInt >= 33) AdServicesVersion.version() else 0
        val serviceProxy: MeasurementServiceProxy?
        if (version >= 5) {
            serviceProxy = MeasurementServiceProxy(context, 1)
        } else if ((if (sdkInt == 31 || sdkInt == 32) AdServicesVersionLegacy.version() else 0) >= 9) {
            serviceProxy = try {
                MeasurementServiceProxy(context, 0)
            } catch (e: NoClassDefFoundError) {
                val currentSdkInt = Build.VERSION.SDK_INT
                Log.d(
                    "MeasurementManager",
                    "Unable to find adservices code, check manifest for "
                            + "uses-library tag, versionS="
                            + (if (currentSdkInt == 31 || currentSdkInt == 32) AdServicesVersionLegacy.version() else 0)
                )
                null
            }
        } else {
            serviceProxy = null
        }
        return if (serviceProxy != null) MeasurementManagerImpl(serviceProxy) else null
    }
}
}
