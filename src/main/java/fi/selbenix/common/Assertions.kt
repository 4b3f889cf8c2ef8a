/*
 * The thread checks compare this thread's Looper with the main Looper, and every result goes to
 * RAssert.
 */
package fi.selbenix.common

import android.os.Looper

object Assertions {
    fun assertMainThread() = RAssert.assert(Looper.myLooper() == Looper.getMainLooper())

    fun assertNotMainThread() = RAssert.assert(Looper.myLooper() != Looper.getMainLooper())

    fun assertTrue(condition: Boolean) = RAssert.assert(condition)
}
