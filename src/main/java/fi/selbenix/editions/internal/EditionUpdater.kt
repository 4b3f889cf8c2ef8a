/*
 * Connects library syncing to the issue catalog and back to a caller's callback. updateEditions
 * stores the callback and asks librarySync for an issues sync. When a sync-end local broadcast of
 * the issues sync type arrives, the receiver refreshes the catalog, whose listener call
 * onCatalogUpdated passes every issue id to the stored callback.
 */
package fi.selbenix.editions.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.service.LibrarySync
import fi.selbenix.editions.internal.service.SyncBroadcaster

import java.util.UUID

class EditionUpdater(
        private val context: Context,
        private val librarySync: LibrarySync,
        private val issueCatalog: IssueCatalog
) : IssueCatalog.Listener {
    /**
     * Only the latest callback is kept, and it is not cleared after use, so later catalog updates
     * from any source also reach it.
     */
    private var notifyCallback: ((Array<UUID>) -> Unit)? = null
    private val broadcastReceiver: BroadcastReceiver
    
    init {
        issueCatalog.addListener(this)
        
        val librarySyncEndBroadcastAction = SyncBroadcaster.ACTION_SYNC_END
        val filter = IntentFilter(librarySyncEndBroadcastAction)
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The filter already limits the action, and this check repeats it.
                val isLibrarySyncEndBroadcastAction = librarySyncEndBroadcastAction == intent.action 
                // Only the issues sync type triggers a refresh. A missing extra defaults to 0 and is
                // ignored.
                val isFullSyncBroadcastExtra = intent.getIntExtra(SyncBroadcaster.EXTRA_SYNC_TYPE, 0) == SyncBroadcaster.SYNC_TYPE_ISSUES
                if (isLibrarySyncEndBroadcastAction && isFullSyncBroadcastExtra) {
                    
                    issueCatalog.updateIssues()
                }
            }
        }
        // Registered through LocalBroadcastManager, so only broadcasts sent within this app
        // process reach the receiver.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(broadcastReceiver, filter)
    }

    fun updateEditions(callback: (Array<UUID>) -> Unit) {
        notifyCallback = callback
        librarySync.syncIssues()
    }
    
    override fun onCatalogUpdated() {
        // Does nothing until updateEditions has stored a callback.
        notifyCallback?.invoke(issueCatalog.allIssueUuids())
    }

    /**
     * Issue information updates are ignored; only full catalog updates notify the callback.
     */
    override fun onIssuesInformationUpdated() {
    }
}
