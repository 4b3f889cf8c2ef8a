/*
 * Registers for close-book local broadcasts when constructed and passes matching ones on to the
 * listener. A broadcast matches if it carries no guid or a guid equal to this receiver's.
 * onDestroy clears the listener and unregisters, which ends delivery from the shared local
 * broadcast manager.
 */
package fi.selbenix.books

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.Guid

class BookEventReceiver(context: Context, private val guid: Guid) {
    interface Listener {
        fun onCloseBook()
    }

    private val localBroadcastManager = LocalBroadcastManager.getInstance(context)
    var listener: Listener? = null

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null) {
                when (intent.action) {
                    BookEventBroadcaster.ACTION_CLOSE_BOOK -> {
                        // Either no guid given, or it must match to receiver's guid
                        if (intent.hasExtra(BookEventBroadcaster.EXTRA_GUID)) {
                            // BookEventBroadcaster sends the extra as guid.toString(), and it is
                            // parsed back here before comparing.
                            val receivedGuid = Guid.newGuid(intent.getStringExtra(BookEventBroadcaster.EXTRA_GUID)!!)
                            if (receivedGuid == guid) {
                                postOnCloseBook()
                            }
                        } else {
                            postOnCloseBook()
                        }
                    }
                }
            }
        }
    }

    init {
        val intentFilter = IntentFilter()
        intentFilter.addAction(BookEventBroadcaster.ACTION_CLOSE_BOOK)
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter)
    }

    fun onDestroy() {
        listener = null
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
    }

    private fun postOnCloseBook() {
        // Nothing happens while no listener is set, so broadcasts that arrive before assignment or
        // after onDestroy are dropped.
        listener?.onCloseBook()
    }
}
