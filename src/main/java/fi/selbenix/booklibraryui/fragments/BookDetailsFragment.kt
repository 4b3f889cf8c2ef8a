package fi.selbenix.booklibraryui.fragments

/**
 * Argument keys. Fragments restored from saved state look up these same strings.
 */
private const val KEY_BOOK_GUID = "almatalentkirjatbookguid"
private const val KEY_MEDIA_KIND = "mediakind"
