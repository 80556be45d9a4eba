/*
 * Pairs a package name with a millisecond time. Equality and hash use only the name, so records
 * differing only in timestamp are equal.
 */
package app.monitor

class AppLockRecord(val appPackageName: String, val timestamp: Long) {

    override fun equals(other: Any?): Boolean {
        if (other !is AppLockRecord) {
            return false
        }
        return other.appPackageName == this.appPackageName
    }

    override fun hashCode(): Int {
        // Only the package name, as in equals.
        return this.appPackageName.hashCode() * 31
    }
}
