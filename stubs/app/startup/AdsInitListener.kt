// Stand-in for the ads service's start-up callback (not rebuilt here): nothing to do.
package app.startup

import com.google.android.gms.ads.OnInitializationCompleteListener

class AdsInitListener(val kind: Int) : OnInitializationCompleteListener {
    override fun onInitializationComplete() {}
}
