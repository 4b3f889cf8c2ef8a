/*
 * Sends a local broadcast that carries the finished entry as a Parcelable extra.
 * TocEntryPlaybackReceiver listens for the same action and reads the same extra key.
 */
package fi.selbenix.audiobooks

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Tells TocEntryPlaybackReceivers that the player has stopped playing an entry.
 */
class TocEntryPlaybackBroadcaster(context: Context) {
    /**
     * The receiver reads these constants too, so changing one here changes what it listens for.
     */
    companion object {
        const val ACTION_PLAYBACK_DID_END = "fi.selbenix.audiobooks.TocEntryPlaybackReceiver.playbackDidEnd"
        const val EXTRA_TOC_ENTRY = "fi.selbenix.audiobooks.TocEntryPlaybackReceiver.tocEntry"
    }

    private val localBroadcastManager = LocalBroadcastManager.getInstance(context)

    /**
     * A null entry, before anything has been played, sends nothing.
     */
    fun sendPlaybackDidEnd(tocEntry: TocEntry?) {
        tocEntry ?: return
        val intent = Intent(ACTION_PLAYBACK_DID_END)
        intent.putExtra(EXTRA_TOC_ENTRY, tocEntry)
        // The broadcast is local to this app's process through LocalBroadcastManager.
        localBroadcastManager.sendBroadcast(intent)
    }
}
