/*
 * downloadEdition returns a cancel handle, which may be null, and reports through a progress
 * listener; opening an edition works through callbacks.
 */
package fi.selbenix.editions

import android.content.Context
import android.content.Intent
import fi.selbenix.common.interfaces.Cancelable
import java.util.UUID

/**
 * Downloads editions and opens downloaded ones in the e-paper reader.
 */
interface EditionPresenter {
    fun downloadEdition(editionId: UUID, downloadProgressListener: DownloadProgressListener): Cancelable?

    /**
     * Starts the reader; the completion gets null when it was started.
     */
    fun openEdition(editionId: UUID, context: Context, onFinishedOpening: (OpenError?) -> Unit)

    /**
     * Gives the reader intent to a callback instead of starting the reader, with a nullable error
     * alongside.
     */
    fun getOpenEditionIntent(editionId: UUID, onIntentReady: (Intent?, OpenError?) -> Unit)
}
