package com.talvelor.appslocker.model

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The SQLite database behind [AppsContentProvider]: one table `apps` with the provider's five
 * columns. One helper per application object (so, on a device, per process).
 */
class DatabaseHelper private constructor(private val appContext: Context) :
    SQLiteOpenHelper(appContext, "apps.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE apps (" +
                AppsContentProvider.columnId + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                AppsContentProvider.columnPackageName + " TEXT, " +
                AppsContentProvider.columnDisplayName + " TEXT, " +
                AppsContentProvider.columnStatus + " INTEGER DEFAULT 0, " +
                AppsContentProvider.columnIsAdvancedLock + " INTEGER DEFAULT 0)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS apps")
        onCreate(db)
    }

    /** The writable database the provider reads and writes. */
    fun getDatabase(): SQLiteDatabase = writableDatabase

    companion object {
        private var instance: DatabaseHelper? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): DatabaseHelper {
            val appContext = context.applicationContext
            return instance?.takeIf { it.appContext === appContext }
                ?: DatabaseHelper(appContext).also { instance = it }
        }
    }
}
