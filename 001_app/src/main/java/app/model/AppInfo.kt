package app.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * One installed app as the apps list and the lock toggle see it; the row of the `AppInfo` table.
 * The other names the callers use (`label`, `name`, `locked`, `iconUri`, `uniqueID`) read the same columns.
 */
@Entity
class AppInfo(
    @PrimaryKey var packageName: String,
    var appName: String,
    var isLocked: Boolean,
    var isImportant: Boolean
) {
    @get:Ignore
    var label: String
        get() = appName
        set(value) { appName = value }
    @get:Ignore
    val name: String get() = appName
    @get:Ignore
    val locked: Boolean get() = isLocked
    /** AppIconRequestHandler reads the whole URI as a package name. */
    @get:Ignore
    val iconUri: String get() = packageName
    @get:Ignore
    val uniqueID: String get() = packageName
}
