// Stand-in for the app's analytics holder over Firebase Analytics (a remote service that can't start here).
package app.analytics

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsLogger(context: Context) {
    val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    companion object {
        var instance: AnalyticsLogger? = null
    }
}
