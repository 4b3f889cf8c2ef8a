/*
 * Starts the epub, audiobook and editions loads, tracks each one with a completion flag, and
 * invokes the caller's completion. Each finish handler sets its flag and calls
 * checkCompletionState. That check fires completion once the epub, audiobook and content-feed
 * flags are all set. The editions feed update begins only after the init token reports COMPLETED.
 * With no editions context, the editions flag is set at once.
 */
package fi.selbenix.booklibrary.library

import fi.selbenix.audiobooks.AudiobookLibrary
import fi.selbenix.booklibrary.feed.LibraryContentFeedHolder
import fi.selbenix.books.Library
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.disposables.CompositeDisposable

class BookLibraryLoader(private val epubLibrary: Library,
                        private val audiobookLibrary: AudiobookLibrary,
                        private val editionsBooksContext: EditionsBooksContext?,
                        private val libraryContentFeedHolder: LibraryContentFeedHolder) {
    private var epubLoadingCompleted = false
    private var audiobookLoadingCompleted = false
    private var editionsLoadingCompleted = false
    private var libraryContentFeedUpdateCompleted = false
    private val disposeBag: CompositeDisposable = CompositeDisposable()

    /**
     * Set by startLoading before any listener is registered, so callbacks reaching
     * checkCompletionState find it initialized.
     */
    private lateinit var completion: (() -> Unit)

    fun startLoading(completion: () -> Unit) {
        this.completion = completion

        this.epubLibrary.startLoadingBooksFromDisk()
        this.epubLibrary.addListener(object: Library.Listener {
            override fun onLoadedBooksFromDisk() {
                this@BookLibraryLoader.onEpubLoadingFinished()
            }
        })
        this.audiobookLibrary.startLoadingAudiobooksFromDisk()
        this.audiobookLibrary.addListener { this.onAudiobookLoadingFinished() }

        // Without an editions context there is nothing to wait for on the editions side.
        this.editionsBooksContext?.initToken?.initCompleted?.let { this.disposeBag.add(it.subscribeBy { when (it) {
            EditionsInitToken.InitCompletion.WAITING, EditionsInitToken.InitCompletion.FAILED -> {
            }
            EditionsInitToken.InitCompletion.COMPLETED -> {
                // WAITING and FAILED do nothing; only COMPLETED starts the editions feed update,
                // whose callback ignores its success flag.
                editionsBooksContext?.editions?.updateFeed(this.onEditionsLoadingFinished)
            }
        } }) } ?: run { this.editionsLoadingCompleted = true }

        // A feed already held counts as updated without waiting for the listener registered below.
        if (this.libraryContentFeedHolder.hasLibraryContentFeed) {
            this.libraryContentFeedUpdateCompleted = true
        }
        this.libraryContentFeedHolder.addListener { this.onLibraryContentFeedUpdated() }
    }

    private fun onEpubLoadingFinished() {
        this.epubLoadingCompleted = true
        this.checkCompletionState()
    }

    private fun onAudiobookLoadingFinished() {
        this.audiobookLoadingCompleted = true
        this.checkCompletionState()
    }

    private val onEditionsLoadingFinished: (Boolean) -> Unit = { success ->
        this.editionsLoadingCompleted = true
        this.checkCompletionState()
    }

    private fun onLibraryContentFeedUpdated() {
        // A notification that arrives with no feed leaves the flag unset but still re-checks
        // completion.
        if (this.libraryContentFeedHolder.hasLibraryContentFeed) {
            this.libraryContentFeedUpdateCompleted = true
        }
        this.checkCompletionState()
    }

    private fun checkCompletionState() {
        if (this.epubLoadingCompleted && this.audiobookLoadingCompleted && this.libraryContentFeedUpdateCompleted) {
            this.completion.invoke()
        }
    }
}
