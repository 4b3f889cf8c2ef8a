/*
 * Defines the six top-level tabs and, for each one, its navigation id, title string, icon and the
 * fragment it shows. fromId is the reverse of getId, so the two mappings must list the same ids.
 * getDefaultTabs omits SEARCH and MUSIC.
 */
package fi.selbenix.booklibraryui

import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import fi.selbenix.booklibraryui.fragments.AllBooksFragment
import fi.selbenix.booklibraryui.fragments.CompositionFragment
import fi.selbenix.booklibraryui.fragments.LibraryFragment
import fi.selbenix.booklibraryui.fragments.SearchFragment
import fi.selbenix.common.ui.tabbar.ITab

enum class Tab : ITab {
	FEATURED,
	LIBRARY,
	PODCASTS,
	ALL_BOOKS,
	SEARCH,
	MUSIC,
	;

	companion object {
		/**
		 * A new list is built on every call, so callers may change their copy.
		 */
		fun getDefaultTabs(): List<Tab> {
			return listOf(FEATURED, LIBRARY, PODCASTS, ALL_BOOKS)
		}

		/**
		 * Any id that getId does not produce throws IllegalArgumentException, so a new tab needs a
		 * branch here as well.
		 */
		internal fun fromId(@IdRes id: Int): Tab {
			return when (id) {
				R.id.booklibraryui_navigation_featured -> FEATURED
				R.id.booklibraryui_navigation_library -> LIBRARY
				R.id.booklibraryui_navigation_podcasts -> PODCASTS
				R.id.booklibraryui_navigation_all_books -> ALL_BOOKS
				R.id.booklibraryui_navigation_search -> SEARCH
				R.id.booklibraryui_navigation_music -> MUSIC
				else -> throw IllegalArgumentException("unknown id $id")
			}
		}
	}

	/**
	 * Each enum constant is a single shared instance, so this value is shared by every user of
	 * that tab.
	 */
	private var localInfo: ITab.LocalInfo? = null

	/**
	 * Bundles the title and icon resources of this constant.
	 */
	override fun getIdentifierInfo(): ITab.IdentifierInfo {
		return ITab.IdentifierInfo(getTitleId(), getIconId())
	}

	@IdRes
	override fun getId(): Int {
		return when (this) {
			FEATURED -> R.id.booklibraryui_navigation_featured
			LIBRARY -> R.id.booklibraryui_navigation_library
			PODCASTS -> R.id.booklibraryui_navigation_podcasts
			ALL_BOOKS -> R.id.booklibraryui_navigation_all_books
			SEARCH -> R.id.booklibraryui_navigation_search
			MUSIC -> R.id.booklibraryui_navigation_music
		}
	}

	override fun getLocalInfo(): ITab.LocalInfo? {
		return localInfo
	}

	@StringRes
	private fun getTitleId(): Int {
		return when (this) {
			FEATURED -> R.string.booklibraryui_title_featured
			LIBRARY -> R.string.booklibraryui_title_library
			PODCASTS -> R.string.booklibraryui_title_podcasts
			ALL_BOOKS -> R.string.booklibraryui_title_all_books
			SEARCH -> R.string.booklibraryui_title_search
			MUSIC -> R.string.booklibraryui_title_music
		}
	}

	@DrawableRes
	private fun getIconId(): Int {
		return when (this) {
			FEATURED -> R.drawable.booklibraryui_tab_featured
			LIBRARY -> R.drawable.booklibraryui_tab_library
			PODCASTS -> R.drawable.booklibraryui_tab_podcasts
			ALL_BOOKS -> R.drawable.booklibraryui_tab_all_books
			SEARCH -> R.drawable.booklibraryui_tab_search
			MUSIC -> R.drawable.booklibraryui_tab_music
		}
	}

	/**
	 * LIBRARY and ALL_BOOKS create a new fragment through its constructor; the other tabs use
	 * factory methods on their fragment classes.
	 */
	override fun fragment(): Fragment {
		return when (this) {
			FEATURED -> CompositionFragment.createFeaturedFragment()
			LIBRARY -> LibraryFragment()
			PODCASTS -> CompositionFragment.createPodcastsFragment()
			ALL_BOOKS -> AllBooksFragment()
			SEARCH -> SearchFragment.topLevelFragment()
			MUSIC -> CompositionFragment.createMusicFragment()
		}
	}
}
