/*
 * Part of the stand-in for the e-book reader engine (see Library.kt).
 */
package fi.selbenix.books

import android.content.Context
import fi.selbenix.ads.AdManager
import java.io.File

object LibraryProvider {
    /**
     * The library of the last initializeLibrary call, which the reading screen opens books from.
     */
    var library: Library? = null
        private set

    /**
     * The books are kept in richie-books under the app's files. The stand-in shows no ads, so the
     * ad manager is not used.
     */
    fun initializeLibrary(context: Context, adManager: AdManager): Library {
        val library = Library(context.applicationContext, File(context.filesDir, "richie-books"))
        this.library = library
        return library
    }
}
