/*
 * Stores and reads typed values in a shared SharedPreferences instance, checks whether the app may
 * read usage statistics, and reads a lock-pattern key from its own preferences file. The
 * companion's sharedPreferences must be assigned before putPreference or getPreference is called,
 * since both use it directly. getLastEvent finds a field named mLastEvent on a UsageStats object
 * by reflection and returns its raw value, using checkArgument to turn a failed lookup into an
 * IllegalArgumentException.
 */
package app.util

import android.app.AppOpsManager
import android.app.usage.UsageStats
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

import com.talvelor.appslocker.R

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Objects

abstract class AppUtils {
    companion object {
        /**
         * Shared by putPreference and getPreference; reading it before assignment throws
         * UninitializedPropertyAccessException.
         */
        lateinit var sharedPreferences: SharedPreferences
        
        @JvmStatic
        fun putPreference(value: Any?, key: String) {
            // The runtime type of value picks the typed setter, and each call applies its own edit
            // asynchronously. Any other type, such as Float or null, is silently not stored.
            if (value is Int) {
                sharedPreferences.edit().putInt(key, value).apply()
            } else if (value is String) {
                sharedPreferences.edit().putString(key, value).apply()
            } else if (value is Boolean) {
                sharedPreferences.edit().putBoolean(key, value).apply()
            } else if (value is Long) {
                sharedPreferences.edit().putLong(key, value).apply()
            }
        }
        
        @JvmStatic
        fun getLastEvent(usageStats: UsageStats?): Any? {
            // A null argument throws NullPointerException with the message "target" before any
            // reflection happens.
            Objects.requireNonNull(usageStats, "target")
            val targetClass: Class<*> = usageStats!!.javaClass
            checkArgument("mLastEvent".isNotBlank(), "The field name must not be blank/empty")
            // Search the class hierarchy first, then the implemented interfaces.
            var field: Field? = null
            var current: Class<*>? = targetClass
            // Walks from the concrete class up through its superclasses, stopping at the first one
            // that declares the field. A non-public field is made accessible so the read at the
            // end can succeed.
            while (current != null) {
                try {
                    val declared: Field = current.getDeclaredField("mLastEvent")
                    field = declared
                    if (!Modifier.isPublic(declared.modifiers)) {
                        declared.isAccessible = true
                    }
                    break
                } catch (e: NoSuchFieldException) {
                    current = current.superclass
                }
            }
            // current is still non-null after the break, so interfaces are searched only when no
            // class in the hierarchy declares the field.
            if (current == null) {
                val interfaces = LinkedHashSet<Class<*>>()
                // Gathers the interfaces of every class in the hierarchy; the LinkedHashSet drops
                // duplicates while keeping their discovery order.
                generateSequence(targetClass) { it.superclass }.forEach { interfaces.addAll(it.interfaces) }
                for (candidate: Class<*> in ArrayList(interfaces)) {
                    try {
                        val interfaceField: Field = candidate.getField("mLastEvent")
                        // A second interface that also exposes the field makes the lookup
                        // ambiguous and throws.
                        checkArgument(
                            field == null,
                            "Reference to field %s is ambiguous relative to %s; a matching field exists on two or more implemented interfaces.",
                            "mLastEvent", targetClass
                        )
                        field = interfaceField
                    } catch (e: NoSuchFieldException) {
                    }
                }
            }
            checkArgument(field != null, "Cannot locate field %s on %s", "mLastEvent", targetClass)
            Objects.requireNonNull(field, "field")
            val found: Field = field!!
            // For a public field that is not yet accessible, access is widened only when the
            // declaring class's masked modifier bits are all clear. A SecurityException is ignored
            // so the read is still attempted.
            if (!found.isAccessible && Modifier.isPublic(found.modifiers)
                && (found.declaringClass.modifiers and 7) == 0
            ) {
                try {
                    found.isAccessible = true
                } catch (e: SecurityException) {
                }
            }
            return found.get(usageStats)
        }
        
        @JvmStatic
        fun hasUsageStatsPermission(context: Context): Boolean {
            try {
                val packageManager: PackageManager = context.packageManager
                val applicationInfo: ApplicationInfo? = packageManager.getApplicationInfo(context.packageName, 0)
                val appOpsManager: AppOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                // Only MODE_ALLOWED counts as granted, so MODE_DEFAULT, MODE_IGNORED and
                // MODE_ERRORED all give false.
                val mode: Int = appOpsManager.checkOpNoThrow(
                        AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo!!.uid, applicationInfo.packageName
                )
                return mode == AppOpsManager.MODE_ALLOWED
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return false
        }
        
        @JvmStatic
        fun getLockPatternKey(context: ContextWrapper): CharArray? {
            // The key is read from a separate named preferences file, not from the companion's
            // sharedPreferences. The result is null when nothing is stored under the
            // resource-named key.
            val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
                    "android-lockpattern_a6eedbe5-1cf9-4684-8134-ad4ec9f6a131", Context.MODE_MULTI_PROCESS
            )
            val key: String? = prefs.getString(
                    context.getString(R.string.alp_42447968_pkey_sys_encrypter_class), null
            )
            return key?.toCharArray()
        }
        
        @JvmStatic
        fun getPreference(default: Any?, key: String): Any? {
            // The type of default selects the typed getter and also serves as the fallback value.
            // For any other type, including null, default is returned without reading storage.
            return if (default is Int) {
                 sharedPreferences.getInt(key, default)
            } else if (default is String) {
                sharedPreferences.getString(key, default)
            } else if (default is Boolean) {
                sharedPreferences.getBoolean(key, default)
            } else if (default is Long) {
                sharedPreferences.getLong(key, default)
            } else default
        }
        
        /**
         * The foreground package as far as it can be known without a Context: nothing in the app
         * records it, so this is always null and the caller (BackgroundTask's lock loop) falls back
         * to the usage events and usage stats it reads through the lock service.
         */
        @JvmStatic
        fun foregroundPackage(): String? {
            return null
        }

        @JvmStatic
        fun checkArgument(expression: Boolean, message: String, vararg params: Any?) {
            // The message goes through String.format only when params are given, so a message
            // containing % with no params is thrown unchanged.
            if (!expression) throw IllegalArgumentException(if (params.isNotEmpty()) String.format(message, *params) else message)
        }
    }
}
