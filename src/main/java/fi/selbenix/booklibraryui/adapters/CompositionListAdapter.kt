/*
 * Shows the items of a CompositionViewModel as rows of a RecyclerView, and each item type's enum
 * ordinal serves as its view type. setViewModel stores the model and refreshes the list.
 * getItemViewType and onCreateViewHolder turn the ordinal back into a type and inflate one of four
 * layouts; five types share the composition layout. onBindViewHolder first runs
 * setBaseItemViewConfigurations for those five types, which sets colors, titles and the nested
 * horizontal book list. A type-specific branch then toggles sub-views, loads images and sets click
 * handlers. Because holders are recycled across types that share one layout, the branches set
 * visibility and click listeners explicitly, and user actions leave through Listener.
 */
package fi.selbenix.booklibraryui.adapters

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.BookCoverOverlayHandler
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookListItemHelper
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.FeaturedHeaderViewUpdater
import fi.selbenix.booklibraryui.LinkListItemHelper
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.extensions.setTintColorFromInt
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.ratings.RatingViewHelper
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.booklibraryui.setBookListItemButtonStates
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModel
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.ui.ScaledImageUrlProvider

/**
 * viewConfiguration, when given, replaces the per-item colors with alternating row colors.
 * featuredHeaderViewUpdater is only needed when the model contains HEADER items; without it those
 * rows are left as inflated.
 */
