// Stand-in for the app-open ad glue over the ads service (not rebuilt here): there is never an ad to
// show, so show() only tells the listener that nothing was shown.
package app.ads

import android.app.Activity
import com.google.android.gms.ads.OnInitializationCompleteListener

class AppOpenAdManager {
    var isShowingAd = false

    fun show(activity: Activity, listener: OnInitializationCompleteListener) = listener.onInitializationComplete()
}
