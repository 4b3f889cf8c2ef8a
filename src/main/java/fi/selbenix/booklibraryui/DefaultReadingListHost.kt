/*
 * Restores the reading list from a set of GUID strings in private preferences at construction. The
 * set is written back on every update, and the current list is kept in memory between calls. No
 * empty-list placeholder is offered, and the placeholder button does nothing.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.common.Guid

/** Keeps the last used reading list stored in SharedPreferences. */
class DefaultReadingListHost(context: Context) : ReadingListHost {
    companion object {
        private const val DEFAULT_READING_LIST_KEY = "reading_list_guids"
    }

    private val preferences = context.getSharedPreferences("prefs_reading_list", Context.MODE_PRIVATE)

    private var readingList: ReadingList? = null

    init {
        // Strings for which Guid.newGuid returns null are dropped. With nothing stored, the empty
        // default still yields an empty ReadingList.
        preferences.getStringSet(DEFAULT_READING_LIST_KEY, emptySet())
            ?.mapNotNull { Guid.newGuid(it) }
            ?.let { readingList = ReadingList(it) }
    }

    override fun readingList(): ReadingList? {
        return readingList
    }

    override fun emptyListPlaceholder(): ReadingListHost.EmptyListPlaceholderStrings? {
        return null
    }

    override fun onEmptyListPlaceholderButtonClicked() { }

    override fun onDidUpdateReadingList(list: ReadingList, previousList: ReadingList?) {
        val bookGuids = list.bookGuids
        preferences
            .edit()
            .putStringSet(
                DEFAULT_READING_LIST_KEY,
                bookGuids.map { it.toString() }.toSet()
            )
            .apply()
        readingList = list
    }
}
