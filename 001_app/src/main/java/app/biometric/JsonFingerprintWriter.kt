/*
 * Runs fingerprint authentication against an AES key in the Android Key Store and reports the
 * outcome through two views and an AuthCallback. startAuthentication generates the key, builds an
 * encrypting cipher from it through initCipher, and hands that cipher to authenticate, which
 * starts the system scan with this object as the callback. The system then calls
 * onAuthenticationError or onAuthenticationSucceeded: an error updates the views and notifies the
 * callback, while a success asks the callback to dismiss the lock. cancellationSignal and
 * selfCancelled are shared by authenticate, cancelAuthentication and onAuthenticationError so that
 * a cancel this object requested stays silent.
 */
package app.biometric

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.widget.ImageView
import android.widget.TextView

import com.talvelor.appslocker.R

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

import app.tasks.DispatchRunnable

/**
 * Drives fingerprint authentication for the lock screens; the streaming and profile-asset roles
 * that shared these fields are kept out of the build (src/unbuilt).
 */
class JsonFingerprintWriter : FingerprintManager.AuthenticationCallback {

    /**
     * Set by createKey and read by initCipher, so initCipher needs createKey to have run first.
     */
    @JvmField
    var keyStore: Any? = null

    /**
     * Holds the signal of the scan in progress; it is null before the first scan and after
     * cancelAuthentication.
     */
    @JvmField
    var cancellationSignal: Any? = null

    /**
     * Cleared by each authenticate call and set only by cancelAuthentication.
     */
    @JvmField
    var selfCancelled: Boolean = false

    /**
     * Holds the task built in the constructor; showFingerprintError posts it 800 ms after each
     * error.
     */
    @JvmField
    var runnable: Any? = null

    /**
     * Stores the constructor argument as given.
     */
    @JvmField
    val backend: Any?

    @JvmField
    var fingerprintImageView: Any? = null

    /**
     * Cast to TextView in showFingerprintError, so it must be set before any error arrives.
     */
    @JvmField
    var fingerprintStatusView: Any? = null

    /**
     * Receives onAuthError and dismissLock; when it is null, results only change the views.
     */
    var callback: AuthCallback? = null

    /**
     * Alias under which createKey stores the key and initCipher looks it up.
     */
    private val KEY_NAME = "app_lock_auth"

    constructor(helper: Any?) {
        runnable = DispatchRunnable(this, 18)
        backend = helper
    }

    /**
     * Both conditions must hold: hardware is detected and at least one fingerprint is enrolled. A
     * missing FingerprintManager service gives false.
     */
    fun isFingerprintAvailable(context: Context): Boolean {
        val manager = context.getSystemService(FingerprintManager::class.java)
        return if (manager != null && manager.isHardwareDetected) {
            val enrolledManager = context.getSystemService(FingerprintManager::class.java)
            (enrolledManager != null && enrolledManager.hasEnrolledFingerprints())
        } else false
    }

    /**
     * Shows the error icon and the message in the warning color. Removing the task before posting
     * it keeps a single pending run after several quick errors.
     */
    fun showFingerprintError(error: CharSequence?) {
        (fingerprintImageView as ImageView).setImageResource(R.drawable.ic_fingerprint_error)
        (fingerprintStatusView as TextView).run {
            text = error
            setTextColor(resources.getColor(R.color.fingerprint_warning, null))
            val task = runnable as DispatchRunnable
            removeCallbacks(task)
            postDelayed(task, 800)
        }
    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated.
     */
    @Throws(
        CertificateException::class,
        IOException::class,
        NoSuchAlgorithmException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchProviderException::class
    )
    fun createKey() {
        // The store must be loaded before use, and load(null) does that for the Android Key Store.
        keyStore = KeyStore.getInstance("AndroidKeyStore")
        (keyStore as KeyStore).load(null)

        KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        ).also { keyGenerator ->
            keyGenerator.init(
                KeyGenParameterSpec.Builder(
                    KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(
                        KeyProperties.BLOCK_MODE_CBC
                    ).setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_PKCS7
                    ).build()
            )
        }.generateKey()
    }

    /**
     * Initializes a [Cipher] for encryption with the key created in [createKey].
     */
    @Throws(
        KeyStoreException::class,
        CertificateException::class,
        UnrecoverableKeyException::class,
        IOException::class,
        NoSuchAlgorithmException::class,
        InvalidKeyException::class
    )
    fun initCipher(): Cipher {
        // The transformation becomes "AES/CBC/PKCS7Padding", which matches the block mode and
        // padding the key was generated with.
        val cipher = try {
            Cipher.getInstance(
                KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7
            )
        } catch (e: NoSuchAlgorithmException) {
            // These two are wrapped as RuntimeException, so they pass through
            // startAuthentication's filter and reach the caller.
            throw RuntimeException("Failed to get Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get Cipher", e)
        }
        (keyStore as KeyStore).load(null)
        cipher.init(
            Cipher.ENCRYPT_MODE, (keyStore as KeyStore).getKey(KEY_NAME, null) as SecretKey?
        )
        return cipher
    }

    /**
     * Each listed checked exception is printed and swallowed, so no scan starts; any other
     * exception propagates.
     */
    fun startAuthentication(context: Context) {
        try {
            // The key is generated again on every call before the cipher is built from it.
            createKey()
            val cipher = initCipher()
            authenticate(FingerprintManager.CryptoObject(cipher), context)
        } catch (exception: Exception) {
            if (exception is CertificateException || exception is IOException ||
                exception is NoSuchAlgorithmException || exception is UnrecoverableKeyException ||
                exception is KeyStoreException || exception is InvalidKeyException ||
                exception is NoSuchProviderException || exception is InvalidAlgorithmParameterException
            ) {
                exception.printStackTrace()
            } else {
                throw exception
            }
        }
    }

    /**
     * Cancels a running authentication. selfCancelled is set before cancel(), so the error that
     * the cancel reports is not shown, and the handle is cleared so a second cancel does nothing.
     */
    fun cancelAuthentication() {
        val signal = cancellationSignal as CancellationSignal?
        if (signal != null) {
            selfCancelled = true
            signal.cancel()
            cancellationSignal = null
        }
    }

    fun authenticate(crypto: FingerprintManager.CryptoObject, context: Context) {
        if (!isFingerprintAvailable(context)) {
            return
        }
        // A new signal is made for each scan, and selfCancelled is cleared so that errors from
        // this scan are shown.
        val signal = CancellationSignal()
        cancellationSignal = signal
        selfCancelled = false
        try {
            val manager = context.getSystemService(FingerprintManager::class.java)
            if (manager != null) {
                // Initiate the authentication process
                manager.authenticate(
                    crypto,
                    signal,
                    0, // flags
                    this,
                    null /*handler*/
                )
            }
        } catch (e: Exception) {
            // Failures to start authentication are ignored.
        }
        (fingerprintImageView as ImageView).setImageResource(R.drawable.ic_fingerprint_black_24dp)
    }

    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
        // A cancel this app asked for itself is not shown as an error.
        if (!selfCancelled) {
            // Both the views and the callback learn of the error.
            showFingerprintError(errString)
            callback?.onAuthError()
        }
    }

    /**
     * Only the lock is dismissed; the result and its CryptoObject are not used.
     */
    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
        callback?.dismissLock()
    }
}
