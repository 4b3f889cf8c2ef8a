package fi.selbenix.booksappui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import fi.selbenix.booklibraryui.ContentFeedState
import fi.selbenix.common.Log

/**
 * Presents the login view unless it has been dismissed before.
 */
class LoginViewPresenter(
    private val context: Context,
    private val contentFeedState: ContentFeedState,
) : LoginPresenter {
    companion object {
        /**
         * The instance and the companion both use this one file,
         * so the dismissed flag written here is read back there.
         */
        fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences("login_presenter_prefs", Context.MODE_PRIVATE)

        // Records that the login view was dismissed, so it is not presented again automatically.
        fun loginViewDismissed(context: Context) {
            preferences(context).edit().putBoolean("login_view_dismissed", true).apply()
        }
    }

    private val preferences = Companion.preferences(context)

    fun presentLoginIfNeeded(activity: Activity) {
        // If dismissed previously, don't present again.
        if (preferences.getBoolean("login_view_dismissed", false)) {
            Log.debug { "Login view has been dismissed, not showing again" }
            return
        }

        presentLogin(activity)
    }

    /**
     * Unlike presentLoginIfNeeded, this ignores the dismissed flag. If the feed is not READY, the
     * request is dropped and not retried.
     */
    override fun presentLogin(activity: Activity) {
        // Don't show the login view before the app is ready
        if (contentFeedState.state != ContentFeedState.State.READY) {
            Log.debug { "App not ready yet, not showing login" }
            return
        }
        // Present the Login view
        activity.startActivity(Intent(activity, LoginActivity::class.java))
    }
}
