/*
 * Sets or clears an ImageView's tint from a raw ARGB color or from a color resource, and a null
 * argument removes the tint. Below Lollipop both functions do nothing, since imageTintList is only
 * set on API 21 and up.
 */
package fi.selbenix.booklibraryui.extensions

import android.content.res.ColorStateList
import android.os.Build
import android.widget.ImageView
import androidx.core.content.ContextCompat

fun ImageView.setTintColorFromInt(color: Int?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (color != null) {
            imageTintList = ColorStateList.valueOf(color)
        } else {
            imageTintList = null
        }
    }
}

fun ImageView.setTintColorFromResource(id: Int?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (id != null) {
            imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, id))
        } else {
            imageTintList = null
        }
    }
}