class CompositionListAdapter(
    private val layoutInflater: LayoutInflater,
    private val listener: Listener,
    private val bookListItemWidthCalculator: BookListItemWidthCalculator,
    private val viewConfiguration: CompositionViewConfiguration? = null,
    private val featuredHeaderViewUpdater: FeaturedHeaderViewUpdater? = null,
) : RecyclerView.Adapter<BookLibraryListViewHolder>() {
    /**
     * Callbacks for taps inside the list. Nested book lists, featured books and inline books end
     * in onBookSelected. Link rows end in onBookListSelected, and podcast rows end in
     * onPodcastSelected.
     */
    interface Listener {
        fun onBookListSelected(bookListName: String, title: String)
        fun onBookSelected(bookLibraryEntry: BookLibraryEntry)
        fun onPodcastSelected(title: String, books: List<Guid>)
    }

    /**
     * Colors for even (main) and odd (alternate) positions, plus a flag that lets an item show
     * both its own title and its book list title.
     */
    data class CompositionViewConfiguration(
        @ColorInt val mainTextColor: Int,
        @ColorInt val mainBackgroundColor: Int,
        @ColorInt val alternateTextColor: Int,
        @ColorInt val alternateBackgroundColor: Int,
        val shouldShowItemTitleAndBookListTitle: Boolean,
    )

    /**
     * Source of all rows; while it is null the adapter reports zero items.
     */
    private var viewModel: CompositionViewModel? = null
    /**
     * The resource flags and sizes below are read once, when the adapter is built. Later binds
     * reuse these values, so a configuration change needs a new adapter.
     */
    private val showFullBookListItem = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_show_full_book_list_item_in_composition)
    private val blurredCoverEnabled = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_blurred_background_cover_enabled)
    private val showListSeparator = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_show_list_separator_in_composition)
    private val isFeatureImageRound = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_composition_list_item_round_feature_image)
    private val showGradientForFeatureItem = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_composition_list_feature_item_gradient)
    private val useTextColorForBookItemIcons = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_composition_book_item_icons_should_use_text_color)
    /**
     * The small book list item width and height are the target sizes for feature covers, podcast
     * images and the featured book cover.
     */
    private val coverImageWidth = layoutInflater.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_width_small)
    private val coverImageHeight = layoutInflater.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_height_small)
    /**
     * Fallback used when no viewConfiguration is passed. The alternate colors read the same
     * resources as the main colors, so with this fallback even and odd rows get the same colors.
     */
    private val defaultViewConfiguration = CompositionViewConfiguration(
        mainTextColor = layoutInflater.context.resources.getColor(R.color.booklibraryuiPodcastListMainTextColor),
        mainBackgroundColor = layoutInflater.context.resources.getColor(R.color.booklibraryuiPodcastListMainBackgroundColor),
        alternateTextColor = layoutInflater.context.resources.getColor(R.color.booklibraryuiPodcastListMainTextColor),
        alternateBackgroundColor = layoutInflater.context.resources.getColor(R.color.booklibraryuiPodcastListMainBackgroundColor),
        shouldShowItemTitleAndBookListTitle = true
    )
    /**
     * Passed to RatingViewHelper when a featured book row is bound, so its rating container can be
     * filled.
     */
    private val ratingsProvider: ProviderSingleWrapper<Optional<RatingsProvider>> = Provider.ratingsProvider
    /**
     * Renders INLINE_BOOK rows. Its selection callback calls listener.onBookSelected directly, so
     * those taps skip the debug log in onBookSelected.
     */
    private val bookListItemHelper = BookListItemHelper(layoutInflater.context, bookListItemWidthCalculator, BookCoverOverlayProvider.Type.CATEGORY_LIST_ITEM, null, selectionListener = { listener.onBookSelected(it) })
    /**
     * Renders LINK rows, with icons resolved through the category list icon provider.
     */
    private val linkListItemHelper = LinkListItemHelper(layoutInflater.context, Provider.categoryListIconProvider)

    /**
     * Replacing the model invalidates every row, because positions and types may all differ.
     * Passing null empties the list.
     */
    fun setViewModel(viewModel: CompositionViewModel?) {
        this.viewModel = viewModel
        notifyDataSetChanged()
    }

    /**
     * viewType is the ordinal produced by getItemViewType. FEATURE_BOOK, FEATURE, PODCAST, LIST
     * and TITLE inflate the same layout, so binding must reset whatever a previous type left
     * visible.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookLibraryListViewHolder {
        // Inverse of getItemViewType. Reordering the Type enum is only safe because both sides use
        // ordinal at run time.
        val type = CompositionViewModel.Item.Type.values()[viewType]
        val view = when (type) {
            CompositionViewModel.Item.Type.FEATURE_BOOK -> layoutInflater.inflate(R.layout.booklibraryui_composition_list_item, parent, false)
            CompositionViewModel.Item.Type.FEATURE -> layoutInflater.inflate(R.layout.booklibraryui_composition_list_item, parent, false)
            CompositionViewModel.Item.Type.PODCAST -> layoutInflater.inflate(R.layout.booklibraryui_composition_list_item, parent, false)
            CompositionViewModel.Item.Type.LIST -> layoutInflater.inflate(R.layout.booklibraryui_composition_list_item, parent, false)
            CompositionViewModel.Item.Type.TITLE -> layoutInflater.inflate(R.layout.booklibraryui_composition_list_item, parent, false)
            CompositionViewModel.Item.Type.INLINE_BOOK -> layoutInflater.inflate(R.layout.booklibraryui_book_list_item, parent, false)
            CompositionViewModel.Item.Type.LINK -> layoutInflater.inflate(R.layout.booklibraryui_category_list_item, parent, false)
            CompositionViewModel.Item.Type.HEADER -> layoutInflater.inflate(R.layout.booklibraryui_featured_logo_header, parent, false)
        }
        return BookLibraryListViewHolder(view)
    }

    /**
     * Does nothing when the model or the item is missing. Otherwise the shared setup runs first
     * and the type-specific branch runs second, so a branch can override the base settings, for
     * example by showing the feature gradient again.
     */
    override fun onBindViewHolder(holder: BookLibraryListViewHolder, position: Int) {
        val item = viewModel?.items?.get(position)
        val resources = layoutInflater.context.resources
        if (item != null) {
            // Determine the background color specific to this item
            val itemBackgroundColor = if (viewConfiguration != null) {
                // A given viewConfiguration always wins, so the item's own color is discarded
                // here. Later code then never takes the item-colored path.
                null
            } else {
                // The item's color may itself be null, and then setBaseItemViewConfigurations
                // falls back to defaultViewConfiguration.
                item.color
            }
            when (item.type) {
                // Only the types that use the composition layout get the base color, title and
                // book list setup. INLINE_BOOK, LINK and HEADER rows use other layouts that lack
                // those views.
                CompositionViewModel.Item.Type.FEATURE_BOOK,
                CompositionViewModel.Item.Type.FEATURE,
                CompositionViewModel.Item.Type.PODCAST,
                CompositionViewModel.Item.Type.LIST,
                CompositionViewModel.Item.Type.TITLE,
                -> setBaseItemViewConfigurations(holder, item, itemBackgroundColor, resources, position)
                else -> {} // do nothing
            }

            when (item.type) {
                // FEATURE_BOOK items must carry a book; a null book throws a NullPointerException
                // here.
                CompositionViewModel.Item.Type.FEATURE_BOOK -> {
                    updateFeaturedBookInHolderView(holder, item.book!!)
                }
                CompositionViewModel.Item.Type.FEATURE -> {
                    // Update view's layout
                    holder.view.findViewById<LinearLayout>(R.id.compositionListItemDescriptionContainer).visibility = View.VISIBLE
                    // A feature shows a standalone image in the cover wrapper instead of the
                    // embedded book item, and it has no episode count.
                    holder.view.findViewById<View>(R.id.compositionListItemBook).visibility = View.GONE
                    holder.view.findViewById<CardView>(R.id.compositionListItemCoverWrapper).visibility = View.VISIBLE
                    holder.view.findViewById<TextView>(R.id.compositionListItemPodcastEpisodeCount).visibility = View.GONE

                    // Scale image accordingly
                    val imageUrl = item.imageUrl.toString()
                    // The URL is sized to coverImageWidth so the loaded image matches the
                    // displayed width.
                    val scaledImageUrl = ScaledImageUrlProvider.scaledImageUrl(
                        url = imageUrl,
                        width = coverImageWidth,
                        height = 0,
                        scale = 1
                    )
                    // Round mode gives the wrapper a height equal to coverImageWidth and a corner
                    // radius of half that. For example, 120 px gives a radius of 60f, which makes
                    // a square wrapper of that width fully circular.
                    if (isFeatureImageRound) {
                        // Round cover
                        holder.view.findViewById<CardView>(R.id.compositionListItemCoverWrapper).apply {
                            // 2.toFloat() binds first, so this is Int / Float and keeps the
                            // fraction. A width of 121 gives 60.5f.
                            radius = coverImageWidth / 2.toFloat()
                            layoutParams.height = coverImageWidth
                        }
                    } else {
                        // Rectangular cover
                        holder.view.findViewById<CardView>(R.id.compositionListItemCoverWrapper).apply {
                            // Both properties are reset in this branch as well, because a recycled
                            // holder may still carry the round settings.
                            radius = 0f
                            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                    }

                    // Load image
                    CoverImageLoading.loadImage(
                        scaledImageUrl,
                        coverImageWidth,
                        holder.view.findViewById(R.id.compositionListItemCover)
                    )

                    // Reset click listener
                    holder.view.setOnClickListener(null)

                    // If the feature item gradient is enabled and the item has a background color
                    if (showGradientForFeatureItem && itemBackgroundColor != null) {
                        // Update view's background and set colors so that gradient is visible
                        holder.view.findViewById<ConstraintLayout>(R.id.compositionListItemTopContainer).setBackgroundColor(Color.TRANSPARENT)
                        // The title container and nested list are cleared too, because
                        // setBaseItemViewConfigurations painted them with the item color in the
                        // item-colored path.
                        holder.view.findViewById<LinearLayout>(R.id.compositionListItemBookListTitleContainer).setBackgroundColor(Color.TRANSPARENT)
                        holder.view.findViewById<RecyclerView>(R.id.compositionListItemBookList).setBackgroundColor(Color.TRANSPARENT)

                        // Manage gradient
                        holder.view.findViewById<FrameLayout>(R.id.booklibraryuiCompositionFeatureGradient).visibility = View.VISIBLE
                        // The drawable is cast to GradientDrawable, so the resource must define a
                        // gradient shape.
                        val gradient = resources.getDrawable(R.drawable.booklibraryui_composition_list_feature_item_gradient) as GradientDrawable
                        // Drawables loaded from the same resource share state, and mutate() gives
                        // this instance its own. Without it, the colors set below would leak into
                        // other rows that use the same gradient.
                        gradient.mutate()
                        // The gradient runs from the item's color to the main background color.
                        // The array has exactly two slots, so the else branch is never taken.
                        gradient.colors = IntArray(2) { index ->
                            when (index) {
                                0 -> itemBackgroundColor
                                1 -> resources.getColor(R.color.booklibraryuiMainBackgroundColor)
                                else -> Color.RED
                            }
                        }
                        // The gradient is assigned to each bound row; the base setup hid this
                        // frame earlier in the same bind.
                        holder.view.findViewById<FrameLayout>(R.id.booklibraryuiCompositionFeatureGradient).background = gradient
                    }
                }
                // A podcast row shows the podcast image and an episode count where a feature would
                // show only the image.
                CompositionViewModel.Item.Type.PODCAST -> {
                    // Update view's layout
                    holder.view.findViewById<LinearLayout>(R.id.compositionListItemDescriptionContainer).visibility = View.VISIBLE
                    holder.view.findViewById<View>(R.id.compositionListItemBook).visibility = View.GONE
                    holder.view.findViewById<CardView>(R.id.compositionListItemCoverWrapper).visibility = View.VISIBLE
                    holder.view.findViewById<TextView>(R.id.compositionListItemPodcastEpisodeCount).visibility = View.VISIBLE

                    // Update the view part that tells the episode count of the podcast
                    val episodeCount = item.bookList?.size ?: 0
                    // getQuantityString chooses the plural form from episodeCount and also formats
                    // that number into the text. A missing bookList counts as 0.
                    val episodeCountText = resources.getQuantityString(R.plurals.booklibraryui_podcast_episode_count, episodeCount, episodeCount)
                    holder.view.findViewById<TextView>(R.id.compositionListItemPodcastEpisodeCount).text = episodeCountText

                    // Scale podcast image accordingly
                    val imageUrl = item.imageUrl.toString()
                    val scaledImageUrl = ScaledImageUrlProvider.scaledImageUrl(
                        url = imageUrl,
                        width = coverImageWidth,
                        height = 0,
                        scale = 1
                    )

                    // Load image
                    CoverImageLoading.loadImage(
                        scaledImageUrl,
                        coverImageWidth,
                        holder.view.findViewById(R.id.compositionListItemCover)
                    )

                    // Set click listener for the podcast feature which will provide all the episode selection for the podcast
                    holder.view.setOnClickListener {
                        // Title and episode guids are read when the tap happens. If either the
                        // title or bookList is null, the tap is ignored.
                        val podcastTitle = item.title
                        val podcastBooks = item.bookList?.map { it.remoteBook.guid }
                        if (podcastTitle != null && podcastBooks != null) {
                            listener.onPodcastSelected(podcastTitle, podcastBooks)
                        }
                    }

                    // Update cover overlay for the featured episode
                    item.book?.let { episode ->
                        BookCoverOverlayHandler.updateCoverOverlay(
                            episode,
                            holder.view.findViewById(R.id.compositionListItemBook),
                            BookCoverOverlayProvider.Type.FEATURED_PODCAST
                        )
                    }
                }
                // These rows show only titles and the nested book list. The click listener is
                // cleared so that a handler from an earlier binding of a recycled holder does not
                // fire.
                CompositionViewModel.Item.Type.LIST,
                CompositionViewModel.Item.Type.TITLE -> {
                    holder.view.findViewById<LinearLayout>(R.id.compositionListItemDescriptionContainer).visibility = View.GONE
                    holder.view.findViewById<TextView>(R.id.compositionListItemPodcastEpisodeCount).visibility = View.GONE
                    holder.view.setOnClickListener(null)
                }
                // Uses a different layout and is bound entirely by bookListItemHelper. An item
                // without a book is skipped.
                CompositionViewModel.Item.Type.INLINE_BOOK -> item.book?.let { book ->
                    // Update view and set book
                    bookListItemHelper.updateView(holder = holder, libraryEntry = book)
                }
                CompositionViewModel.Item.Type.LINK -> {
                    val listTitle = item.title.orEmpty()
                    // Only the link at inline position 0 gets a top divider, and every link gets a
                    // bottom divider. Consecutive links therefore share a single line between
                    // them.
                    val isFirst = item.inlineListPosition != null && item.inlineListPosition == 0
                    val bookListTitle = item.bookListTitle.orEmpty()

                    // A null title or book list title becomes an empty string. The tap reports
                    // bookListTitle as the list name and title as the display title.
                    linkListItemHelper.updateView(
                        context = layoutInflater.context,
                        holder = holder,
                        showTopDivider = isFirst,
                        addMarginForTopDivider = true,
                        showBottomDivider = true,
                        showGenericIconIfIdentifierIsNull = false,
                        linkTitle = listTitle,
                        linkIconIdentifier = item.linkIcon,
                        onClickListener = {
                            listener.onBookListSelected(bookListTitle, listTitle)
                        }
                    )
                }
                // If no updater was given, the header keeps whatever the inflated layout shows.
                CompositionViewModel.Item.Type.HEADER -> {
                    // Let featuredHeaderViewUpdater show proper logo and background if applicable
                    featuredHeaderViewUpdater?.updateView(holder.view)
                }
            }
        }
    }

    /**
     * Chooses one of three color sources. A given viewConfiguration gives alternating row colors.
     * Otherwise, an item background color paints the item and uses its text color or the default
     * item colors. Otherwise, defaultViewConfiguration is used. The nested book list and the title
     * are set up on every path.
     */
    private fun setBaseItemViewConfigurations(
        holder: BookLibraryListViewHolder,
        item: CompositionViewModel.Item,
        itemBackgroundColor: Int?,
        resources: Resources,
        position: Int,
    ) {
        holder.view.findViewById<TextView>(R.id.compositionListItemDescriptionText).text = item.description

        // Tints the four book status buttons. It is used only on the item-colored path, when
        // useTextColorForBookItemIcons is on.
        val setIconColor = { iconAndTextColor: Int ->
            holder.view.findViewById<ImageView>(R.id.bookListReadButton).setTintColorFromInt(iconAndTextColor)
            holder.view.findViewById<ImageView>(R.id.bookListReadDiskButton).setTintColorFromInt(iconAndTextColor)
            holder.view.findViewById<ImageView>(R.id.bookListListenButton).setTintColorFromInt(iconAndTextColor)
            holder.view.findViewById<ImageView>(R.id.bookListListenDiskButton).setTintColorFromInt(iconAndTextColor)
        }

        // Even positions use the main pair and odd positions use the alternate pair; position 3,
        // for example, gets alternateTextColor on alternateBackgroundColor. The small title is not
        // recolored here.
        val applyViewConfiguration = { viewConfiguration: CompositionViewConfiguration ->
            val colorToApply = if (position % 2 == 0) viewConfiguration.mainTextColor else viewConfiguration.alternateTextColor
            val backgroundColor = if (position % 2 == 0) viewConfiguration.mainBackgroundColor else viewConfiguration.alternateBackgroundColor
            holder.view.setBackgroundColor(backgroundColor)
            holder.view.findViewById<TextView>(R.id.compositionListItemBookListTitle).setTextColor(colorToApply)
            holder.view.findViewById<TextView>(R.id.compositionListItemDescriptionText).setTextColor(colorToApply)
            holder.view.findViewById<TextView>(R.id.compositionListItemTitle).setTextColor(colorToApply)
            holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookAuthor).setTextColor(colorToApply)
            holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookTitle).setTextColor(colorToApply)
            setListItemTitleSeparatorVisibility(item, holder)
            setBookListVisibility(item, holder, null)
        }

        // If viewConfiguration is provided it is always used and the item's own colors do not apply
        val viewConfigurationToApply = if (viewConfiguration != null) {
            // A given viewConfiguration always wins, whatever the item's color.
            viewConfiguration
        } else if (itemBackgroundColor != null) {
            // otherwise:
            // If item background color was given, let's apply items specific background & suitable text colors
            holder.view.findViewById<ConstraintLayout>(R.id.compositionListItemTopContainer).setBackgroundColor(itemBackgroundColor)
            // Use the item's text color if one was given
            if (item.textColor != null) {
                // With an item text color, all six title and text views take that color, including
                // the small title.
                holder.view.findViewById<TextView>(R.id.compositionListItemBookListTitle).setTextColor(item.textColor)
                holder.view.findViewById<TextView>(R.id.compositionListItemDescriptionText).setTextColor(item.textColor)
                holder.view.findViewById<TextView>(R.id.compositionListItemTitle).setTextColor(item.textColor)
                holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookAuthor).setTextColor(item.textColor)
                holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookTitle).setTextColor(item.textColor)
                holder.view.findViewById<TextView>(R.id.compositionListItemTitleSmall).setTextColor(item.textColor)
            } else {
                // Otherwise use default list colors
                holder.view.findViewById<TextView>(R.id.compositionListItemBookListTitle).setTextColor(resources.getColor(R.color.booklibraryuiCompositionItemTitle))
                holder.view.findViewById<TextView>(R.id.compositionListItemDescriptionText).setTextColor(resources.getColor(R.color.booklibraryuiCompositionItemDescription))
                holder.view.findViewById<TextView>(R.id.compositionListItemTitle).setTextColor(resources.getColor(R.color.booklibraryuiCompositionItemTitle))
                holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookAuthor).setTextColor(resources.getColor(R.color.booklibraryuiCompositionItemBookAuthor))
                holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookTitle).setTextColor(resources.getColor(R.color.booklibraryuiCompositionItemBookTitle))
                holder.view.findViewById<TextView>(R.id.compositionListItemTitleSmall).setTextColor(resources.getColor(R.color.booklibraryuiCompositionItemTitleSmall))
            }
            // The title container and nested list get the item color too, so the whole row reads
            // as one colored block. The FEATURE gradient later makes these transparent again.
            holder.view.findViewById<LinearLayout>(R.id.compositionListItemBookListTitleContainer).setBackgroundColor(itemBackgroundColor)
            holder.view.findViewById<RecyclerView>(R.id.compositionListItemBookList).setBackgroundColor(itemBackgroundColor)
            // On this path the separator is hidden regardless of showListSeparator.
            holder.view.findViewById<LinearLayout>(R.id.compositionListItemTitleSeparator).visibility = View.GONE
            if (useTextColorForBookItemIcons) {
                // to achieve color uniformity of the icons, use the same than on text
                val colorToUse = item.textColor ?: resources.getColor(R.color.booklibraryuiCompositionItemTitle)
                setIconColor(colorToUse)
                setBookListVisibility(item, holder, colorToUse)
            } else {
                setBookListVisibility(item, holder, null)
            }
            // Returning null means applyViewConfiguration is skipped, because this path has
            // already styled the row.
            null
        } else {
            // Use default values whenever no viewConfiguration is provided
            defaultViewConfiguration
        }

        // Runs for both the given configuration and the default one; it is null only on the
        // item-colored path.
        viewConfigurationToApply?.let { viewConfiguration ->
            applyViewConfiguration(viewConfiguration)
        }

        // always hide the gradient layout; the feature item shows it again when needed
        holder.view.findViewById<FrameLayout>(R.id.booklibraryuiCompositionFeatureGradient).visibility = View.GONE

        // Title text and visibility are set last, after any colors, on every path.
        setItemTitleTextAndVisibility(item, holder)
    }

    /**
     * Shows the title separator if showListSeparator is true and the item type is not PODCAST.
     */
    private fun setListItemTitleSeparatorVisibility(item: CompositionViewModel.Item, holder: BookLibraryListViewHolder) {
        // Called only from applyViewConfiguration, so rows styled by their own background color
        // never show the separator.
        if (showListSeparator && item.type != CompositionViewModel.Item.Type.PODCAST) {
            holder.view.findViewById<LinearLayout>(R.id.compositionListItemTitleSeparator).visibility = View.VISIBLE
        } else {
            holder.view.findViewById<LinearLayout>(R.id.compositionListItemTitleSeparator).visibility = View.GONE
        }
    }

    /**
     * Hides the nested list for podcasts, because their episodes are reached through
     * onPodcastSelected instead, and for items without a bookList. A null iconAndTextColor leaves
     * BookListAdapter's colors unchanged. A new adapter and layout manager are created on every
     * bind.
     */
    private fun setBookListVisibility(item: CompositionViewModel.Item, holder: BookLibraryListViewHolder, @ColorInt iconAndTextColor: Int?) {
        if (item.type != CompositionViewModel.Item.Type.PODCAST && item.bookList != null) {
            val bookListView = holder.view.findViewById<RecyclerView>(R.id.compositionListItemBookList)
            bookListView.visibility = View.VISIBLE
            // This local calculator hides the constructor property. It measures the nested
            // RecyclerView for horizontal items, not the outer list.
            val bookListItemWidthCalculator = BookListItemWidthCalculator(bookListView, BookListAdapter.ListType.HORIZONTAL)
            val bookListAdapter = BookListAdapter(
                layoutInflater = layoutInflater,
                itemWidthCalculator = bookListItemWidthCalculator,
                listType = BookCoverOverlayProvider.Type.FEATURED_BOOK_LIST_ITEM,
                shouldCalculateMaxHeightForUnifiedCoverContainerHeight = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_use_horizontal_book_list_unified_cover_container_height),
                iconAndTextColor = iconAndTextColor,
                selectionListener = { onBookSelected(it) }
            )
            // The nested adapter receives its books before it is attached, so the first layout
            // already has data.
            bookListAdapter.setBooks(item.bookList)
            val layoutManager = LinearLayoutManager(layoutInflater.context, RecyclerView.HORIZONTAL, false)
            holder.view.findViewById<RecyclerView>(R.id.compositionListItemBookList).apply {
                this.layoutManager = layoutManager
                this.adapter = bookListAdapter
            }
        } else {
            holder.view.findViewById<RecyclerView>(R.id.compositionListItemBookList).visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        // Zero rows while there is no model or no item list, so getItemViewType and
        // onBindViewHolder are not asked for positions.
        return viewModel?.items?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        val item = viewModel?.items?.get(position)

        // The enum ordinal is the view type. The -1 fallback applies only without a model, and
        // then getItemCount reports no rows.
        return item?.type?.ordinal ?: -1
    }

    /**
     * Shows the embedded book item instead of the cover wrapper. It sizes and loads the cover,
     * optionally adds a blurred backdrop, and sets status buttons, overlay and rating. Taps are
     * handled on the top container only.
     */
    private fun updateFeaturedBookInHolderView(holder: BookLibraryListViewHolder, entry: BookLibraryEntry) {
        // Update view's layout
        holder.view.findViewById<LinearLayout>(R.id.compositionListItemDescriptionContainer).visibility = View.VISIBLE
        holder.view.findViewById<View>(R.id.compositionListItemBook).visibility = View.VISIBLE
        holder.view.findViewById<CardView>(R.id.compositionListItemCoverWrapper).visibility = View.GONE
        holder.view.findViewById<TextView>(R.id.compositionListItemPodcastEpisodeCount).visibility = View.GONE
        val book = entry.remoteBook

        // Click listener on the feature book
        holder.view.findViewById<ConstraintLayout>(R.id.compositionListItemTopContainer).setOnClickListener {
            onBookSelected(entry)
        }

        // Manage feature book view
        holder.view.findViewById<View>(R.id.compositionListItemBook).layoutParams.width = coverImageWidth
        // The embedded book view is made non-clickable, and the outer view's listener is cleared
        // below. Of these views, only the top container handler set above reports taps.
        holder.view.findViewById<View>(R.id.compositionListItemBook).isClickable = false
        // Full mode puts title and author inside the embedded item with a fixed cover height.
        // Compact mode hides that container, uses a fixed cover width, and shows title and author
        // in the row's own text views.
        if (showFullBookListItem) {
            holder.view.findViewById<View>(R.id.compositionListItemBook).findViewById<LinearLayout>(R.id.bookListTitleContainer).visibility = View.VISIBLE
            // Cover image size scale helps to make the relation still the same between height and width
            val scale = coverImageHeight / book.coverHeight.toFloat()
            holder.view.findViewById<View>(R.id.compositionListItemBook).findViewById<ImageView>(R.id.bookListItemCover).layoutParams.height = coverImageHeight
            holder.view.findViewById<View>(R.id.compositionListItemBook).findViewById<ImageView>(R.id.bookListItemCover).layoutParams.width = (book.coverWidth * scale).toInt()
            holder.view.findViewById<View>(R.id.compositionListItemBook).findViewById<TextView>(R.id.bookListItemTitle).text = book.title
            holder.view.findViewById<View>(R.id.compositionListItemBook).findViewById<TextView>(R.id.bookListItemAuthor).text = book.author
            holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookTitle).visibility = View.GONE
            holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookAuthor).visibility = View.GONE
        } else {
            holder.view.findViewById<View>(R.id.compositionListItemBook).findViewById<LinearLayout>(R.id.bookListTitleContainer).visibility = View.GONE
            holder.view.findViewById<View>(R.id.compositionListItemBook).findViewById<ImageView>(R.id.bookListItemCover).layoutParams.width = coverImageWidth
            // Keeps the aspect ratio at a fixed width. With coverImageWidth 120 and a 400×600
            // cover, scale is 0.3 and the height becomes 180.
            val scale = coverImageWidth / book.coverWidth.toFloat()
            holder.view.findViewById<View>(R.id.compositionListItemBook).findViewById<ImageView>(R.id.bookListItemCover).layoutParams.height = (book.coverHeight * scale).toInt()
            holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookTitle).apply {
                visibility = View.VISIBLE
                text = book.title
            }
            holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookAuthor).apply {
                visibility = View.VISIBLE
                text = book.author
            }
        }

        // Load cover
        CoverImageLoading.loadCover(
            book.coverUrl,
            holder.view.findViewById<View>(R.id.compositionListItemBook).findViewById(R.id.bookListItemCover),
            holder.view.findViewById<View>(R.id.compositionListItemBook).findViewById<ImageView>(R.id.bookListItemCover).layoutParams.width,
            holder.view.findViewById<View>(R.id.compositionListItemBook).findViewById<ImageView>(R.id.bookListItemCover).layoutParams.height
        )

        // The blurred backdrop is loaded at the same size as the sharp cover computed above. Both
        // views and the gradient are reset in the else branch for recycled holders.
        if (blurredCoverEnabled) {
            CoverImageLoading.loadBlurredCover(
                layoutInflater.context,
                book.coverUrl,
                holder.view.findViewById(R.id.compositionBlurredCover),
                holder.view.findViewById<View>(R.id.compositionListItemBook).findViewById<ImageView>(R.id.bookListItemCover).layoutParams.width,
                holder.view.findViewById<View>(R.id.compositionListItemBook).findViewById<ImageView>(R.id.bookListItemCover).layoutParams.height
            )

            // The blurred image and the gradient frame over it are shown together with the blurred
            // load.
            holder.view.findViewById<ImageView>(R.id.compositionBlurredCover).visibility = View.VISIBLE
            holder.view.findViewById<FrameLayout>(R.id.compositionCoverGradient).visibility = View.VISIBLE
            holder.view.findViewById<FrameLayout>(R.id.compositionCoverGradient).background = layoutInflater.context.resources.getDrawable(R.drawable.booklibraryui_detail_cover_background_gradient)
        } else {
            holder.view.findViewById<ImageView>(R.id.compositionBlurredCover).visibility = View.GONE
            holder.view.findViewById<FrameLayout>(R.id.compositionCoverGradient).visibility = View.GONE
            holder.view.findViewById<FrameLayout>(R.id.compositionCoverGradient).background = null
        }

        // Update book status buttons
        setBookListItemButtonStates(entry, holder.view.findViewById<View>(R.id.compositionListItemBook))

        // Clears a listener that a previous PODCAST binding may have set on the whole row.
        holder.view.setOnClickListener(null)
        // The overlay is drawn on the embedded book view with the FEATURED_BOOK style.
        BookCoverOverlayHandler.updateCoverOverlay(entry, holder.view.findViewById(R.id.compositionListItemBook), BookCoverOverlayProvider.Type.FEATURED_BOOK)

        // The rating views are looked up in the whole row, not only inside the embedded book view.
        RatingViewHelper.setImagesAndResourcesIfNeeded(
            ratingsProvider = ratingsProvider,
            guid = entry.guid,
            type = RatingViewHelper.Type.COMPOSITION,
            container = holder.view.findViewById(R.id.booklibraryuiBookListItemRatingContainer),
            label = holder.view.findViewById(R.id.booklibraryuiBookListItemRatingLabel),
            icon = holder.view.findViewById(R.id.booklibraryuiBookListItemRatingIcon)
        )
    }

    /**
     * LIST rows show their bookListTitle in the dedicated container and hide the main title. Other
     * types use the main title, and the small one when allowed, and hide that container.
     */
    private fun setItemTitleTextAndVisibility(item: CompositionViewModel.Item, holder: BookLibraryListViewHolder) {
        if (item.type == CompositionViewModel.Item.Type.LIST) {
            holder.view.findViewById<TextView>(R.id.compositionListItemTitle).visibility = View.GONE
            holder.view.findViewById<TextView>(R.id.compositionListItemBookListTitle).text = item.bookListTitle
            holder.view.findViewById<LinearLayout>(R.id.compositionListItemBookListTitleContainer).visibility = visibilityForString(item.bookListTitle)
        } else {
            // Without a given configuration, the default allows both titles.
            val viewConfiguration = viewConfiguration ?: defaultViewConfiguration
            // When both titles show, the small view carries item.title and the main view carries
            // bookListTitle. The main title's top margin is set to 0 so the two sit together.
            if (item.hasBothTitles && viewConfiguration.shouldShowItemTitleAndBookListTitle) {
                holder.view.findViewById<TextView>(R.id.compositionListItemTitleSmall).apply {
                    text = item.title
                    visibility = visibilityForString(item.title)
                }
                holder.view.findViewById<TextView>(R.id.compositionListItemTitle).apply {
                    text = item.bookListTitle
                    visibility = visibilityForString(item.bookListTitle)
                    val params = layoutParams as LinearLayout.LayoutParams
                    params.setMargins(
                        params.leftMargin,
                        0,
                        params.rightMargin,
                        params.bottomMargin
                    )
                }
            } else {
                // With one title only, the small view is hidden and the main view shows
                // item.title.
                holder.view.findViewById<TextView>(R.id.compositionListItemTitleSmall).visibility = View.GONE
                holder.view.findViewById<TextView>(R.id.compositionListItemTitle).apply {
                    text = item.title
                    visibility = visibilityForString(item.title)
                }
            }
            holder.view.findViewById<LinearLayout>(R.id.compositionListItemBookListTitleContainer).visibility = View.GONE
        }
    }

    /**
     * Null, empty or whitespace-only text hides the view. For example, "  " gives GONE.
     */
    private fun visibilityForString(string: String?): Int {
        return if (string.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Shared path for featured book taps and nested list selections. It logs the book at debug
     * level before notifying the listener.
     */
    private fun onBookSelected(book: BookLibraryEntry) {
        Log.debug {
            book.remoteBook.toString()
        }

        listener.onBookSelected(book)
    }
}
