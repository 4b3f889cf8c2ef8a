/*
 * Opens a book's audiobook screen by looking up the GUID in the library; an unknown book or a null
 * intent does nothing.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.common.Guid

class GuidAudiobookLauncher(
    private val library: BookLibrary,
    private val activity: Activity,
) : (Guid) -> Unit {
    override fun invoke(guid: Guid) {
        val book = library.book(guid)
        val audiobookIntent = book?.audiobookIntent(activity)
        audiobookIntent?.let { activity.startActivity(it) }
    }
}
