/*
 * Shows the details screen for one library entry: cover, title and author, description or review,
 * songs, detail rows, related items, ratings and buttons to read, listen, open an edition or
 * download. The entry is identified by the guid and media kind stored in the arguments bundle by
 * createBookDetailsFragment. Each library update swaps in the current entry, moves the three
 * loading listeners onto it and redraws everything through updateAllViews. Loading callbacks,
 * position updates and button taps redraw only the download and button state through
 * updateDynamicViews. Listeners on positions and loading are removed in onDestroy, and viewClosed
 * then stops most loading callbacks from touching the UI.
 */
package fi.selbenix.booklibraryui.fragments

import android.animation.ObjectAnimator
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.math.MathUtils
import fi.selbenix.audiobooks.DurationFormatter
import fi.selbenix.audiobooks.postDelayed
import fi.selbenix.booklibrary.Edition
import fi.selbenix.booklibrary.entitlements.FailureReason
import fi.selbenix.booklibrary.feed.LibraryContentFeedHolder
import fi.selbenix.booklibrary.feed.MediaKind
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.ArticleOpener
import fi.selbenix.booklibraryui.BookCoverOverlayHandler
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.BookProgressOverlay
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.RelatedItemsHelper
import fi.selbenix.booklibraryui.analytics.AnalyticsLogger
import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.booklibraryui.controllers.BookActionsMenuController
import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.controllers.PositionUpdate
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.BookMetadataProviderHolder
import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.booklibraryui.ratings.RateViewPresenter
import fi.selbenix.booklibraryui.ratings.Rating
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.booklibraryui.ratings.RatingsSummary
import fi.selbenix.booklibraryui.readinglist.ReadingListViewController
import fi.selbenix.common.Guid
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.tryCatch
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.net.URL
import kotlin.jvm.internal.Ref

/**
 * Argument key for the book guid string; written only by createBookDetailsFragment and parsed
 * again on every read of guid.
 */
private const val KEY_BOOK_GUID = "almatalentkirjatbookguid"
/**
 * Argument key for the ordinal of the entry's MediaKind; mediaKind indexes MediaKind.values() with
 * it, so reordering that enum changes which kind stored arguments map back to.
 */
private const val KEY_MEDIA_KIND = "mediakind"

/**
 * Without a guid argument, onResume pops this fragment off the back stack right away, so instances
 * should come from createBookDetailsFragment.
 */
class BookDetailsFragment : ActionBarUpdatingFragment() {
    override val actionBarId: Int? = null
    /**
     * The current library entry; null until a library containing this guid arrives, and the
     * loading listeners are registered on whichever object is held here.
     */
    internal var book: BookLibraryEntry? = null
    /**
     * Read by updateAllViews; while null the description is empty, the review container and
     * description review button are hidden, and songs and detail rows are not filled.
     */
    internal var bookMetadata: BookMetadata? = null
    /**
     * Built in onCreate only once both the ratings provider and the event logger have resolved and
     * a provider and guid exist; until then tapping the rate button does nothing.
     */
    private var rateViewPresenter: RateViewPresenter? = null
    private var readingListController: ReadingListViewController? = null
    /**
     * Created in onCreateView only when the progress overlay resource flag is on, otherwise stays
     * null.
     */
    internal var progressOverlay: BookProgressOverlay? = null
    /**
     * Last known expected size of a format, kept after its loading state disappears so the
     * combined percentage in updateDownloadProgress still counts it; all three totals are cleared
     * once no format has a loading state.
     */
    private var totalAudiobookByteLength: Long? = null
    /**
     * Holds the whole edition loading state, but only its expectedTotalBytes is read once the live
     * state is gone.
     */
    private var totalEditionProgress: Edition.LoadingState? = null
    private var totalEpubByteLength: Long? = null
    /**
     * Set first in onDestroy; the loading callbacks that check it return before touching views or
     * showing toasts.
     */
    private var viewClosed = false
    /**
     * Exists only while the actions menu is open: created by openBookActionsMenu and cleared by
     * onDidCloseDialog, and updateDynamicViews refreshes it only while present.
     */
    private var bookActionsMenuController: BookActionsMenuController? = null
    /**
     * Fixed pixel width that coverDimensions scales every cover to; null when there was no context
     * in onCreate, in which case no cover, song cover or blurred background is sized or loaded.
     */
    private var coverImageWidth: Int? = null
    private var loadedBackgroundCoverUrl: URL? = null
    private var bookActionsButton: View? = null

    /**
     * One listener per format; the BookType each is built with tells startOpeningBookIfPending
     * which format's pending open to continue.
     */
    private val epubListener = libraryEntryListener(BookType.EPUB)
    private val audiobookListener = libraryEntryListener(BookType.AUDIOBOOK)
    private val editionListener = libraryEntryListener(BookType.EDITION)
    private val metadataProviderHolder = BookMetadataProviderHolder
    /**
     * These wrappers are read through get callbacks; the Optional ones may hold no value, and each
     * use in this class goes through ?. so an absent service just skips the step.
     */
    private val bookPositions: ProviderSingleWrapper<BookPositions> = Provider.bookPositions
    private val bookEventLogger: ProviderSingleWrapper<Optional<BookEventLogger>> = Provider.bookEventLogger
    private val ratingsProvider: ProviderSingleWrapper<Optional<RatingsProvider>> = Provider.ratingsProvider
    private val positionSyncService: ProviderSingleWrapper<Optional<PositionSyncService>> = Provider.positionSyncService
    internal val readBooksListStore = Provider.readBooksListStore
    /**
     * Fills the related items section and emits bookSelected when one is tapped; its view model is
     * dropped in onDestroyView.
     */
    private val relatedItemsHelper = RelatedItemsHelper()
    /**
     * Holds the bookSelected subscription; cleared in onDestroyView so a recreated view can add a
     * new one, and disposed in onDestroy.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * These resource flags, like hasTransparentActionBar, read as false whenever the fragment has
     * no context.
     */
    private val isTitleAuthorAboveCover: Boolean
        get() = context?.resources?.getBoolean(R.bool.booklibraryui_detail_title_author_above_cover) ?: false

