/*
 * Every public method funnels into one private log function, which drops messages above level and
 * writes the rest to android.util.Log under a single tag. The lambda and LogMessage overloads
 * defer building the text, so a costly message costs nothing while its level is off. Priority 3 is
 * not used. Any priority other than 1, 2 and 4 is written as verbose.
 */
package fi.selbenix.common

/**
 * App log over android.util.Log. level is the verbosity: errors show from 1, warnings from 2,
 * debug messages from 4 and verbose ones from 5; 0 silences everything.
 */
object Log {
    private const val TAG = "Selbenix"
    private const val ERROR = 1
    private const val WARN = 2
    private const val DEBUG = 4
    private const val VERBOSE = 5

    fun interface LogMessage {
        fun message(): String
    }

    /**
     * WARN by default, so errors and warnings show while debug and verbose messages do not; with
     * level 4, verbose messages (priority 5) are still dropped.
     */
    var level: Int = WARN

    fun verbose(message: String) = log(VERBOSE, message, null)
    fun verbose(throwable: Throwable?) = log(VERBOSE, null, throwable)
    fun verbose(message: LogMessage) = log(VERBOSE, message)
    /**
     * A Kotlin lambda is wrapped into a LogMessage, so it too runs only when its message is shown.
     */
    fun verbose(message: () -> String) = log(VERBOSE, LogMessage(message))

    fun debug(message: String) = log(DEBUG, message, null)
    fun debug(throwable: Throwable?) = log(DEBUG, null, throwable)
    fun debug(message: LogMessage) = log(DEBUG, message)
    fun debug(message: () -> String) = log(DEBUG, LogMessage(message))

    fun warn(message: String) = log(WARN, message, null)
    fun warn(throwable: Throwable?) = log(WARN, null, throwable)
    fun warn(message: String, throwable: Throwable?) = log(WARN, message, throwable)
    fun warn(message: LogMessage) = log(WARN, message)
    fun warn(message: () -> String) = log(WARN, LogMessage(message))

    fun error(message: String) = log(ERROR, message, null)
    fun error(throwable: Throwable?) = log(ERROR, null, throwable)
    fun error(message: String, throwable: Throwable?) = log(ERROR, message, throwable)
    fun error(message: LogMessage) = log(ERROR, message)
    fun error(message: () -> String) = log(ERROR, LogMessage(message))

    // The message is built only when its level is shown.
    private fun log(priority: Int, message: LogMessage) {
        if (level >= priority) {
            log(priority, message.message(), null)
        }
    }

    private fun log(priority: Int, message: String?, throwable: Throwable?) {
        if (level < priority) {
            return
        }
        // The message comes first, then the stack trace on its own line; with both null the text
        // is empty.
        val text = listOfNotNull(message, throwable?.let { android.util.Log.getStackTraceString(it) })
            .joinToString("\n")
        when (priority) {
            ERROR -> android.util.Log.e(TAG, text)
            WARN -> android.util.Log.w(TAG, text)
            DEBUG -> android.util.Log.d(TAG, text)
            else -> android.util.Log.v(TAG, text)
        }
    }
}

internal const val AssertFailLogMessage = "Assertion failure!"
