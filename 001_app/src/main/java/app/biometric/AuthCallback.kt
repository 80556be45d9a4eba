package app.biometric

/**
 * What JsonFingerprintWriter tells its owner: a recognised finger (dismissLock) or an
 * authentication error (onAuthError).
 */
interface AuthCallback {
    fun dismissLock()

    fun onAuthError()
}
