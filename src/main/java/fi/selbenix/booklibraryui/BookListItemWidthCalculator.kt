/*
 * Tracks how wide each book list item should be and tells a listener when that width changes.
 * Horizontal lists keep a fixed small width; vertical lists watch global layout of the given view
 * and recompute a two-column width from its measured width, capped at the big item width.
 */
package fi.selbenix.booklibraryui

import android.view.View
import android.view.ViewTreeObserver

import fi.selbenix.booklibraryui.adapters.BookListAdapter

class BookListItemWidthCalculator(private val view: View, val listType: BookListAdapter.ListType) {

    interface Listener {
        fun onItemSizeChanged()
    }

    /**
     * Notified only when a relayout actually produces a different itemWidth.
     */
    var listener: Listener? = null

    private val padding = view.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_padding_side)
    private val maxWidth = view.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_width_big)
    /**
     * Last measured view width; starts at 0 so the first real layout always triggers a
     * recalculation.
     */
    private var viewWidth = 0
    var itemWidth = if (listType == BookListAdapter.ListType.VERTICAL) {
        view.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_width_big)
    } else {
        view.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_width_small)
    }
        private set
    /**
     * Computed once from the initial itemWidth; later changes to itemWidth do not update it.
     */
    val itemWidthWithPadding = itemWidth + padding * 2

    /**
     * Held in a field so onDestroy can remove the exact same listener instance.
     */
    private val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { layoutUpdated() }

    /**
     * Needs to be called when the owning view goes away, since vertical lists register this
     * listener in init.
     */
    fun onDestroy() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    init {
        if (listType == BookListAdapter.ListType.VERTICAL) {
            view.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
        }
    }

    private fun layoutUpdated() {
        val currentViewWidth = view.width
        // Skips unchanged widths and widths that do not exceed the two side paddings.
        if (currentViewWidth != viewWidth && currentViewWidth > padding*2) {
            val newItemWidth = calculateItemWidth(currentViewWidth)
            if (newItemWidth != itemWidth) {
                itemWidth = newItemWidth
                listener?.onItemSizeChanged()
            }
            // Stored even when the item width did not change, so the same view width is not
            // recomputed on the next layout pass.
            viewWidth = currentViewWidth
        }
    }

    private fun calculateItemWidth(viewWidth: Int): Int {
        // Two items side by side
        val bigWidthVersion = (viewWidth - padding*4) / 2
        // Caps the result at maxWidth, so with a max of 400 the 468 above becomes 400.
        return if (bigWidthVersion > maxWidth) {
            maxWidth // big size since given width > max width
        }
        else {
            bigWidthVersion
        }
    }
}
