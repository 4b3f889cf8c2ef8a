/*
 * The values an open callback gets, instead of null, when an edition does not open.
 */
package fi.selbenix.editions

/**
 * Why an edition could not be opened.
 */
enum class OpenError {
    EDITION_NOT_DOWNLOADED,
    EDITION_ALREADY_BEING_OPENED,
    EDITION_USER_NO_ACCESS,
    EDITION_OPENING_ERROR,
    EDITION_NOT_FOUND,
}
