/*
 * Shows a grid of composition items (books, podcasts, book lists) for a category, a named
 * composition, or the featured or podcasts tab, chosen by the arguments the companion factories
 * put in the bundle. onCreate feeds any loaded library into onBookLibraryUpdated, which picks a
 * composition name and calls createViewModel; that subscribes to the provider's view model stream
 * and pushes each emitted model into the adapter. The provider and subscription live until
 * onDestroy, while the list view, adapter, layout manager and width calculator are rebuilt per
 * view and cleared in onDestroyView. Item taps open detail, podcast or book list fragments in the
 * current tab.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.CompositionCategory
import fi.selbenix.booklibraryui.DynamicColumnsGridLayoutManager
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.adapters.CompositionListAdapter
import fi.selbenix.booklibraryui.analytics.EventLoggingHelper
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModel
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModelProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.common.tryCatch
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.functions.Consumer

class CompositionFragment : ActionBarUpdatingFragment() {

    /**
     * Null when the arguments hold no action bar id, as for category fragments, which then get a
     * plain title bar; Bundle.getInt alone would give 0, which is no tab's id.
     */
    override val actionBarId get() = this.arguments?.takeIf { it.containsKey(ARGS_ACTIONBARID) }?.getInt(ARGS_ACTIONBARID)
    /**
     * The category, when present, wins over any ARGS_TITLE value; null when neither is set.
     */
    override val actionBarTitle: String? get() {
        this.category?.let { return it }
        this.arguments?.getString(ARGS_TITLE)?.let { return it }

        return null
    }
    /**
     * The action bar is hidden exactly when the logo header is shown.
     */
    override val isActionBarHidden get() = this.showLogo

    private val category get() = this.arguments?.getString(ARGS_CATEGORY)
    private val compositionName get() = this.arguments?.getString(ARGS_COMPOSITIONNAME)

    /**
     * For category fragments actionBarId is null, so all three tab checks are false.
     */
    private val isFeaturedFragment get() = this.actionBarId == Tab.FEATURED.id
    private val isPodcastsFragment get() = this.actionBarId == Tab.PODCASTS.id
    private val isMusicFragment get() = this.actionBarId == Tab.MUSIC.id

    /**
     * Needs both the featured tab and the resource flag; the same value gates the header listener,
     * header refreshes and the flag passed to the view model.
     */
    private val showLogo get() = this.isFeaturedFragment &&
        this.resources.getBoolean(R.bool.booklibraryui_show_featured_logo)

    /**
     * Only category or music fragments qualify, and then only when the resource flag is on.
     */
    private val showSearchButton get() = (this.category != null || this.isMusicFragment) &&
        this.resources.getBoolean(R.bool.booklibraryui_search_button_in_composition_category)

    /**
     * Set only by createCategoryFragment, and only when a book list name was given.
     */
    private val bookListNameForSearch get() = this.arguments?.getString(ARGS_BOOKLISTNAME)

    private val bookLibraryCategories = Provider.bookLibraryCategories

    private var viewModelDisposable: Disposable? = null
    private var viewModelProvider: CompositionViewModelProvider? = null

    private var bookListItemWidthCalculator: BookListItemWidthCalculator? = null
    private var listView: RecyclerView? = null
    private var listViewAdapter: CompositionListAdapter? = null
    private var listViewManager: GridLayoutManager? = null

    /**
     * Each selection builds the matching target fragment and opens it in the current tab.
     */
    private val adapterListener = object : CompositionListAdapter.Listener {
        override fun onBookSelected(bookLibraryEntry: BookLibraryEntry) {
            val fragment = BookDetailsFragment.createBookDetailsFragment(bookLibraryEntry)
            BookLibraryController.openFragmentInCurrentTab(fragment)
        }

        override fun onPodcastSelected(title: String, books: List<Guid>) {
            val fragment = PodcastListFragment.createBookListFragment(title, books)
            BookLibraryController.openFragmentInCurrentTab(fragment)
        }

        override fun onBookListSelected(bookListName: String, title: String) {
            val fragment = BookListFragment.createFragment(bookListName, title, BookListFragment.BookListType.BOOK_LIST)
            BookLibraryController.openFragmentInCurrentTab(fragment)
        }
    }

    private val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // INLINE_BOOK items take one column; every other item, or a position with no model
            // yet, spans the whole row. With spanCount 3, three inline books share a row while a
            // header takes a row alone.
            return when (this@CompositionFragment.viewModelProvider?.getViewModel()?.items?.get(position)?.type) {
                CompositionViewModel.Item.Type.INLINE_BOOK -> 1
                else -> listViewManager?.spanCount ?: 1
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the library is already loaded, the view model is built here, before any view or
        // adapter exists.
        val bookLibrary = BookLibraryHolder.bookLibrary
        if (bookLibrary != null) {
            this.onBookLibraryUpdated(bookLibrary)
        }

        this.category?.let { category ->
            EventLoggingHelper.didOpenCategory(category)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.booklibraryui_fragment_composition, container, false)

        // The calculator measures the same RecyclerView that is looked up again below.
        val bookListItemWidthCalculator = BookListItemWidthCalculator(
            view.findViewById(R.id.booklibraryuiCompositionView),
            BookListAdapter.ListType.VERTICAL
        )
        this.listViewManager = DynamicColumnsGridLayoutManager(this.context).apply {
            // Its padded item width is passed as maxColumnWidth to the layout manager.
            maxColumnWidth = bookListItemWidthCalculator.itemWidthWithPadding
            spanSizeLookup = this@CompositionFragment.spanSizeLookup
        }
        this.listViewAdapter = CompositionListAdapter(
            inflater,
            this.adapterListener,
            bookListItemWidthCalculator,
            this.viewConfiguration(),
            BookLibraryController.getFeaturedHeaderViewUpdater(),
        ).apply {
            // Emissions that arrived while listViewAdapter was null were dropped by the
            // subscriber, so the adapter is seeded with the provider's current model.
            setViewModel(this@CompositionFragment.viewModelProvider?.getViewModel())
        }
        this.bookListItemWidthCalculator = bookListItemWidthCalculator

        this.listView = view.findViewById<RecyclerView>(R.id.booklibraryuiCompositionView).apply {
            layoutManager = this@CompositionFragment.listViewManager
            adapter = this@CompositionFragment.listViewAdapter
            isNestedScrollingEnabled = false
        }

        // Registered only when the logo is shown; onDestroyView removes it under the same
        // condition, and showLogo depends only on arguments and a resource, so add and remove pair
        // up.
        if (this.showLogo) {
            BookLibraryController.addActionBarUpdateListener(this.actionBarUpdateListener)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (this.showSearchButton) {
            // The safe cast skips the step when the button is missing or not an ImageButton.
            view.findViewById<View>(R.id.booklibraryui_action_bar_right_button)
                ?.let { it as? ImageButton }?.apply {
                    setImageResource(R.drawable.booklibraryui_search_button)
                    visibility = View.VISIBLE
                    setOnClickListener { this@CompositionFragment.onSearchButtonClicked() }
                }
        }
    }

    /**
     * View references are dropped here, but the subscription stays alive; its callback uses
     * listViewAdapter?. so later emissions are ignored until a new view is created.
     */
    override fun onDestroyView() {
        this.bookListItemWidthCalculator?.onDestroy()

        if (this.showLogo) {
            BookLibraryController.removeActionBarUpdateListener(this.actionBarUpdateListener)
        }

        this.bookListItemWidthCalculator = null
        this.listView = null
        this.listViewAdapter = null
        this.listViewManager = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Ends the subscription started by createViewModel; it outlives individual views.
        this.viewModelDisposable?.dispose()
        this.viewModelDisposable = null
        super.onDestroy()
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        val category = this.category
        val compositionName = this.compositionName

        val appconfig = AppconfigHolder.appconfig

        // Branches are tried in order: category, explicit composition name, featured tab (first
        // appconfig composition), podcasts tab (second). A music fragment carries a composition
        // name, so it takes the second branch.
        when {
            category != null -> {
                // The category lookup is callback based, so the view model may be created after
                // the view exists.
                this.bookLibraryCategories.get { bookListCategories ->
                    val categoryDescription = bookListCategories.booksInCategories[category]

                    when (categoryDescription) {
                        is CompositionCategory -> {
                            this.createViewModel(bookLibrary, categoryDescription.compositionName, isPodcastItemEnabled = true)
                        }
                        else -> tryCatch { this.fragmentManager?.popBackStack() }
                    }
                }
            }
            compositionName != null -> this.createViewModel(bookLibrary, compositionName)
            // With no appconfig or too few compositions, no view model is created and the list
            // stays empty.
            this.isFeaturedFragment -> appconfig?.appContentCompositions?.getOrNull(0)?.let { composition ->
                this.createViewModel(bookLibrary, composition, isPodcastItemEnabled = false)
            }
            this.isPodcastsFragment -> appconfig?.appContentCompositions?.getOrNull(1)?.let { composition ->
                this.createViewModel(bookLibrary, composition, isPodcastItemEnabled = true)
            }
        }
    }

    /**
     * Only the podcasts tab gets custom colours, read from four colour resources plus a false
     * flag; every other fragment passes null.
     */
    private fun viewConfiguration(): CompositionListAdapter.CompositionViewConfiguration? =
        if (this.isPodcastsFragment) {
            CompositionListAdapter.CompositionViewConfiguration(
                ResourcesCompat.getColor(resources, R.color.booklibraryuiPodcastListMainTextColor, null),
                ResourcesCompat.getColor(resources, R.color.booklibraryuiPodcastListMainBackgroundColor, null),
                ResourcesCompat.getColor(resources, R.color.booklibraryuiPodcastListAlternateTextColor, null),
                ResourcesCompat.getColor(resources, R.color.booklibraryuiPodcastListAlternateBackgroundColor, null),
                false
            )
        } else {
            null
        }

    private fun createViewModel(bookLibrary: BookLibrary, compositionName: String, isPodcastItemEnabled: Boolean = false) {
        // The provider is created only on the first call, with that call's composition name; later
        // calls reuse it even if a different name is passed.
        this.viewModelProvider ?: run { viewModelProvider = CompositionViewModelProvider(compositionName) }

        // The previous subscription is disposed first, so after repeated library updates only the
        // newest stream drives the adapter.
        this.viewModelDisposable?.dispose()
        this.viewModelDisposable = this.viewModelProvider
            ?.viewModel(bookLibrary, isPodcastItemEnabled, this.showLogo)
            ?.subscribe(Consumer { viewModel ->
                this.listViewAdapter?.setViewModel(viewModel)
            })
    }

    private fun updateHeader() {
        if (this.showLogo) {
            // Refreshes adapter position 0, the slot the logo header occupies, only when the logo
            // is shown.
            this.listViewAdapter?.notifyItemChanged(0)
        }
    }

    /**
     * Property initializers run at construction, so this listener exists before onCreateView
     * registers it despite being declared later.
     */
    private val actionBarUpdateListener = object : ActionBarUpdatingFragment.ActionBarUpdateListener {
        override fun onShouldUpdateActionBar() {
            updateHeader()
        }
    }

    // Internal

    private fun onSearchButtonClicked() {
        // Category fragments take precedence; without a stored book list name the click does
        // nothing. The book list name serves as both the list name and the search title.
        if (this.category != null) {
            val bookListName = this.bookListNameForSearch
            if (bookListName != null) {
                val fragment = SearchFragment.bookListSearchFragment(bookListName, bookListName)
                BookLibraryController.openFragmentInCurrentTab(fragment)
            }
        } else if (this.isMusicFragment) {
            // Music search gets its localized title from resources.
            val searchTitle = this.resources.getString(R.string.booklibraryui_title_search)
            val fragment = SearchFragment.musicSearchFragment(searchTitle)
            BookLibraryController.openFragmentInCurrentTab(fragment)
        }
    }

    // Fragment factory methods

    companion object {
        /**
         * Keys shared by the factories below and the argument getters above.
         */
        private const val ARGS_CATEGORY = "category"
        private const val ARGS_COMPOSITIONNAME = "compositionname"
        private const val ARGS_BOOKLISTNAME = "booklistname"
        private const val ARGS_TITLE = "title"
        private const val ARGS_ACTIONBARID = "actionbarid"

        /**
         * No action bar id is stored, so actionBarId is null and the category string becomes the
         * title.
         */
        fun createCategoryFragment(category: String, bookListName: String?): CompositionFragment {
            val fragment = CompositionFragment()
            fragment.arguments = bundleOf(
                ARGS_CATEGORY to category,
            ).apply {
                bookListName?.let {
                    this.putString(ARGS_BOOKLISTNAME, bookListName)
                }
            }
            return fragment
        }

        /**
         * Carries both a composition name and the music tab id, which enables the music search
         * button.
         */
        fun createMusicFragment(): CompositionFragment {
            val fragment = CompositionFragment()
            fragment.arguments = bundleOf(
                ARGS_COMPOSITIONNAME to "_music",
                ARGS_ACTIONBARID to Tab.MUSIC.id,
            )
            return fragment
        }

        /**
         * Only the tab id is stored; the composition comes from the first appconfig entry.
         */
        fun createFeaturedFragment(): CompositionFragment {
            val fragment = CompositionFragment()
            fragment.arguments = bundleOf(
                ARGS_ACTIONBARID to Tab.FEATURED.id,
            )
            return fragment
        }

        /**
         * Only the tab id is stored; the composition comes from the second appconfig entry, with
         * podcast items enabled and podcast colours applied.
         */
        fun createPodcastsFragment(): CompositionFragment {
            val fragment = CompositionFragment()
            fragment.arguments = bundleOf(
                ARGS_ACTIONBARID to Tab.PODCASTS.id,
            )
            return fragment
        }
    }
}
