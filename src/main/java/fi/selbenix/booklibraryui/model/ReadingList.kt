package fi.selbenix.booklibraryui.model

import fi.selbenix.common.Guid

/**
 * The books on the user's reading list, in list order. Stored as JSON by the sync disk store.
 */
data class ReadingList(val bookGuids: List<Guid>)
