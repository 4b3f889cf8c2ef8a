/*
 * Listens for local broadcasts that an entry's playback has ended, and hands their TocEntry to a
 * callback.
 */
package fi.selbenix.audiobooks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Registers itself on construction and stays registered until onDestroy is called.
 */
class TocEntryPlaybackReceiver(context: Context, private val playbackDidEnd: (TocEntry) -> Unit) {
    private val localBroadcastManager = LocalBroadcastManager.getInstance(context)

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent ?: return
            // The class loader is set first so that the Parcelable TocEntry can be unparcelled
            // from the extras.
            intent.setExtrasClassLoader(TocEntry::class.java.classLoader)
            // A broadcast without the entry extra is ignored.
            intent.getParcelableExtra<TocEntry>(TocEntryPlaybackBroadcaster.EXTRA_TOC_ENTRY)?.let(playbackDidEnd)
        }
    }

    init {
        localBroadcastManager.registerReceiver(broadcastReceiver, IntentFilter(TocEntryPlaybackBroadcaster.ACTION_PLAYBACK_DID_END))
    }

    /**
     * After this is called, playbackDidEnd is no longer called.
     */
    fun onDestroy() {
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
    }
}
