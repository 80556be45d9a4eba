package com.talvelor.appslocker.activities

import com.squareup.picasso.Picasso
import com.talvelor.appslocker.data.AppsDataBase

/**
 * MyApp as each Robolectric test starts it (robolectric.properties names it): every test gets a new
 * Application, but Picasso's and the database's singletons are static, so they are cleared first.
 */
class TestMyApp : MyApp() {
    override fun onCreate() {
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        AppsDataBase.instance = null
        super.onCreate()
    }
}
