package com.talvelor.appslocker.data

import androidx.room.Database
import androidx.room.RoomDatabase
import app.db.AppInfoDaoImpl
import app.model.AppInfo

/** The app's Room database (`appsDatabaseOne`), built once in MyApp.onCreate. */
@Database(entities = [AppInfo::class], version = 1, exportSchema = false)
abstract class AppsDataBase : RoomDatabase() {
    abstract fun appDao(): AppInfoDaoImpl

    companion object {
        @JvmField
        var instance: AppsDataBase? = null
    }
}
