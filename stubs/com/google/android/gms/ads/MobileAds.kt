// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): initialising it reports
// completion at once; no ad is ever loaded or shown.
package com.google.android.gms.ads

import android.content.Context

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) = listener.onInitializationComplete()
}
