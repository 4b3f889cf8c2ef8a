/*
 * Binds a recycled list row as a tappable link, setting its title, font, colour, ripple
 * background, divider visibility, top margin and optional icon. The font and divider margin are
 * resolved once in the constructor and reused for every row. updateView sets each property in both
 * branches, so a recycled holder carries nothing over from its previous row. setIcon runs last and
 * depends on the optional icon provider.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.booklibraryui.adapters.BookLibraryListViewHolder

class LinkListItemHelper(context: Context, private val categoryListIconProvider: CategoryListIconProvider?) {
    /**
     * Falls back to the default typeface if loading the font resource throws, so construction does
     * not fail on an unloadable font.
     */
    private val itemFont = try {
        ResourcesCompat.getFont(context, R.font.booklibraryui_category_list_item)
    } catch (e: Exception) {
        Typeface.DEFAULT
    }
    private val topDividerMargin = context.resources.getDimensionPixelSize(R.dimen.booklibraryui_detail_divider_top_margin)

    fun updateView(context: Context,
                   holder: BookLibraryListViewHolder,
                   showTopDivider:
                   Boolean, addMarginForTopDivider: Boolean,
                   showBottomDivider: Boolean,
                   showGenericIconIfIdentifierIsNull: Boolean, linkTitle: String,
                   linkIconIdentifier: String?,
                   onClickListener: (String) -> Unit) {

        // The cast assumes the row's parent is a RecyclerView, and the margins below are changed
        // on this params object in place.
        val params = holder.view.layoutParams as RecyclerView.LayoutParams

        if (showTopDivider) {
            holder.view.findViewById<LinearLayout>(R.id.booklibraryui_category_list_item_top_divider).visibility = VISIBLE

            if (addMarginForTopDivider) {
                params.topMargin = topDividerMargin
            }
            else {
                params.topMargin = 0
            }
        }
        else {
            // GONE removes the divider's space, and the margin is zeroed because there is no
            // divider to offset.
            holder.view.findViewById<LinearLayout>(R.id.booklibraryui_category_list_item_top_divider).visibility = GONE
            params.topMargin = 0
        }

        holder.view.findViewById<TextView>(R.id.categoryListItem).text = linkTitle
        holder.view.findViewById<TextView>(R.id.categoryListItem).setTextColor(ResourcesCompat.getColor(context.resources, R.color.booklibraryuiCategoryListItemColor, null))
        holder.view.findViewById<TextView>(R.id.categoryListItem).typeface = itemFont
        holder.view.findViewById<ImageView>(R.id.categoryListItemArrow).visibility = VISIBLE
        holder.view.isClickable = true
        holder.view.isFocusable = true

        val outValue = TypedValue()
        // Resolves the theme's selectable-item background to a drawable resource id so the row
        // shows the platform's press feedback.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        holder.view.setBackgroundResource(outValue.resourceId)

        // The callback receives the title rather than a position, so callers identify the link by
        // its text.
        holder.view.setOnClickListener {
            onClickListener(linkTitle)
        }

        if (showBottomDivider) {
            holder.view.findViewById<LinearLayout>(R.id.booklibraryui_category_list_item_divider).visibility = VISIBLE
        } else {
            // INVISIBLE keeps the bottom divider's space, so rows keep the same height whether it
            // shows or not, unlike the top divider.
            holder.view.findViewById<LinearLayout>(R.id.booklibraryui_category_list_item_divider).visibility = INVISIBLE
        }

        setIcon(holder, showGenericIconIfIdentifierIsNull, linkIconIdentifier)
    }

    private fun setIcon(holder: BookLibraryListViewHolder, showGenericIconIfIdentifierIsNull: Boolean, linkIconIdentifier: String?) {
        categoryListIconProvider?.let {
            // Equivalent to showing the icon when an identifier exists or the generic flag is set.
            // For example, a null identifier with the flag true passes null to iconForCategory,
            // while a null identifier with the flag false hides the icon.
            if ((linkIconIdentifier == null && showGenericIconIfIdentifierIsNull) || linkIconIdentifier != null) {
                holder.view.findViewById<ImageView>(R.id.booklibraryuiCategoryListItemIcon).visibility =  VISIBLE
                holder.view.findViewById<ImageView>(R.id.booklibraryuiCategoryListItemIcon).setImageResource(categoryListIconProvider.iconForCategory(linkIconIdentifier))
            } else {
                holder.view.findViewById<ImageView>(R.id.booklibraryuiCategoryListItemIcon).visibility =  GONE
            }
        } ?: run {
            holder.view.findViewById<ImageView>(R.id.booklibraryuiCategoryListItemIcon).visibility = GONE
        }
    }
}
