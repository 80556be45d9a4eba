// Stand-in for the process-lifecycle hook of the app-open ads (an ad service, not rebuilt here): it
// observes the process and shows nothing.
package app.startup

import androidx.lifecycle.DefaultLifecycleObserver
import com.talvelor.appslocker.activities.MyApp

class AppLifecycleObserver(val app: MyApp, val kind: Int) : DefaultLifecycleObserver