    private val showReviewCount: Boolean
        get() = context?.resources?.getBoolean(R.bool.booklibraryui_show_review_count_container) ?: false

    private val showSecondaryGradient: Boolean
        get() = context?.resources?.getBoolean(R.bool.booklibraryui_show_secondary_gradient) ?: false

    private val progressOverlayEnabled: Boolean
        get() = context?.resources?.getBoolean(R.bool.booklibraryui_progress_overlay_enabled) ?: false

    /**
     * These getters go to Provider on every access instead of caching the instance.
     */
    private val articleOpener: ArticleOpener
        get() = Provider.articleOpener

    private val bookLoadingController: BookLoadingController
        get() = Provider.bookLoadingController

    private val analytics: AnalyticsLogger
        get() = Provider.analyticsLogger

    /**
     * Null under a transparent bar and also before the entry is known, since the title comes from
     * book.
     */
    override val actionBarTitle: String? get() {
        val title = book?.remoteBook?.title
        return if (hasTransparentActionBar) null else title
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The zero-delay post defers the analytics call until after onCreate has returned; with no
        // guid nothing is logged.
        Handler().postDelayed(0) {
            guid?.let { analytics.didOpenBookDetailsView(activity, it) }
        }

        // Logged once, for the first metadata delivery only, through firstLoadCallback.
        loadMetadata { metadata ->
            bookEventLogger.get { it.value?.logEvent("Did open book details", metadata) }
        }

        // Singles.all hands back both results in the order of the given list, hence the
        // destructuring and the casts; the event logger may be absent and is passed as null.
        Singles.all(listOf(ratingsProvider.singleSource, bookEventLogger.singleSource)) {
            val (maybeProvider, maybeBookEventLogger) = it

            val provider = (maybeProvider as Optional<*>).value as RatingsProvider?
            val bookEventLogger = maybeBookEventLogger as Optional<*>

            val guid = guid
            if (provider != null && guid != null) {
                rateViewPresenter = RateViewPresenter(provider, guid, bookEventLogger.value as BookEventLogger?, Provider.tokenProvider)
            }
        }

        val resources = context?.resources
        // Read once here; coverDimensions depends on it for all later cover sizing.
        coverImageWidth = resources?.getDimensionPixelSize(R.dimen.booklibraryui_book_detail_cover_width)

        bookLoadingController.clearPromptState()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.booklibraryui_fragment_book_details, container, false)

