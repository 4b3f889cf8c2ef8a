/*
 * Shows category names in a RecyclerView, optionally preceded by a title row that cannot be
 * clicked. Each category row is drawn through LinkListItemHelper, which receives the click
 * callback and the category name. Resource flags read once at construction decide whether the
 * title row and a top divider appear. setCategories replaces the list and redraws every row.
 * Position arithmetic in the binding and counting methods shifts by one whenever the title row is
 * shown.
 */
package fi.selbenix.booklibraryui.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.LinkListItemHelper
import fi.selbenix.booklibraryui.R

class AllBooksCategoryListAdapter(
  private val layoutInflater: LayoutInflater,
  categoryListIconProvider: CategoryListIconProvider?,
  private val onClickListener: (String) -> Unit
) : RecyclerView.Adapter<BookLibraryListViewHolder>() {
  enum class Type {
    HEADER,
    ITEM;
  }

  private var categories: List<String>? = null
  private val titleFont: Typeface?
  private val showCategoryListTitle: Boolean
  private val showTopDivider: Boolean
  private val linkListItemHelper: LinkListItemHelper

  init {
    // If loading the title font throws, the title falls back to the default typeface.
    titleFont = try {
      ResourcesCompat.getFont(layoutInflater.context, R.font.booklibraryui_category_list_title)
    } catch (e: Exception) {
      Typeface.DEFAULT
    }
    showCategoryListTitle = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_show_category_list_title)
    showTopDivider = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_show_category_list_top_divider)
    linkListItemHelper = LinkListItemHelper(layoutInflater.context, categoryListIconProvider)
  }

  /**
   * Header and category rows share one layout, and the header restyles it. Because the header has
   * its own view type, a holder restyled as the header is not reused for category rows.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookLibraryListViewHolder =
    layoutInflater.inflate(R.layout.booklibraryui_category_list_item, parent, false).let { BookLibraryListViewHolder(it) }

  fun setCategories(categories: List<String>?) {
    this.categories = categories
    notifyDataSetChanged()
  }

  override fun onBindViewHolder(holder: BookLibraryListViewHolder, position: Int) {
    val context = layoutInflater.context
    if (position == 0 && showCategoryListTitle) {
      holder.view.findViewById<TextView>(R.id.categoryListItem).text = context.getString(R.string.booklibraryui_categories)
      holder.view.findViewById<TextView>(R.id.categoryListItem).setTextColor(context.resources.getColor(R.color.booklibraryuiColorPrimaryDark))
      holder.view.findViewById<TextView>(R.id.categoryListItem).typeface = titleFont
      holder.view.findViewById<ImageView>(R.id.categoryListItemArrow).visibility = View.GONE
      holder.view.isClickable = false
      holder.view.isFocusable = false
      holder.view.setOnClickListener(null)
      holder.view.background = null
      holder.view.findViewById<LinearLayout>(R.id.booklibraryui_category_list_item_divider).visibility = View.INVISIBLE
    } else {
      // With the title shown, position 1 maps to category index 0.
      val index = if (showCategoryListTitle) position - 1 else position
      // The top divider can appear only on the first category row.
      val showTopLine = position == (if (showCategoryListTitle) 1 else 0) && showTopDivider
      // With the title and 3 categories, rows sit at positions 1 to 3, and only position 3 (the
      // last row) omits the bottom line. Without the title, positions run from 0 to 2, so every
      // row keeps its bottom line.
      val showBottomLine = categories == null || position != categories?.size
      val category = categories?.get(index) ?: ""
      linkListItemHelper.updateView(context, holder, showTopLine, false, showBottomLine, true, category, category, onClickListener)
    }
  }

  override fun getItemCount(): Int {
    val categoryCount = categories?.size ?: 0
    val totalCount = categoryCount + if (showCategoryListTitle) 1 else 0
    // A null or empty list gives zero rows, so the title is hidden too. With 3 categories and the
    // title shown, the count is 4.
    return if (categoryCount > 0) totalCount else 0
  }

  /**
   * Only position 0 is given the header type, and only when the title is shown.
   */
  override fun getItemViewType(position: Int): Int = if (position == 0 && showCategoryListTitle) Type.HEADER.ordinal else Type.ITEM.ordinal
}
