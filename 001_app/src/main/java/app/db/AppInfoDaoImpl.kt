/*
 * Declares the Room queries on the AppInfo table: all rows as LiveData, a row count,
 * insert-or-replace, update by key and deleting every row.
 */
package app.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Update
import app.model.AppInfo
import com.talvelor.appslocker.data.AppsDataBase

/** The DAO of the `AppInfo` table; Room writes its body, [AppInfoWriter] is its hand-written write path. */
@Dao
abstract class AppInfoDaoImpl(database: RoomDatabase) {
    /**
     * The database is cast at construction, so any RoomDatabase other than AppsDataBase throws
     * ClassCastException.
     */
    @JvmField val db: AppsDataBase = database as AppsDataBase

    @Query("SELECT * FROM AppInfo")
    abstract fun getAll(): LiveData<List<AppInfo>>

    @Query("SELECT COUNT(*) FROM AppInfo")
    abstract fun count(): Long

    /**
     * A row whose key already exists is replaced instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(appInfo: AppInfo)

    @Update
    abstract fun update(appInfo: AppInfo)

    @Query("DELETE FROM AppInfo")
    abstract fun deleteAll()
}
