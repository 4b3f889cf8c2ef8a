/*
 * Adapts an Activity to ActionBarController's listener, so a back-button tap becomes the
 * activity's own back press.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import fi.selbenix.booklibraryui.controllers.ActionBarController

/**
 * The default action bar's back button: a back press in the activity.
 */
internal class BookLibraryActionListener(private val activity: Activity) : ActionBarController.ActionListener {
    override fun onBackButtonPressed() {
        activity.onBackPressed()
    }
}
