/*
 * A plain ViewGroup whose owner positions the puzzle views, since onLayout itself places no child.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup

/**
 * Holds a page's puzzle views: each layout pass lays them out through onLayoutCallback, and a touch
 * that no puzzle takes asks for the focus to be dropped, then goes on to the page.
 */
@SuppressLint("ViewConstructor")
internal class PuzzlesViewContainer(
    context: Context,
    private val onLayoutCallback: () -> Unit,
    private val onLostFocusRequest: () -> Unit
) : ViewGroup(context) {

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        onLayoutCallback()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only the first event of a gesture asks, so one touch asks once.
        if (event.action == MotionEvent.ACTION_DOWN) {
            onLostFocusRequest()
        }
        // Returning false leaves the gesture unclaimed, so later events of it skip this view and
        // the down event goes on to the parent.
        return false
    }
}
