/*
 * Binds one library entry to a recycled list-item view: it sizes the cover from the width
 * calculator's current item width and the book's cover dimensions, loads the image at that size,
 * then fills text, button states, selection overlay, click handlers, optional tint, cover overlay,
 * progress overlay and rating. The shared BookListItemWidthCalculator decides both the list
 * orientation and the width, so its itemWidth must be up to date before updateView runs.
 * unifiedMaxItemHeight is set from outside and switches horizontal portrait covers to width-based
 * sizing and sets the cover container height.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import fi.selbenix.audiobooks.Position
import fi.selbenix.booklibrary.feed.MediaKind
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.adapters.BookLibraryListViewHolder
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.extensions.setTintColorFromInt
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.ratings.RatingViewHelper
import fi.selbenix.books.PositionMarker

class BookListItemHelper(
    context: Context,
    private val itemWidthCalculator: BookListItemWidthCalculator,
    private val listType: BookCoverOverlayProvider.Type,
    private val deleteDelegate: BookListAdapter.DeleteDelegate? = null,
    private val progressOverlayEnabled: Boolean = false,
    private val selectionListener: (bookListEntry: BookLibraryEntry) -> Unit,
) {
    /**
     * Pixel heights read once from resources; the big one is used for vertical lists and the small
     * one for horizontal lists.
     */
    private val coverImageHeightBig = context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_height_big)
    private val coverImageHeightSmall = context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_height_small)

    /**
     * When non-null, horizontal portrait covers scale to the item width instead of the small fixed
     * height, and the cover container takes this height if unified container height is on.
     */
    var unifiedMaxItemHeight: Int? = null

    private val fillCoverImages = context.resources.getBoolean(R.bool.booklibraryui_fill_book_list_cover_images)
    /**
     * Only horizontal lists can use a unified container height; vertical lists always get false
     * here.
     */
    private val useUnifiedCoverContainerHeight =
        if (itemWidthCalculator.listType == BookListAdapter.ListType.HORIZONTAL) {
            context.resources.getBoolean(R.bool.booklibraryui_use_horizontal_book_list_unified_cover_container_height)
        }
        else {
            false
        }
    /**
     * Fallback container height when unifiedMaxItemHeight is null: big for vertical lists, small
     * otherwise.
     */
    private val defaultMaxCoverImageHeight =
        if (itemWidthCalculator.listType == BookListAdapter.ListType.VERTICAL) {
            coverImageHeightBig
        }
        else {
            coverImageHeightSmall
        }
    private val ratingsProvider = Provider.ratingsProvider
    private val readBooksListStore = Provider.readBooksListStore
    /**
     * Created only when the overlay is enabled, so the progress block in updateView is skipped
     * entirely otherwise.
     */
    private val bookProgressOverlay = if (progressOverlayEnabled) BookProgressOverlay(context) else null

    /**
     * Each call resets every piece of view state it touches, because the holder may still show a
     * previous entry; the position and colour arguments are optional and only drive the progress
     * overlay and tinting.
     */
    fun updateView(
        holder: BookLibraryListViewHolder,
        libraryEntry: BookLibraryEntry,
        epubPosition: PositionMarker? = null,
        audiobookPosition: Position? = null,
        iconAndTextColor: Int? = null,
    ) {
        val remoteBook = libraryEntry.remoteBook

        val coverImageView = holder.view.findViewById<View>(R.id.bookListItemCover) as ImageView
        val coverImageLayoutParams = coverImageView.getLayoutParams()
        val coverImageWidth = itemWidthCalculator.itemWidth

        // The item root is forced to the calculator's width so every cell in the list lines up,
        // whatever the cover shape.
        holder.view.getLayoutParams().width = coverImageWidth

        var width: Int
        val height: Int

        // For the vertical list
        if (itemWidthCalculator.listType == BookListAdapter.ListType.VERTICAL) {
            width = coverImageWidth

            // Portrait means strictly taller than wide; a square cover goes to the landscape
            // branch.
            if (remoteBook.coverHeight > remoteBook.coverWidth) {
                // Portrait covers get a fixed height when cover images are filled
                height =
                    if (fillCoverImages) {
                        coverImageHeightBig
                    }
                    else {
                        // Scales the cover to the column width, e.g. width 300 and a 600x900 cover
                        // give ratio 0.5 and height 450; the ratio expects a non-zero coverWidth.
                        val cropRatio = width.toFloat() / remoteBook.coverWidth
                        (remoteBook.coverHeight * cropRatio).toInt()
                    }
                coverImageLayoutParams.height = height
            } else {
                // Landscape covers are cropped variably based on content
                val cropRatio = width.toFloat() / remoteBook.coverWidth
                coverImageLayoutParams.width = width
                height = (remoteBook.coverHeight * cropRatio).toInt()
                coverImageLayoutParams.height = height
            }
        }
        // For horizontal lists
        else {
            if (remoteBook.coverHeight > remoteBook.coverWidth) {
                // Portrait covers get a fixed height
                if (unifiedMaxItemHeight == null) {
                    width = coverImageWidth
                    if (!fillCoverImages) {
                        // Keeps the small fixed height and derives the width from the aspect
                        // ratio, e.g. a height of 200 and a 600x900 cover give ratio about 0.222
                        // and width 133.
                        val cropRatio = coverImageHeightSmall.toFloat() / remoteBook.coverHeight
                        width = (remoteBook.coverWidth * cropRatio).toInt()
                    }
                    coverImageLayoutParams.width = width
                    height = coverImageHeightSmall
                    coverImageLayoutParams.height = height
                }
                else {
                    // Sized to the item width when a unified max height is set
                    width = coverImageWidth

                    val cropRatio = width.toFloat() / remoteBook.coverWidth
                    coverImageLayoutParams.width = width
                    height = (remoteBook.coverHeight * cropRatio).toInt()
                    coverImageLayoutParams.height = height
                }
            }
            else {
                // Landscape covers are cropped variably based on content
                width = coverImageWidth
                val cropRatio = width.toFloat() / remoteBook.coverWidth
                coverImageLayoutParams.width = width
                height = (remoteBook.coverHeight * cropRatio).toInt()
                coverImageLayoutParams.height = height
            }
        }

        // The load uses the same width and height that were just written to the layout params, so
        // the requested image matches the on-screen box.
        CoverImageLoading.loadCover(
            remoteBook.coverUrl,
            coverImageView,
            width,
            height,
        )

        val titleView = holder.view.findViewById<View>(R.id.bookListItemTitle) as TextView
        titleView.text = remoteBook.title
        val authorView = holder.view.findViewById<View>(R.id.bookListItemAuthor) as TextView
        authorView.text = remoteBook.author

        setBookListItemButtonStates(libraryEntry, holder.view)

        val selectedOverlay = holder.view.findViewById<View>(R.id.booklibraryuiBookListItemCoverSelectedOverlay)
        // Shows the selected overlay only when a delete delegate exists and reports this guid as
        // selected.
        selectedOverlay.visibility = if (deleteDelegate != null && deleteDelegate.isItemSelected(libraryEntry.guid)) { View.VISIBLE } else { View.GONE }

        // In delete mode a tap toggles selection through the delegate; otherwise it opens the
        // entry via selectionListener.
        holder.view.setOnClickListener {
            if (deleteDelegate != null && deleteDelegate.isInDeleteMode()) {
                deleteDelegate.onDidSelectItem(libraryEntry.guid)
            }
            else {
                selectionListener(libraryEntry)
            }
        }
        // Long press is wired only when deletion is supported, and returns true to consume the
        // event so no click follows.
        if (deleteDelegate != null) {
            holder.view.setOnLongClickListener {
                deleteDelegate.onDidLongPressItem(libraryEntry.guid)
                true
            }
        }

        if (useUnifiedCoverContainerHeight) {
            val containerLayoutParams = holder.view.findViewById<View>(R.id.booklibraryuiBookListItemCoverPositioningContainer).getLayoutParams()
            // Falls back to the default height while no unified height has been provided.
            containerLayoutParams.height = unifiedMaxItemHeight ?: defaultMaxCoverImageHeight
        }

        // Tints all four read and listen buttons plus title and author; with no colour given,
        // nothing here is changed.
        if (iconAndTextColor != null) {
            val cloudButton = holder.view.findViewById<View>(R.id.bookListReadButton) as ImageView
            cloudButton.setTintColorFromInt(iconAndTextColor)
            val diskButton = holder.view.findViewById<View>(R.id.bookListReadDiskButton) as ImageView
            diskButton.setTintColorFromInt(iconAndTextColor)

            val listenCloudButton = holder.view.findViewById<View>(R.id.bookListListenButton) as ImageView
            listenCloudButton.setTintColorFromInt(iconAndTextColor)
            val listenDiskButton = holder.view.findViewById<View>(R.id.bookListListenDiskButton) as ImageView
            listenDiskButton.setTintColorFromInt(iconAndTextColor)

            val title = holder.view.findViewById<View>(R.id.bookListItemTitle) as TextView
            title.setTextColor(iconAndTextColor)
            val author = holder.view.findViewById<View>(R.id.bookListItemAuthor) as TextView
            author.setTextColor(iconAndTextColor)
        }

        BookCoverOverlayHandler.updateCoverOverlay(libraryEntry, holder.view, listType)

        bookProgressOverlay?.let {
            val progressOverlay = holder.view.findViewById<View>(R.id.booklibraryui_progress_overlay)
            val progressOverlayText = holder.view.findViewById<TextView>(R.id.booklibraryui_progress_overlay_text)
            // A missing store value or guid counts as not completed.
            val isCompleted = readBooksListStore.get()?.value?.isCompleted(libraryEntry.guid) ?: false

            it.update(
                containerView = progressOverlay,
                progressView = progressOverlayText,
                epubPosition = epubPosition,
                audiobookPosition = audiobookPosition,
                isCompleted = isCompleted,
                alwaysHide = libraryEntry.kind == MediaKind.ALBUM,
            )
        }

        RatingViewHelper.setImagesAndResourcesIfNeeded(
            ratingsProvider = ratingsProvider,
            guid = libraryEntry.guid,
            type = RatingViewHelper.Type.LIST_ITEM,
            container = holder.view.findViewById<LinearLayout>(R.id.booklibraryuiBookListItemRatingContainer),
            label = holder.view.findViewById<TextView>(R.id.booklibraryuiBookListItemRatingLabel),
            icon = holder.view.findViewById<ImageView>(R.id.booklibraryuiBookListItemRatingIcon),
        )
    }
}
