/*
 * Adapts a plain (Any?) -> Unit function into a LiveData Observer. Equality and hash code go by
 * the wrapped function, so two wrappers of the same function compare equal.
 */
package app.appslist

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?>,
    FunctionAdapter {

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean {
        if ((other is Observer<*>) && (other is FunctionAdapter)) {
            // Any observer that is also a FunctionAdapter is compared by its delegate alone.
            return functionDelegate == other.functionDelegate
        }
        return false
    }

    override fun getFunctionDelegate(): Function<*> = function


    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
