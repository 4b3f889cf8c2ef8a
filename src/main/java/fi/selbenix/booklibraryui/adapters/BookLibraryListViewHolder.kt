package fi.selbenix.booklibraryui.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A list row; the binding code looks its views up in view.
 */
class BookLibraryListViewHolder(val view: View) : RecyclerView.ViewHolder(view)
