/*
 * Sends a local broadcast asking open books to close, either all of them or one addressed by its
 * guid. BookEventReceiver listens for the same action and extra constants.
 */
package fi.selbenix.books

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.Guid

/**
 * Posts book events as local broadcasts.
 */
class BookEventBroadcaster(context: Context) {
    companion object {
        const val ACTION_CLOSE_BOOK = "fi.selbenix.books.close_book"
        const val EXTRA_GUID = "fi.selbenix.books.guid"
    }

    private val localBroadcastManager = LocalBroadcastManager.getInstance(context)

    @JvmOverloads
    fun sendCloseBook(guid: Guid? = null) {
        val intent = Intent(ACTION_CLOSE_BOOK)
        // Without a guid extra, every registered receiver closes its book.
        if (guid != null) {
            intent.putExtra(EXTRA_GUID, guid.toString())
        }
        localBroadcastManager.sendBroadcast(intent)
    }
}
