/*
 * Base fragment that passes library updates on to subclasses while it exists. It registers one
 * listener in onCreate, removes it in onDestroy, and calls onBookLibraryUpdated for each update.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibraryui.BookLibraryHolder

abstract class BookLibraryListeningFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BookLibraryHolder.addLibraryListener(libraryListener)
    }

    override fun onDestroy() {
        BookLibraryHolder.removeLibraryListener(libraryListener)
        super.onDestroy()
    }

    abstract fun onBookLibraryUpdated(bookLibrary: BookLibrary)

    /**
     * Created when the fragment is constructed, so it already exists when onCreate registers it.
     */
    private val libraryListener = object : BookLibrary.LibraryListener {
        override fun onLibraryUpdated(bookLibrary: BookLibrary) {
            onBookLibraryUpdated(bookLibrary)
        }
    }
}
