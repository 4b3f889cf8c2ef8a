/*
 * Enables or disables a possibly null image view, graying its drawable when disabled.
 */
package fi.selbenix.audiobooks

import android.graphics.Color
import android.graphics.PorterDuff
import android.widget.ImageView

fun ImageView?.setEnabledWithImageState(isEnabled: Boolean) {
    if (this == null) {
        return
    }

    setEnabled(isEnabled)

    if (isEnabled) {
        drawable.colorFilter = null
    } else {
        // SRC_IN keeps the drawable's shape but fills it with gray.
        drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)
    }
}
