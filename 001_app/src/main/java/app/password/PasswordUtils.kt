package app.password

object PasswordUtils {

    /** True when the confirmation is the same PIN as the one entered first. */
    @JvmStatic
    fun matches(password: String?, confirmation: String?): Boolean {
        return password == confirmation
    }
}
