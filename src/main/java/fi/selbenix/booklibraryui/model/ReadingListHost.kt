/*
 * The integrator's hook for the reading list. It keeps the list when no sync URL is set, gives the
 * empty-list placeholder, and is told both about placeholder button taps and about every list
 * update.
 */
package fi.selbenix.booklibraryui.model

/**
 * The integrator's side of the reading list: it keeps the list when no sync URL is configured, and
 * supplies the library tab's empty-list placeholder.
 */
interface ReadingListHost {
    /**
     * The placeholder shown when the list is empty; without a button title no button is shown.
     */
    data class EmptyListPlaceholderStrings(val description: String, val buttonTitle: String?)

    fun readingList(): ReadingList?
    fun emptyListPlaceholder(): EmptyListPlaceholderStrings?
    fun onEmptyListPlaceholderButtonClicked()
    /**
     * Gets the new list along with the one it replaced; previousList may be null.
     */
    fun onDidUpdateReadingList(list: ReadingList, previousList: ReadingList?)
}
