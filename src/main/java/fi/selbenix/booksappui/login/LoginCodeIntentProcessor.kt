package fi.selbenix.booksappui.login

import android.content.Intent

/**
 * Reads the one-time login code from a code link, e.g. https://host/login?code=123456.
 */
object LoginCodeIntentProcessor {
    /**
     * Null when the intent has no link or the link has no code.
     */
    fun code(intent: Intent?): String? = intent?.data?.getQueryParameter("code")
}
