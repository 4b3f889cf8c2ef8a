/*
 * An edit text for a puzzle box that wraps the keyboard's input connection, so delete and tab key
 * presses reach a listener. Only key-down events trigger the listener, and every event is still
 * passed to the wrapped connection, so normal editing goes ahead.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import androidx.appcompat.widget.AppCompatEditText

@Suppress("ViewConstructor")
internal class PuzzleBoxTextView(
    context: Context,
    private val listener: PuzzleBoxTextViewListener,
) : AppCompatEditText(context) {

    override fun onCreateInputConnection(outAttrs: EditorInfo): android.view.inputmethod.InputConnection {
        val connection = super.onCreateInputConnection(outAttrs)
        // The super call may return null, and the wrapper accepts a null target.
        return InputConnection(connection, true)
    }

    private inner class InputConnection(target: android.view.inputmethod.InputConnection?, mutable: Boolean) :
        InputConnectionWrapper(target, mutable) {

        override fun sendKeyEvent(event: KeyEvent): Boolean {
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DEL -> listener.goBack()
                    KeyEvent.KEYCODE_TAB -> listener.switchOrientation()
                }
            }
            // The event is forwarded after the listener call, so a delete both moves back and
            // reaches the editor.
            return super.sendKeyEvent(event)
        }
    }

    interface PuzzleBoxTextViewListener {
        fun switchOrientation()
        fun goBack()
    }
}
