/*
 * Filters text going into an editable field so that only letters and digits are ever inserted.
 */
package fi.selbenix.maggio.reader.crosswords

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets only letters and digits through.
 */
class AlphaNumericInputFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val kept = source.subSequence(start, end).filter { it.isLetterOrDigit() }
        // Null tells Android to keep the insertion unchanged; otherwise an insertion of "a-1" is
        // replaced by "a1".
        return if (kept.length == end - start) null else kept
    }
}
