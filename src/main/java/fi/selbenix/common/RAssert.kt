/*
 * Reports failed assertions. When hardAssertionsEnabled is set, a failure throws AssertionError
 * with fixed text and the message lambda is never run. Otherwise the code logs a marker, prints a
 * stack trace and logs the message. The message lambda runs only on failure.
 */
package fi.selbenix.common

object RAssert {
    
    /**
     * This is a global switch that is read at each failure, so changing it affects every later
     * check.
     */
    var hardAssertionsEnabled = false
    
    fun fail(message: () -> Any) {
        if (hardAssertionsEnabled) throw AssertionError("Assertion failure!")
        else {
            Log.error { AssertFailLogMessage }
            DebugUtils.printStackTrace(2)
            Log.error { message().toString() }
        }
    }
    
    fun assert(condition: Boolean, message: () -> Any) {
        if (!condition) {
            if (hardAssertionsEnabled) throw AssertionError("Assertion failure!")
            else {
                Log.error { AssertFailLogMessage }
                DebugUtils.printStackTrace(2)
                Log.error { message().toString() }
            }
        }
    }
    
    fun assert(condition: Boolean) {
        if (!condition) {
            if (hardAssertionsEnabled) throw AssertionError("Assertion failure!")
            else {
                Log.error { AssertFailLogMessage }
                DebugUtils.printStackTrace(2)
            }
        }
    }
}
