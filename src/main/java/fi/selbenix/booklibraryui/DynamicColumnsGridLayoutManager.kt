/*
 * A GridLayoutManager that works out its span count again before each layout pass, using the width
 * inside the padding.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A grid with as many columns as fit in its width at maxColumnWidth pixels each, and at least one.
 * For example, a width of 1000 and a maxColumnWidth of 300 give three columns.
 */
class DynamicColumnsGridLayoutManager(context: Context?) : GridLayoutManager(context, 1) {
    /**
     * At 0 the span count is never changed and stays at the 1 it started with.
     */
    var maxColumnWidth: Int = 0

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        // A width of 1080 with 40 px of padding on each side leaves 1000 px.
        val totalSpace = width - paddingLeft - paddingRight
        // Before the first measure the width is 0, and the column count is left as it was.
        if (maxColumnWidth > 0 && totalSpace > 0) {
            // Integer division rounds down, so 1000 / 300 gives 3. maxOf keeps 1 when a column is
            // wider than the space, as 200 / 300 gives 0.
            spanCount = maxOf(1, totalSpace / maxColumnWidth)
        }
        super.onLayoutChildren(recycler, state)
    }
}
