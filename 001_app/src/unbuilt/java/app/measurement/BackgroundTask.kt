// Branches of app.measurement.BackgroundTask that no job reaches: library internals (Privacy Sandbox
// measurement status, WorkManager worker, Deferred await, Flow collect) and their imports, kept out of
// the build. Moved verbatim from 001_app/src/main/java/app/measurement/BackgroundTask.kt, in original order.

package app.measurement

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import worker.Worker
            0 -> (receiver as MeasurementManagerImpl).registrar.queryStatus()
            1 -> {
                (receiver as Worker).execute()
                Unit
            }
            2 -> (receiver as Deferred<*>).await()
            3 -> {
                val flow = receiver as Flow<*>
                flow.collect()
                Unit
            }
