/*
 * Maps the loading and disk state of an epub, an audiobook or an edition onto the shared library
 * entry State and PresentationState enums. Each State mapper returns NOT_CREATED when its source
 * is absent. It then returns DOWNLOADING while a load or download-info request is active, and only
 * otherwise reads the stored or downloaded status. Presentation mappers report PRESENTABLE only on
 * a positive match and fall back to NOT_PRESENTABLE otherwise.
 */
package fi.selbenix.booklibrary.library

import fi.selbenix.audiobooks.Audiobook
import fi.selbenix.booklibrary.Edition
import fi.selbenix.booklibrary.download.BookDownload
import fi.selbenix.booklibrary.library.BookLibraryEntry.PresentationState
import fi.selbenix.booklibrary.library.BookLibraryEntry.State
import fi.selbenix.editions.Editions

object BookLibraryEntryState {
    fun epubState(epub: fi.selbenix.books.Book?, gettingEpubDownloadInfo: Boolean): State {
        epub ?: return State.NOT_CREATED
        // An active loading state or a pending download-info request takes precedence over the
        // disk state, so a partially downloaded epub that is loading again shows as DOWNLOADING.
        if (epub.loadingState != null || gettingEpubDownloadInfo) {
            return State.DOWNLOADING
        }
        return when (epub.diskState) {
            fi.selbenix.books.Book.DiskState.UNDOWNLOADED -> State.UNDOWNLOADED
            fi.selbenix.books.Book.DiskState.PARTIALLY_DOWNLOADED -> State.PARTIALLY_DOWNLOADED
            fi.selbenix.books.Book.DiskState.DOWNLOADED -> State.DOWNLOADED
        }
    }

    fun audiobookState(audiobook: Audiobook?, gettingAudiobookDownloadInfo: Boolean): State {
        audiobook ?: return State.NOT_CREATED
        if (audiobook.loadingState != null || gettingAudiobookDownloadInfo) {
            return State.DOWNLOADING
        }
        return when (audiobook.diskState) {
            Audiobook.DiskState.UNDOWNLOADED -> State.UNDOWNLOADED
            Audiobook.DiskState.PARTIALLY_DOWNLOADED -> State.PARTIALLY_DOWNLOADED
            Audiobook.DiskState.DOWNLOADED -> State.DOWNLOADED
        }
    }

    /**
     * A null epub makes the safe call yield null, which never equals PRESENTABLE, so it maps to
     * NOT_PRESENTABLE.
     */
    fun epubPresentationState(epub: fi.selbenix.books.Book?): PresentationState {
        return if (epub?.presentationState == fi.selbenix.books.Book.PresentationState.PRESENTABLE) {
            PresentationState.PRESENTABLE
        } else {
            PresentationState.NOT_PRESENTABLE
        }
    }

    fun audiobookPresentationState(audiobook: Audiobook?): PresentationState {
        return if (audiobook?.presentationState == Audiobook.PresentationState.PRESENTABLE) {
            PresentationState.PRESENTABLE
        } else {
            PresentationState.NOT_PRESENTABLE
        }
    }

    fun editionState(edition: Edition?,
                     editions: Editions?,
                     gettingEditionDownloadInfo: Boolean,
                     bookDownload: BookDownload?): State {
        editions ?: return State.NOT_CREATED
        edition ?: return State.NOT_CREATED
        // Editions have no partial state: an active BookDownload or info request means
        // DOWNLOADING, otherwise membership of the edition's uuid in the downloaded set decides
        // between DOWNLOADED and UNDOWNLOADED.
        if (bookDownload != null || gettingEditionDownloadInfo) {
            return State.DOWNLOADING
        }
        return when {
            editions.downloadedEditionsProvider.downloadedEditions().contains(edition.uuid) -> {
                State.DOWNLOADED
            }
            else -> {
                State.UNDOWNLOADED
            }
        }
    }

    fun editionPresentationState(edition: Edition?, editions: Editions?): PresentationState {
        // A null editions or provider ends in NOT_PRESENTABLE through the elvis fallback, while a
        // null edition passes a null uuid to the set lookup.
        return editions?.downloadedEditionsProvider?.downloadedEditions()?.contains(edition?.uuid)?.let {
            if (it) { PresentationState.PRESENTABLE } else { PresentationState.NOT_PRESENTABLE }
        } ?: PresentationState.NOT_PRESENTABLE
    }
}
