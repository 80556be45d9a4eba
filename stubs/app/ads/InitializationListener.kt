// Stand-in for the ads service's initialisation callback (not rebuilt here): nothing to do.
package app.ads

import com.google.android.gms.ads.OnInitializationCompleteListener

class InitializationListener(val kind: Int) : OnInitializationCompleteListener {
    override fun onInitializationComplete() {}
}
