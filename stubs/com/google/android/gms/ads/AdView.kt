// Stand-in for the Google Mobile Ads banner view (an ad service, not rebuilt here): an empty frame.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    fun pause() {}
    fun destroy() {}
}
