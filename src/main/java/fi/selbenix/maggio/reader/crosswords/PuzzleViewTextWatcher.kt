/*
 * Trims the puzzle's edit text and reports each change to a callback. The watcher detaches itself
 * while rewriting the field, so its own setText does not call it again, then reports the field's
 * resulting text.
 */
package fi.selbenix.maggio.reader.crosswords

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import java.lang.ref.WeakReference

/**
 *  This is a helper class for handling the text in the puzzle's edit text.
 *  When more than one character ends up in the field, only the last one is kept.
 */
class PuzzleViewTextWatcher(edit : AppCompatEditText, textChangedCallback : (String) -> Unit) : TextWatcher {

    private val textChangedCallback : (String) -> Unit
    /**
     * Held weakly so the watcher does not keep the edit text alive.
     */
    private val editText : WeakReference<AppCompatEditText>

    init {
        this.editText = WeakReference<AppCompatEditText>(edit)
        this.textChangedCallback = textChangedCallback
    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        val et = editText.get()
        // Changes made while the field lacks focus are not trimmed or reported.
        if (et != null && !et.hasFocus()) {
            return
        }

        // Keep only the last character
        if (text != null && text.length >= 2) {
            editText.get()?.removeTextChangedListener(this)
            editText.get()?.setText(text.toString().substring(text.length - 1, text.length))
            editText.get()?.setSelection(1)
            editText.get()?.addTextChangedListener(this)
        }

        if (text != null) {
            // Reports the field after trimming, not the raw text; for example, typing B after A
            // gives AB, then B is reported.
            textChangedCallback(editText.get()?.text.toString())
        }
    }

    override fun afterTextChanged(text: Editable?) {

    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

    }

}
