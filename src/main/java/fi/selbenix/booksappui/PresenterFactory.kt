/*
 * Builds presenters that need a context and the feed state, keeping both from construction.
 */
package fi.selbenix.booksappui

import android.content.Context
import fi.selbenix.booklibraryui.ContentFeedState
import fi.selbenix.booksappui.login.LoginViewPresenter

/**
 * Makes the presenters that need the application context and the feed state.
 */
class PresenterFactory(private val context: Context, private val contentFeedState: ContentFeedState) {
    /**
     * Returns a new presenter on each call; nothing is cached.
     */
    fun loginViewPresenter(): LoginViewPresenter = LoginViewPresenter(context, contentFeedState)
}
