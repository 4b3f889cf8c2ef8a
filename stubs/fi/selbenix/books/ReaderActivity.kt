/*
 * Part of the stand-in for the e-book reader engine (see Library.kt): its reading screen. It shows
 * the book as numbered pages of its file, without rendering it, and tells the app what the reader
 * would: presented, page turns, dismissed. It opens at the position the project's
 * SyncedPositionController chooses, keeps the position per book, and finishes on the project's
 * close-book broadcast for its book.
 */
package fi.selbenix.books

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.disposables.CompositeDisposable

class ReaderActivity : Activity(), ReadingInteractor {
    companion object {
        const val EXTRA_GUID = "guid"

        /**
         * The stand-in lays out one page for each this many bytes of the book's file.
         */
        private const val PAGE_BYTES = 1024L
    }

    private lateinit var library: Library
    private lateinit var book: Book
    private lateinit var pageLabel: TextView
    private var receiver: BookEventReceiver? = null
    private val disposables = CompositeDisposable()
    private var syncedPositionController: SyncedPositionController? = null
    private var pageCount = 1

    /**
     * Page i is chapter i of the book.
     */
    var pageIndex = 0
        private set

    override var currentPositionMarker: PositionMarker? = null
        private set

    override fun getPageIndexForPositionMarker(positionMarker: PositionMarker): Int =
        positionMarker.chapterIndex.toInt().coerceIn(0, pageCount - 1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val library = LibraryProvider.library
        val book = intent.getStringExtra(EXTRA_GUID)?.let { Guid.newGuid(it) }?.let { library?.getBook(it) }
        if (library == null || book == null || !book.file.isFile) {
            finish()
            return
        }
        this.library = library
        this.book = book
        library.openBook = book
        pageCount = ((book.file.length() + PAGE_BYTES - 1) / PAGE_BYTES).toInt().coerceAtLeast(1)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            pageLabel = TextView(context).also { addView(it) }
            addView(Button(context).apply { text = "Previous page"; setOnClickListener { turnTo(pageIndex - 1) } })
            addView(Button(context).apply { text = "Next page"; setOnClickListener { turnTo(pageIndex + 1) } })
        })
        receiver = BookEventReceiver(this, book.guid).also {
            it.listener = object : BookEventReceiver.Listener {
                override fun onCloseBook() = finish()
            }
        }
        library.readingPositionForBook(book.guid) { stored ->
            currentPositionMarker = stored
            showPage(stored?.let { getPageIndexForPositionMarker(it) } ?: 0)
            library.notifyReadingUiEventListeners { it.onPresented(book, "default", ReaderUiEventListener.Orientation.PORTRAIT) }
            library.syncedReadingPositionProvider?.let { startSyncedPositions(SyncedPositionController(it)) }
        }
    }

    override fun onResume() {
        super.onResume()
        syncedPositionController?.onResume()
    }

    override fun onDestroy() {
        disposables.dispose()
        receiver?.let {
            it.onDestroy()
            if (library.openBook == book) library.openBook = null
            library.notifyReadingUiEventListeners { listener -> listener.onDismissed(book) }
        }
        super.onDestroy()
    }

    /**
     * Chooses the position when the synced positions arrive, and again whenever they change or the
     * screen comes back to the foreground.
     */
    private fun startSyncedPositions(controller: SyncedPositionController) {
        syncedPositionController = controller
        disposables.add(controller.afterForegroundPositionUpdate().subscribeBy {
            disposables.add(controller.position(this, book.guid, this).subscribeBy { result ->
                turnTo(getPageIndexForPositionMarker(result.positionMarker))
            })
        })
    }

    private fun turnTo(index: Int) {
        if (index !in 0 until pageCount) return
        showPage(index)
        val marker = PositionMarker(index.toLong(), 0, -1, -1, index.toDouble() / pageCount)
        currentPositionMarker = marker
        library.storeReadingPosition(book.guid, marker)
        library.notifyReadingUiEventListeners { it.onNavigatedToPage(this, book, index + 1, pageCount) }
    }

    private fun showPage(index: Int) {
        pageIndex = index
        pageLabel.text = "${book.guid}\npage ${index + 1} of $pageCount"
    }
}