        // The cast assumes the scroll view's parent is a FrameLayout. Under a transparent bar the
        // content starts at the top and scrolls behind it; otherwise it is pushed down by the
        // action bar height.
        val scrollViewLayoutParams = view.findViewById<ScrollView>(R.id.booklibraryui_detail_scroll_view).layoutParams as FrameLayout.LayoutParams
        if (hasTransparentActionBar) {
            scrollViewLayoutParams.topMargin = 0
            view.findViewById<LinearLayout>(R.id.booklibraryui_custom_action_bar_container).setBackgroundColor(Color.TRANSPARENT)
        } else {
            scrollViewLayoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.booklibraryui_action_bar_height)
        }

        // The title and author block is inflated into just one of the two containers;
        // updateAllViews shows that container, hides the other and looks up the title and author
        // views inside it.
        if (isTitleAuthorAboveCover) {
            inflater.inflate(R.layout.booklibraryui_detail_title_author, view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorTopContainer))
        } else {
            inflater.inflate(R.layout.booklibraryui_detail_title_author, view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorBottomContainer))
        }

        if (showReviewCount) {
            // Only the starting state; updateReviewCount later hides the container again when
            // there is no ratings summary.
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailReviewCountContainer).visibility = View.VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailReviewCountContainer).visibility = View.GONE
        }


        if (showSecondaryGradient) {
            view.findViewById<FrameLayout>(R.id.booklibraryuiSecondaryGradient).visibility = View.VISIBLE
        } else {
            view.findViewById<FrameLayout>(R.id.booklibraryuiSecondaryGradient).visibility = View.GONE
        }

        if (progressOverlayEnabled) {
            val context = view.context
            progressOverlay = BookProgressOverlay(context)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // When a content feed is already present, the current library is applied at once instead
        // of waiting for the next library update, and before the action bar is drawn, so the bar
        // gets the book's title.
        if (LibraryContentFeedHolder.hasLibraryContentFeed) {
            BookLibraryHolder.bookLibrary?.let { onBookLibraryUpdated(it) }
        }
        super.onViewCreated(view, savedInstanceState)

        // The safe cast leaves the button unset when the layout has no ImageButton with this id; a
        // tap opens the menu only once an activity and an entry exist.
        val right = view.findViewById<View>(R.id.booklibraryui_action_bar_right_button) as? ImageButton
        right?.setImageResource(R.drawable.booklibraryui_action_bar_more)
        right?.setOnClickListener {
            openBookActionsMenu()
        }
        bookActionsButton = right

        // Paired with the unregister in onDestroy; without a guid no position listener is
        // registered.
        guid?.let { guid -> bookPositions.get { it.register(guid, bookPositionListener) } }

        // A tapped related item opens its own details fragment in the current tab.
        disposeBag.add(relatedItemsHelper.bookSelected.subscribe {
            onBookSelected(it)
        })
    }

    override fun onResume() {
        super.onResume()
        // With a guid, positions are refreshed and the entry is checked against the current
        // library. Without one, the argument-less call always pops, because the lookup result is
        // null.
        guid?.let { guid ->
            bookPositions.get { it.requestUpdate(guid) }
            closeFragmentIfBookNotAvailable(guid)
        } ?: closeFragmentIfBookNotAvailable()

        // Runs only when a position sync service is available.
        positionSyncService.get { it.value?.sync() }
    }

    /**
     * Returns at once without a guid. The old entry's listeners are removed before the new object
     * gets them, so callbacks are not doubled; on the first call book is still null. An entry
     * missing from the library closes the screen.
     */
    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        val guid = guid ?: return
        val book = bookLibrary.book(guid)
        if (book != null) {
            bookLoadingController.unregister(this.book, epubListener, audiobookListener, editionListener)
            bookLoadingController.register(book, epubListener, audiobookListener, editionListener)
            this.book = book
            updateAllViews(book)
        } else {
            closeFragmentIfBookNotAvailable()
        }
    }

    /**
     * Pops the back stack when no guid is given, when there is no current library, or when the
     * library has no entry for the guid; popBackStack is wrapped in tryCatch.
     */
    private fun closeFragmentIfBookNotAvailable(guid: Guid? = null) {
        val bookLibrary = if (guid == null) {
            null
        } else {
            BookLibraryHolder.bookLibrary
        }
        val libraryEntry = guid?.let { bookLibrary?.book(it) }

        if (libraryEntry == null) {
            tryCatch {
                fragmentManager?.popBackStack()
            }
        }
    }

    /**
     * Only per-view state is released here; the loading and position listeners stay until
     * onDestroy.
     */
    override fun onDestroyView() {
        relatedItemsHelper.invalidateViewModel()
        disposeBag.clear()
        // The reading list button belongs to this view; a recreated view gets its own controller.
        readingListController = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Set before unregistering so callbacks arriving during teardown already return early.
        viewClosed = true

        // Uses whatever entry object was registered last; it may be null if no library with this
        // guid ever arrived.
        bookLoadingController.unregister(book, epubListener, audiobookListener, editionListener)

        guid?.let { guid -> bookPositions.get { it.unregister(guid, bookPositionListener) } }

        disposeBag.dispose()
        super.onDestroy()
    }

    private val hasTransparentActionBar: Boolean get() {
        return context?.resources?.getBoolean(R.bool.booklibraryui_book_detail_view_transparent_action_bar) ?: false
    }

    /**
     * Without a guid or media kind nothing is requested and firstLoadCallback never runs.
     */
    private fun loadMetadata(firstLoadCallback: (BookMetadata) -> Unit) {
        val guid = guid
        val mediaKind = mediaKind

        if (guid == null || mediaKind == null) {
            return
        }

        // The provider delivers cached and then remote metadata. Views are refreshed on each
        // delivery, but firstLoadCallback runs only for the first non-null one.
        metadataProviderHolder.instance.get(LoadMetadataAction(this, guid, mediaKind, Ref.BooleanRef(), firstLoadCallback))
    }

    private fun configureReadingList(view: View) {
        // Created only once per view, and only after the entry is known; later updates just
        // call update on it.
        if (readingListController != null) {
            return
        }
        val readingListButton = view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryReadingListButton)
        val tokenProvider = Provider.tokenProvider

        // If the entry is not known yet no controller is made, and the next updateAllViews tries
        // again.
        book?.let {
            readingListController = ReadingListViewController(readingListButton, it, tokenProvider)
        }
    }

    /**
     * Scales the cover's own size to the fixed width, keeping its aspect ratio: width 300 and a
     * 600x900 cover give scale 0.5 and height 450. Returns null when coverImageWidth is unset.
     */
    private fun coverDimensions(libraryEntry: BookLibraryEntry): IntSize? {
        coverImageWidth?.let { width ->
            val remoteBook = libraryEntry.remoteBook
            val scale = width.toFloat() / remoteBook.coverWidth.toFloat()
            val height = (remoteBook.coverHeight * scale).toInt()
            return IntSize(width, height)
        }
        return null
    }

    /**
     * Full redraw, called after each library update; it returns without work when the fragment is
     * detached or has no view yet. Steps run in this order: reading list, cover, format buttons,
     * title and author, description and review, songs and details, related items, positions and
     * ratings, cover overlay, reading list update, dynamic views, blurred background.
     */
    internal fun updateAllViews(libraryEntry: BookLibraryEntry) {
        if (context == null) {
            return
        }
        val view = view ?: return

        configureReadingList(view)

        val coverDimensions = coverDimensions(libraryEntry)
        if (coverDimensions != null) {
            // The image view is sized before loading so the loader receives the same target size.
            view.findViewById<ImageView>(R.id.bookDetailsCover).layoutParams.width = coverDimensions.width
            view.findViewById<ImageView>(R.id.bookDetailsCover).layoutParams.height = coverDimensions.height
            CoverImageLoading.loadCover(libraryEntry.remoteBook.coverUrl, view.findViewById(R.id.bookDetailsCover), coverDimensions.width, coverDimensions.height)
        }

        if (libraryEntry.remoteBook.hasAudio) {
            view.findViewById<LinearLayout>(R.id.bookDetailsListenButton).visibility = View.VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.bookDetailsListenButton).visibility = View.GONE
        }

        if (libraryEntry.remoteBook.hasEpub) {
            view.findViewById<LinearLayout>(R.id.bookDetailsReadButton).visibility = View.VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.bookDetailsReadButton).visibility = View.GONE
        }

        // Labelled as the edition when the book also has an epub, so it can be told apart from the
        // Read button; otherwise it uses the plain read label.
        if (libraryEntry.remoteBook.hasEdition) {
            view.findViewById<LinearLayout>(R.id.bookDetailsEditionButton).visibility = View.VISIBLE
            if (libraryEntry.remoteBook.hasEpub) {
                view.findViewById<TextView>(R.id.bookDetailsEditionButtonText).setText(R.string.booklibraryui_read_edition)
            } else {
                view.findViewById<TextView>(R.id.bookDetailsEditionButtonText).setText(R.string.booklibraryui_read)
            }
        } else {
            view.findViewById<LinearLayout>(R.id.bookDetailsEditionButton).visibility = View.GONE
        }

        if (libraryEntry.remoteBook.hasAnyDownloads) {
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).visibility = View.VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).visibility = View.GONE
        }

        if (isTitleAuthorAboveCover) {
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorTopContainer).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorBottomContainer).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorTopContainer).findViewById<TextView>(R.id.bookDetailsTitle).text = libraryEntry.remoteBook.title
            if (libraryEntry.remoteBook.author != null) {
                view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorTopContainer).findViewById<TextView>(R.id.bookDetailsAuthor).text = libraryEntry.remoteBook.author
                view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorTopContainer).findViewById<TextView>(R.id.bookDetailsAuthor).visibility = View.VISIBLE
            } else {
                view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorTopContainer).findViewById<TextView>(R.id.bookDetailsAuthor).visibility = View.GONE
            }
        } else {
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorTopContainer).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorBottomContainer).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorBottomContainer).findViewById<TextView>(R.id.bookDetailsTitle).text = libraryEntry.remoteBook.title
            if (libraryEntry.remoteBook.author != null) {
                view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorBottomContainer).findViewById<TextView>(R.id.bookDetailsAuthor).text = libraryEntry.remoteBook.author
                view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorBottomContainer).findViewById<TextView>(R.id.bookDetailsAuthor).visibility = View.VISIBLE
            } else {
                view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorBottomContainer).findViewById<TextView>(R.id.bookDetailsAuthor).visibility = View.GONE
            }
        }

        view.findViewById<TextView>(R.id.bookDetailsDescription).text = bookMetadata?.description

        // Without a review, the description's article button shows when there is an article id,
        // otherwise the article button and the review container are hidden. With a review, its
        // text is shown with its own article button under the same rule.
        if (bookMetadata?.extraMetadata?.hasReview != true) {

            if (bookMetadata?.extraMetadata?.hasArticleId == true) {
                view.findViewById<Button>(R.id.bookDetailDescriptionReviewButton).visibility = View.VISIBLE
                view.findViewById<Button>(R.id.bookDetailDescriptionReviewButton).setOnClickListener {
                    // The listener reads bookMetadata at tap time, so it uses whatever metadata is
                    // current then.
                    articleOpener.openArticle(bookMetadata?.extraMetadata?.articleId!!)
                }
            } else {
                view.findViewById<Button>(R.id.bookDetailDescriptionReviewButton).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.bookDetailsReviewContainer).visibility = View.GONE
            }
        } else {
            view.findViewById<TextView>(R.id.bookDetailsReview).text = bookMetadata?.extraMetadata?.bookreviewDescription
            view.findViewById<LinearLayout>(R.id.bookDetailsReviewContainer).visibility = View.VISIBLE

            if (bookMetadata?.extraMetadata?.hasArticleId == true) {
                view.findViewById<Button>(R.id.bookDetailReviewReviewButton).visibility = View.VISIBLE
                view.findViewById<Button>(R.id.bookDetailReviewReviewButton).setOnClickListener {
                    articleOpener.openArticle(bookMetadata?.extraMetadata?.articleId!!)
                }
            } else {
                view.findViewById<Button>(R.id.bookDetailReviewReviewButton).visibility = View.GONE
            }
        }

        // Songs and detail rows are rebuilt only when metadata exists; otherwise their previous
        // contents stay.
        bookMetadata?.let {
            populateSongs(view, it)
            populateDetails(view, it)
        }

        relatedItemsHelper.populateRelatedContent(view, bookMetadata?.related)

        // Without a ratings provider the rating is null, which leaves the rate button unselected
        // and hides the review count.
        bookPositions.get { it.requestUpdate(libraryEntry.guid) }
        ratingsProvider.get {
            val rating = it.value?.rating(libraryEntry.guid)
            updateRateButton(view, rating)
            updateReviewCount(view, rating?.summary)
        }

        BookCoverOverlayHandler.updateCoverOverlay(libraryEntry, view, BookCoverOverlayProvider.Type.BOOK_DETAILS)

        readingListController?.update()

        updateDynamicViews(libraryEntry)

        // Runs last and uses the same scaled cover dimensions as the main cover.
        updateBackgroundCover(view, libraryEntry)
    }

    /**
     * Partial redraw of the loading-dependent parts, called from every loading callback, position
     * update and load or open action; it returns when there is no view.
     */
    private fun updateDynamicViews(libraryEntry: BookLibraryEntry) {
        val view = view ?: return
        updateDownloadProgress(libraryEntry)
        setButtonStates(view, libraryEntry)
        updateSecondaryButtons(view, libraryEntry)

        // The read state is looked up asynchronously, and the menu is updated only while it is
        // open.
        bookActionsMenuController?.let { bookActionsMenuController ->
            readBooksListStore.get {
                val isCompleted = it.value?.isCompleted(libraryEntry.guid)
                bookActionsMenuController.update(libraryEntry, isCompleted)
            }
        }
    }

    /**
     * Hidden unless review counts are shown. With a user rating the button is selected and shows
     * the number; toInt drops any fraction, so 4.5 shows as 4. Without one it shows the icon and
     * the unselected label.
     */
    private fun updateRateButton(view: View, rating: Rating?) {
        val showReviewCount = showReviewCount

        if (!showReviewCount) {
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryRateButton).visibility = View.GONE
            return
        }

        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryRateButton).visibility = View.VISIBLE

        val userRating = rating?.userRating?.toInt()

        if (userRating != null) {
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryRateButton).isSelected = true

            view.findViewById<ImageView>(R.id.booklibraryuiDetailSecondaryRateButtonIcon).visibility = View.GONE

            view.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryRateButtonContentLabel).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryRateButtonContentLabel).text = view.resources.getString(R.string.booklibraryui_detail_secondary_rate_button_rating, userRating)

            view.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryRateButtonLabel).text = view.resources.getString(R.string.booklibraryui_detail_secondary_rate_selected)
        } else {
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryRateButton).isSelected = false

            view.findViewById<ImageView>(R.id.booklibraryuiDetailSecondaryRateButtonIcon).visibility = View.VISIBLE

            view.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryRateButtonContentLabel).visibility = View.GONE

            view.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryRateButtonLabel).text = view.resources.getString(R.string.booklibraryui_detail_secondary_rate_unselected)

        }

        // The listener captures the rating from this update and does nothing while
        // rateViewPresenter is null.
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryRateButton).setOnClickListener {
            rateViewPresenter?.present(activity, rating?.userRating)
        }
    }

    /**
     * Leaves everything untouched when review counts are off, and hides the container when there
     * is no summary.
     */
    private fun updateReviewCount(view: View, ratingsSummary: RatingsSummary?) {
        val showReviewCount = showReviewCount

        if (!showReviewCount) {
            return
        }

        if (ratingsSummary == null) {
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailReviewCountContainer).visibility = View.GONE
            return
        }

        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailReviewCountContainer).visibility = View.VISIBLE

        val count = ratingsSummary.count

        // The count picks the plural form and also fills the number into the text.
        view.findViewById<TextView>(R.id.booklibraryuiDetailReviewCount).text = resources.getQuantityString(R.plurals.booklibraryui_detail_review_count, count, count)

        // Cleared first so repeated updates do not stack extra stars.
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailReviewCountStars).removeAllViews()

        // Star i is empty when mean minus i is under 0.1, half when under 0.9, else full. For a
        // mean of 3.5 the stars are full, full, full, half, empty; for 3.95 they are four full and
        // one empty, since the last difference is −0.05.
        val clampedMean = MathUtils.clamp(ratingsSummary.mean, 0.0, 5.0)

        (0 until 5).map {
            when {
                clampedMean - it < 0.1 -> resources.getDrawable(R.drawable.booklibraryui_detail_review_star_empty)
                clampedMean - it < 0.9 -> resources.getDrawable(R.drawable.booklibraryui_detail_review_star_half)
                else -> resources.getDrawable(R.drawable.booklibraryui_detail_review_star_full)
            }
        }.forEach {
            val imageView = ImageView(context)
            imageView.setImageDrawable(it)

            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.leftMargin = resources.getDimension(R.dimen.booklibraryui_review_star_side_margin).toInt()
            lp.rightMargin = resources.getDimension(R.dimen.booklibraryui_review_star_side_margin).toInt()
            imageView.layoutParams = lp

            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailReviewCountStars).addView(imageView)
        }
    }

    /**
     * A tap does nothing once all formats are downloaded, stops every load while any is
     * downloading, and otherwise starts each format the book has. Selected marks the downloaded
     * state and activated marks the downloading state.
     */
    private fun updateSecondaryButtons(view: View, libraryEntry: BookLibraryEntry) {
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).setOnClickListener {
            if (!libraryEntry.isFullyDownloaded()) {
                if (libraryEntry.isAnythingDownloading()) {
                    libraryEntry.stopLoading()
                } else {
                    loadEpubIfAvailable(libraryEntry)
                    loadAudiobookIfAvailable(libraryEntry)
                    loadEditionIfAvailable(libraryEntry)
                }
            }
        }

        if (libraryEntry.isFullyDownloaded()) {
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).isSelected = true
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).isActivated = false
            view.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryDownloadButtonLabel).text = resources.getString(R.string.booklibraryui_detail_secondary_download_selected)
        } else if (libraryEntry.isAnythingDownloading()) {
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).isSelected = false
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).isActivated = true
            view.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryDownloadButtonLabel).text = resources.getString(R.string.booklibraryui_detail_secondary_cancel_download)
        } else {
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).isSelected = false
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailSecondaryDownloadButton).isActivated = false
            view.findViewById<TextView>(R.id.booklibraryuiDetailSecondaryDownloadButtonLabel).text = resources.getString(R.string.booklibraryui_detail_secondary_download_unselected)
        }
    }

    /**
     * Does nothing when the blurred background is turned off by its resource flag, or when
     * coverDimensions is null.
     */
    private fun updateBackgroundCover(view: View, libraryEntry: BookLibraryEntry) {

        if (!resources.getBoolean(R.bool.booklibraryui_blurred_background_cover_enabled)) {
            return
        }

        val coverUrl = libraryEntry.remoteBook.coverUrl

        if (coverUrl == loadedBackgroundCoverUrl) {
            return
        }

        val coverDimensions = coverDimensions(libraryEntry)

        if (coverDimensions != null) {
            CoverImageLoading.loadBlurredCover(context, coverUrl, view.findViewById(R.id.bookDetailsBlurredCover), coverDimensions.width, coverDimensions.height)
            view.findViewById<FrameLayout>(R.id.bookDetailsCoverGradient).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.bookDetailsBlurredCover).visibility = View.VISIBLE
        }
    }

    /**
     * Each button stays enabled except while its format is downloading and not yet presentable.
     * The spinner is INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    private fun setButtonStates(view: View, libraryEntry: BookLibraryEntry) {
        val audiobookDownloading = libraryEntry.audiobookState == BookLibraryEntry.State.DOWNLOADING
        val audiobookPresentable = libraryEntry.audiobookPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE
        view.findViewById<LinearLayout>(R.id.bookDetailsListenButton).setOnClickListener { openAudiobook(libraryEntry) }
        view.findViewById<LinearLayout>(R.id.bookDetailsListenButton).isEnabled = if (audiobookDownloading) audiobookPresentable else true

        val epubDownloading = libraryEntry.epubState == BookLibraryEntry.State.DOWNLOADING
        val epubPresentable = libraryEntry.epubPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE
        view.findViewById<LinearLayout>(R.id.bookDetailsReadButton).setOnClickListener { openEpub(libraryEntry) }
        view.findViewById<LinearLayout>(R.id.bookDetailsReadButton).isEnabled = if (epubDownloading) epubPresentable else true

        val editionDownloading = libraryEntry.editionState == BookLibraryEntry.State.DOWNLOADING
        val editionPresentable = libraryEntry.editionPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE
        view.findViewById<LinearLayout>(R.id.bookDetailsEditionButton).setOnClickListener { openEdition(libraryEntry) }
        view.findViewById<LinearLayout>(R.id.bookDetailsEditionButton).isEnabled = if (editionDownloading) editionPresentable else true

        val spinVisibility = if (audiobookDownloading || epubDownloading || editionDownloading) View.VISIBLE else View.INVISIBLE
        view.findViewById<ProgressBar>(R.id.booklibraryui_detail_secondary_progress).visibility = spinVisibility
    }

    /**
     * A new controller is made on every open, and the menu is shown only after the read state is
     * known; if the dialog is closed before that, the controller is null and nothing is shown.
     */
    private fun openBookActionsMenu() {
        val context = activity ?: return
        val bookEntry = book ?: return

        bookActionsMenuController = BookActionsMenuController(bookActionsListener)
        readBooksListStore.get {
            val isCompleted = it.value?.isCompleted(bookEntry.guid)
            bookActionsMenuController?.show(context, bookEntry, isCompleted)
        }
    }

    /**
     * These load helpers act only when the book has the format, and they redraw at once instead of
     * waiting for the first loading callback.
     */
    private fun loadEpubIfAvailable(libraryEntry: BookLibraryEntry) {
        if (libraryEntry.remoteBook.hasEpub) {
            bookLoadingController.loadEpub(libraryEntry)
            updateDynamicViews(libraryEntry)
        }
    }

    /**
     * These open helpers hand the request to the loading controller and redraw right after it.
     */
    private fun openEpub(libraryEntry: BookLibraryEntry) {
        bookLoadingController.openEpub(libraryEntry, activity)
        updateDynamicViews(libraryEntry)
    }

    private fun loadAudiobookIfAvailable(libraryEntry: BookLibraryEntry) {
        if (libraryEntry.remoteBook.hasAudio) {
            bookLoadingController.loadAudiobook(libraryEntry)
            updateDynamicViews(libraryEntry)
        }
    }

    private fun openAudiobook(libraryEntry: BookLibraryEntry) {
        bookLoadingController.openAudiobook(libraryEntry, activity)
        updateDynamicViews(libraryEntry)
    }

    private fun loadEditionIfAvailable(libraryEntry: BookLibraryEntry) {
        if (libraryEntry.remoteBook.hasEdition) {
            bookLoadingController.loadEdition(libraryEntry)
            updateDynamicViews(libraryEntry)
        }
    }

    private fun openEdition(libraryEntry: BookLibraryEntry) {
        bookLoadingController.openEdition(libraryEntry, activity)
        updateDynamicViews(libraryEntry)
    }

    private val bookActionsListener = object : BookActionsMenuController.Listener {
        override fun onDidCloseDialog() {
            bookActionsMenuController = null
        }

        // Ignored while no entry is known. For each format only DOWNLOAD and DELETE act; any other
        // action is only logged as a warning.
        override fun onDidClickItem(type: BookType, action: BookActionsMenuController.Action) {
            val book = book ?: return

            when(type) {
                BookType.AUDIOBOOK -> {
                    when (action) {
                        BookActionsMenuController.Action.DOWNLOAD -> loadAudiobookIfAvailable(book)
                        BookActionsMenuController.Action.DELETE -> book.deleteAudiobook()
                        else -> {
                                Log.warn { "$action is not possible to perform by clicking an item of BookType AUDIOBOOK" }
                        }
                    }
                }
                BookType.EPUB -> {
                    when (action) {
                        BookActionsMenuController.Action.DOWNLOAD -> loadEpubIfAvailable(book)
                        BookActionsMenuController.Action.DELETE -> book.deleteEpub()
                        else -> {
                                Log.warn { "$action is not possible to perform by clicking an item of BookType EPUB" }
                        }
                    }
                }
                BookType.EDITION -> {
                    when(action) {
                        BookActionsMenuController.Action.DOWNLOAD -> loadEditionIfAvailable(book)
                        BookActionsMenuController.Action.DELETE -> book.deleteEdition()
                        else -> {
                                Log.warn { "$action is not possible to perform by clicking an item of BookType EDITION" }
                        }
                    }
                }
            }
        }

        // Only MARK_AS_READ and MARK_AS_UNREAD change anything, mapped to true and false; with no
        // guid or no store nothing is written.
        override fun onDidClickMarkAsRead(action: BookActionsMenuController.Action) {
            val guid = guid ?: return
            val newIsFinished = when (action) {
                BookActionsMenuController.Action.MARK_AS_READ, BookActionsMenuController.Action.MARK_AS_UNREAD -> action == BookActionsMenuController.Action.MARK_AS_READ
                else -> return
            }

            readBooksListStore.get { it.value?.setCompleted(guid, newIsFinished) }
        }
    }

    /**
     * Any position change for this guid refreshes the dynamic views of the current entry and the
     * progress overlay.
     */
    internal val bookPositionListener = PositionUpdate(true) { guid, positionMarker, globalPosition ->
        book?.let { updateDynamicViews(it) }
        bookPositionUpdateListener(guid, positionMarker, globalPosition)
    }
    /**
     * The lambda above reads this field only when a position arrives, after all initializers have
     * run, so its later declaration still works.
     */
    private val bookPositionUpdateListener = BookPositionUpdateListener(this)

    /**
     * Every callback ends by redrawing the dynamic views. Start failures and load failures also
     * show a toast, and presentation changes and completed loads first let the controller continue
     * a pending open of this listener's format.
     */
    private fun libraryEntryListener(type: BookType): BookLibraryEntry.Listener =
        object : BookLibraryEntry.Listener {
            override fun onLoadWillStart(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
                Log.debug { "onLoadWillStart" }
                if (viewClosed) {
                    return
                }
                updateDynamicViews(bookLibraryEntry)
            }

            override fun onLoadDidStart(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
                Log.debug { "onLoadDidStart" }
                // This callback redraws without checking viewClosed; updateDynamicViews itself
                // returns when there is no view.
                updateDynamicViews(bookLibraryEntry)
            }

            override fun onLoadStartFailed(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
                Log.debug { "onLoadStartFailed" }
                if (viewClosed) {
                    return
                }
                Toast.makeText(context, R.string.booklibraryui_could_not_start_download, Toast.LENGTH_LONG).show()
                updateDynamicViews(bookLibraryEntry)
            }

            override fun onChangedPresentationState(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
                Log.debug { "onChangedPresentationState" }
                if (viewClosed) {
                    return
                }
                bookLoadingController.startOpeningBookIfPending(bookLibraryEntry, type, activity)
                updateDynamicViews(bookLibraryEntry)
            }

            override fun onDownloadProgress(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
                Log.verbose { "onDownloadProgress" }
                if (viewClosed) {
                    return
                }
                updateDynamicViews(bookLibraryEntry)
            }

            override fun onLoadCompleted(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
                Log.debug { "onLoadCompleted" }
                if (viewClosed) {
                    return
                }
                bookLoadingController.startOpeningBookIfPending(bookLibraryEntry, type, activity)
                updateDynamicViews(bookLibraryEntry)
            }

            override fun onLoadStopped(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
                Log.debug { "onLoadStopped" }
                if (viewClosed) {
                    return
                }
                updateDynamicViews(bookLibraryEntry)
            }

            override fun onLoadFailed(
                bookLibraryEntry: BookLibraryEntry,
                failureReason: FailureReason,
                userInfo: Any?
            ) {
                Log.warn { "onLoadFailed ${bookLibraryEntry.guid} $failureReason" }
                if (viewClosed) {
                    return
                }
                // Some failure reasons map to no message; the views are refreshed either way.
                val message = errorToastMessage(failureReason)
                message?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
                updateDynamicViews(bookLibraryEntry)
            }
        }

    /**
     * An exhaustive when over the enum, so adding a FailureReason value will not compile until it
     * is mapped here. Access and entitlement failures show no toast.
     */
    private fun errorToastMessage(failureReason: FailureReason): Int? = when (failureReason) {
        FailureReason.BOOK_DOWNLOAD_FAILED, FailureReason.OTHER, FailureReason.MISSING_METADATA, FailureReason.NETWORK -> R.string.booklibraryui_download_failed
        FailureReason.NO_ACCESS, FailureReason.NO_ENTITLEMENTS -> null
        FailureReason.NOT_FOUND -> R.string.booklibraryui_download_failed_not_found
    }

    /**
     * Combines all formats into one percentage. With an audiobook at 50 of 200 bytes, an epub
     * whose state is gone with 100 bytes remembered, and no edition, downloaded is 50 and total is
     * 300, giving 16.
     */
    private fun updateDownloadProgress(bookLibraryEntry: BookLibraryEntry) {
        val audiobookState = bookLibraryEntry.audiobookLoadingState
        val epubState = bookLibraryEntry.epubLoadingState
        val editionState = bookLibraryEntry.editionLoadingState
        if ((audiobookState == null) && (epubState == null) && (editionState == null)) {
            // Reset when we're done
            totalAudiobookByteLength = null
            totalEpubByteLength = null
            totalEditionProgress = null
        }

        var downloadedBytes = 0L
        var totalExpectedByteLength = 0L
        if (audiobookState != null) {
            downloadedBytes += audiobookState.totalBytesDownloaded
            totalExpectedByteLength += audiobookState.totalExpectedByteLength
            totalAudiobookByteLength = audiobookState.totalExpectedByteLength
        } else {
            totalExpectedByteLength += (totalAudiobookByteLength ?: 0L)
        }

        if (epubState != null) {
            downloadedBytes += epubState.bytesDownloaded
            totalExpectedByteLength += epubState.expectedByteLength
            totalEpubByteLength = epubState.expectedByteLength
        } else {
            totalExpectedByteLength += (totalEpubByteLength ?: 0L)
        }

        if (editionState != null) {
            // An edition reporting zero expected bytes adds nothing to either sum yet, but its
            // state is still remembered.
            if (editionState.expectedTotalBytes > 0) {
                downloadedBytes += editionState.downloadedBytes
                totalExpectedByteLength += editionState.expectedTotalBytes
            }
            totalEditionProgress = editionState
        } else {
            totalExpectedByteLength += totalEditionProgress?.expectedTotalBytes ?: 0L
        }

        // A total of zero, for example when nothing is loading and the totals are reset, is
        // divided as one and gives 0 percent instead of a division by zero.
        val totalExpectedByteLengthOrOne = if (totalExpectedByteLength == 0L) 1L else totalExpectedByteLength

        val progress = (downloadedBytes.toDouble() / totalExpectedByteLengthOrOne.toDouble() * 100.0).toInt()
        val progressBar = view?.findViewById<ProgressBar>(R.id.booklibraryui_detail_secondary_progress)
        // Animates only when the value changes, so repeated callbacks with the same percentage do
        // not restart the animation.
        if (progressBar?.progress != progress) {
            val anim = ObjectAnimator.ofInt(progressBar, "progress", progress)
            anim.duration = 200
            anim.start()
        }

    }

    /**
     * The container is cleared and hidden first so stale rows disappear even when this returns
     * early. It needs a known entry, cover dimensions and at least one audio item.
     */
    private fun populateSongs(view: View, book: BookMetadata) {
        view.findViewById<LinearLayout>(R.id.bookDetailsSongsContainer).removeAllViews()
        view.findViewById<LinearLayout>(R.id.bookDetailsSongsContainer).visibility = View.GONE
        val bookLibraryEntry = this.book ?: return
        val coverDimensions = this.coverDimensions(bookLibraryEntry) ?: return
        val audioItems = book.audioItems
        if (audioItems.isNullOrEmpty()) {
            return
        }
        view.findViewById<LinearLayout>(R.id.bookDetailsSongsContainer).visibility = View.VISIBLE
        val coverSize = resources.getDimensionPixelSize(R.dimen.booklibraryui_detail_music_cover_size)
        audioItems.forEachIndexed { i, song ->
            val itemView = layoutInflater.inflate(R.layout.booklibraryui_detail_music_item, null)
            // Only the first row shows the top divider.
            itemView.findViewById<LinearLayout>(R.id.booklibraryui_detail_music_item_top_divider).visibility = if (i == 0) View.VISIBLE else View.GONE
            // Each song row reuses the book's cover, loaded at the scaled cover size and shown in
            // a square of coverSize.
            CoverImageLoading.loadCover(bookLibraryEntry.remoteBook.coverUrl, itemView.findViewById(R.id.booklibraryui_detail_music_item_cover), coverDimensions.width, coverDimensions.height, coverSize, coverSize)
            // Songs are numbered from one.
            itemView.findViewById<TextView>(R.id.booklibraryui_detail_music_item_title).text = resources.getString(R.string.booklibraryui_detail_song_item_title, i + 1, song.title)
            itemView.findViewById<TextView>(R.id.booklibraryui_detail_music_item_artist).text = song.artist
            view.findViewById<LinearLayout>(R.id.bookDetailsSongsContainer).addView(itemView)
        }
    }

    /**
     * Builds label and value pairs, drops those with null or empty values, then folds the rest
     * into rows of two. Five values give the rows (1,2), (3,4) and (5,null), and a row without a
     * second pair hides its right column.
     */
    private fun populateDetails(view: View, book: BookMetadata) {
        view.findViewById<LinearLayout>(R.id.bookDetailsDetailContainer).removeAllViews()

        val data = listOf(
            Pair(getString(R.string.booklibraryui_publisher), book.publisherName),
            Pair(getString(R.string.booklibraryui_language), book.extraMetadata?.language),
            Pair(getString(R.string.booklibraryui_page_count), book.extraMetadata?.pageCount),
            Pair(getString(R.string.booklibraryui_published_year), book.publicationDate?.let {
                // A publication date is formatted with the device's date format; publishedYear is
                // used only when there is no date.
                DateFormat.getDateFormat(context).format(it)
            } ?: book.extraMetadata?.publishedYear),
            Pair(getString(R.string.booklibraryui_category), book.extraMetadata?.category),
            Pair(getString(R.string.booklibraryui_audiobook_narrator), book.extraMetadata?.audiobookNarrator),
            Pair(getString(R.string.booklibraryui_audiobook_length), formatDuration(book.audioDuration))
        )
            .filter { it.second != null && it.second!!.isNotEmpty() }
            .fold(ArrayList<Pair<Pair<String, String?>, Pair<String, String?>?>>()) { acc, next ->
                val last = acc.lastOrNull()

                if (last != null && last.second == null) {
                    acc[acc.size - 1] = last.copy(second = next)
                } else {
                    acc.add(Pair(next, null))
                }

                acc
            }

        val inflater = LayoutInflater.from(context) ?: return

        data.forEach {
            val rowView = inflater.inflate(R.layout.booklibraryui_book_detail_item, null)

            rowView.findViewById<TextView>(R.id.bookDetailLeftTitle).text = it.first.first
            rowView.findViewById<TextView>(R.id.bookDetailLeftDescription).text = it.first.second

            if (it.second != null) {
                rowView.findViewById<TextView>(R.id.bookDetailRightTitle).text = it.second!!.first
                rowView.findViewById<TextView>(R.id.bookDetailRightDescription).text = it.second!!.second
            } else {
                rowView.findViewById<LinearLayout>(R.id.bookDetailContainerRight).visibility = View.GONE
            }

            view.findViewById<LinearLayout>(R.id.bookDetailsDetailContainer).addView(rowView)
        }
    }

    /**
     * Null or zero gives an empty string, which populateDetails then drops. Seconds are shown only
     * under one hour, so 3599 shows seconds and 3600 does not; without a context the default
     * separators are used.
     */
    private fun formatDuration(duration: Int?): String {
        if (duration == null || duration == 0) {
            return ""
        }

        val ctx = context ?: return DurationFormatter.formatSeconds(duration)
        return DurationFormatter.formatSeconds(
                duration,
                hoursSeparator = ctx.getString(R.string.booklibraryui_hours_separator),
                minutesSeparator = ctx.getString(R.string.booklibraryui_minutes_separator),
                secondsSuffix = ctx.getString(R.string.booklibraryui_seconds_suffix),
                showSeconds = duration < 3600)
    }

    /**
     * Parsed again on each read; null when there are no arguments or no guid string.
     */
    private val guid: Guid? get() {
        val string = arguments?.getString(KEY_BOOK_GUID)
        return if (string != null) {
            Guid.newGuid(string)
        } else {
            null
        }
    }

    /**
     * Null only when there is no arguments bundle; otherwise the stored int is used as an index
     * into MediaKind.values().
     */
    private val mediaKind: MediaKind? get() {
        val ordinal = arguments?.getInt(KEY_MEDIA_KIND)
        return if (ordinal != null) {
            MediaKind.values()[ordinal]
        } else {
            null
        }
    }

    private fun onBookSelected(bookLibraryEntry: BookLibraryEntry) {
        val bookDetails = createBookDetailsFragment(bookLibraryEntry)
        BookLibraryController.openFragmentInCurrentTab(bookDetails)
    }

    companion object {
        /**
         * Stores the entry's guid as a string and its kind as an ordinal, the two values read back
         * by guid and mediaKind.
         */
        fun createBookDetailsFragment(bookLibraryEntry: BookLibraryEntry): BookDetailsFragment {
            val args = Bundle().apply {
                putString(KEY_BOOK_GUID, bookLibraryEntry.guid.toString())
                putInt(KEY_MEDIA_KIND, bookLibraryEntry.kind.ordinal)
            }
            return BookDetailsFragment().apply { arguments = args }
        }
    }
}
