package app.password

import java.security.MessageDigest
import java.security.SecureRandom

object PasswordUtils {

    /** True when the confirmation is the same PIN as the one entered first. */
    @JvmStatic
    fun matches(password: String?, confirmation: String?): Boolean {
        return password == confirmation
    }

    /** The PIN as it is stored: a random salt and the SHA-256 of salt and PIN, "salt:digest" in hex. */
    @JvmStatic
    @JvmOverloads
    fun hash(pin: String, salt: String = hex(ByteArray(16).also { SecureRandom().nextBytes(it) })): String =
        salt + ":" + hex(MessageDigest.getInstance("SHA-256").digest((salt + pin).toByteArray(Charsets.UTF_8)))

    /** True when the PIN is the one that [hash] stored; never for "-1", "0" or any unhashed value. */
    @JvmStatic
    fun verify(pin: String, stored: String): Boolean = hash(pin, stored.substringBefore(':')) == stored

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
