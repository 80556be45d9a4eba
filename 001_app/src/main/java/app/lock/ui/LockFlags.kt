package app.lock.ui

/**
 * Process-wide switches of the lock flow. While [suppressLock] is set, AppLockMonitor.lockApp only
 * records the package as running and starts no lock screen.
 */
object LockFlags {
    @JvmField
    var suppressLock = false
}
