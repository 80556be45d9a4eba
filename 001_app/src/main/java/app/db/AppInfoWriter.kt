package app.db

import app.model.AppInfo
import p2.a_2
import x7.l_2

// كلاس لتعريف كيفية كتابة (تحديث) البيانات
class AppInfoWriter(
    private val dao: AppDatabase,
    private val appInfo: AppInfo?,
    private val mode: Int
) : l_2<a_2, Any?> {
    /**
     * Mode 0 runs the UPDATE directly on the connection; any other mode hands off to dao.table.
     * Both return Unit.
     */
    override fun invoke(connection: a_2): Any {
        return when(this.mode) {
            0 -> {
                val connection2 = connection
                val helper = dao.helper
                val appInfo: AppInfo? = appInfo
                // A null appInfo in mode 0 writes nothing.
                if (appInfo != null) {
                    // Parameter 5 is bound to the same packageName, so the row keeps its key.
                    val stmt = connection2.Y("UPDATE OR ABORT `AppInfo` SET `packageName` = ?,`appName` = ?,`isLocked` = ?,`isImportant` = ? WHERE `packageName` = ?")
                    // use closes the statement even if binding or execution throws.
                    stmt.use {
                        val entityVariable = appInfo.packageName
                        stmt.v(1,entityVariable)
                        stmt.v(2,appInfo.appName)
                        // Booleans are stored as 1 and 0.
                        val temp = if (appInfo.isLocked) 1L else 0L
                        stmt.b(3,temp)
                        val temp2 = if (appInfo.isImportant) 1L else 0L
                        stmt.b(4,temp2)
                        stmt.v(5,entityVariable)
                        stmt.S()
                    }
                    a.a_2.w(connection2)
                }
                Unit}
            else -> {
                val dao = dao.table
                dao.update(connection, appInfo)
                Unit}
        }
    }
}
