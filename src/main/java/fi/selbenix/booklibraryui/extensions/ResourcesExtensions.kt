/*
 * Loads a drawable with the theme-aware getDrawable on Lollipop and later, and with the
 * one-argument form before that. Any exception is logged and turned into a null result.
 */
package fi.selbenix.booklibraryui.extensions

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import fi.selbenix.common.Log

@Suppress("DEPRECATION")
fun Resources.richieGetDrawable(resourceId: Int, theme: Resources.Theme? = null): Drawable? {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getDrawable(resourceId, theme)
        } else {
            this.getDrawable(resourceId)
        }
    }
    catch (e: Exception) {
        Log.error(e)
        null
    }
}
