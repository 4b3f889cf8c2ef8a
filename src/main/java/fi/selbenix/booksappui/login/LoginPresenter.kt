/*
 * Contract for showing the login view from an activity.
 */
package fi.selbenix.booksappui.login

import android.app.Activity

/**
 * Shows the login view over the given activity.
 */
interface LoginPresenter {
    fun presentLogin(activity: Activity)
}
