/*
 * Wraps one write to the AppInfo table as a function applied to an open SupportSQLiteDatabase.
 * Mode 0 rewrites the row whose packageName matches appInfo, any other mode passes appInfo to
 * dao.insert, and both paths return Unit.
 */
package app.db

import androidx.sqlite.db.SupportSQLiteDatabase
import app.model.AppInfo

// كلاس لتعريف كيفية كتابة (تحديث) البيانات
class AppInfoWriter(
    private val dao: AppInfoDaoImpl,
    private val appInfo: AppInfo?,
    private val mode: Int
) : (SupportSQLiteDatabase) -> Any? {
    override fun invoke(connection: SupportSQLiteDatabase): Any {
        return when(this.mode) {
            0 -> {
                // With a null appInfo, mode 0 writes nothing, while any other mode needs a
                // non-null appInfo because of the !! below.
                if (appInfo != null) {
                    // packageName is bound both as the new value and as the WHERE key, so the row
                    // keeps its key while the other columns change.
                    val stmt = connection.compileStatement("UPDATE OR ABORT `AppInfo` SET `packageName` = ?,`appName` = ?,`isLocked` = ?,`isImportant` = ? WHERE `packageName` = ?")
                    stmt.use {
                        val packageName = appInfo.packageName
                        stmt.bindString(1,packageName)
                        stmt.bindString(2,appInfo.appName)
                        // Booleans are stored as 1 or 0.
                        stmt.bindLong(3,if (appInfo.isLocked) 1L else 0L)
                        stmt.bindLong(4,if (appInfo.isImportant) 1L else 0L)
                        stmt.bindString(5,packageName)
                        stmt.executeUpdateDelete()
                    }
                }
                Unit}
            else -> {
                dao.insert(appInfo!!)
                Unit}
        }
    }
}
