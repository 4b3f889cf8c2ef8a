/*
 * Loads a book's metadata through a BookMetadataProvider, which answers through two handlers: one
 * for a cached copy and one for a remote copy. Each non-null answer is stored on the fragment as
 * bookMetadata. After either handler runs, the views are fully refreshed if the fragment has a
 * book. The shared didPostCallback flag lets the remote handler skip firstLoadCallback when the
 * cached handler has already run it.
 */
package fi.selbenix.booklibraryui.fragments

import android.view.View
import android.widget.LinearLayout
import fi.selbenix.booklibrary.feed.MediaKind
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import kotlin.jvm.internal.Ref

/**
 * didPostCallback is a mutable box shared with the caller, so a flag set here is also visible
 * outside this action.
 */
internal class LoadMetadataAction(
    private val fragment: BookDetailsFragment,
    private val guid: Guid,
    private val mediaKind: MediaKind,
    private val didPostCallback: Ref.BooleanRef,
    private val firstLoadCallback: (bookMetadata: BookMetadata) -> Unit
) : Function1<BookMetadataProvider, Unit> {
    // Cached metadata triggers the first-load callback; remote metadata only does so if no cached copy did.
    override fun invoke(metadataProvider: BookMetadataProvider) {
        metadataProvider.metadata(
            guid,
            mediaKind,
            {
                when (it) {
                    null -> Log.debug(object : Log.LogMessage {
                        override fun message(): String = "No cached metadata."
                    })
                    else -> {
                        Log.debug(object : Log.LogMessage {
                            override fun message(): String = "Got cached metadata: ${it.guid}"
                        })
                        fragment.bookMetadata = it
                        // Recorded so the remote handler does not run firstLoadCallback a second
                        // time for this load.
                        didPostCallback.element = true
                        firstLoadCallback(it)
                    }
                }
                // Runs for both null and non-null cached results, so the views refresh even when
                // nothing was cached.
                fragment.book?.let { fragment.updateAllViews(it) }
            },
            {
                when (it) {
                    null -> {
                        Log.debug(object : Log.LogMessage {
                            override fun message(): String = "Could not get remote metadata."
                        })
                        // The offline notice appears only when no metadata is held at all. If a
                        // cached copy was stored, the notice stays hidden and the cached data is
                        // shown.
                        if (fragment.bookMetadata == null) {
                            fragment.getView()?.let {
                                it.findViewById<LinearLayout?>(R.id.booklibraryuiBookDetailOfflineContainer)
                                    ?.visibility = View.VISIBLE
                            }
                        }
                    }
                    else -> {
                        Log.debug(object : Log.LogMessage {
                            override fun message(): String = "Got remote metadata: ${it.guid}"
                        })
                        fragment.bookMetadata = it
                        // Example: a cached hit sets the flag to true, so a remote hit only
                        // replaces bookMetadata. With a cached miss the flag stays false, and the
                        // remote copy fires the callback.
                        if (!didPostCallback.element) {
                            firstLoadCallback(it)
                        }
                        // A successful remote load hides the offline notice, undoing any earlier
                        // showing of it.
                        fragment.getView()?.let {
                            it.findViewById<LinearLayout?>(R.id.booklibraryuiBookDetailOfflineContainer)
                                ?.visibility = View.GONE
                        }
                    }
                }
                fragment.book?.let { fragment.updateAllViews(it) }
            }
        )
    }
}
