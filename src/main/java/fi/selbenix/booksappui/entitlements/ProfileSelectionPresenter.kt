/*
 * Builds one tappable row per subaccount inside the container found in the given view, and returns
 * a Single that the rows' click listeners complete with the tapped subaccount. Each row is
 * inflated from a shared list-item layout. Its arrow is hidden, and it gets a profile icon and the
 * theme's selectable background. With an empty list, no rows are added and nothing here ever
 * completes the Single.
 */
package fi.selbenix.booksappui.entitlements

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import fi.selbenix.booksappui.R
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

class ProfileSelectionPresenter {
    fun present(view: View, subaccounts: List<AlpoEntitlementsResponse.Subaccount>): Single<AlpoEntitlementsResponse.Subaccount> {
        val singleSubject = SingleSubject.create<AlpoEntitlementsResponse.Subaccount>()
        val layoutInflater = LayoutInflater.from(view.context)

        val themeSelectableItemBackground = TypedValue()
        // Resolved once before the loop, with references followed, so that resourceId holds a
        // drawable id that every row reuses as its pressed-state background.
        view.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, themeSelectableItemBackground, true)

        subaccounts.forEachIndexed { index, subaccount ->
            val profileItemView = layoutInflater.inflate(R.layout.booklibraryui_category_list_item, null)

            val topDivider = profileItemView.findViewById<LinearLayout>(R.id.booklibraryui_category_list_item_top_divider)
            // Only the row at index 0 shows the top divider, so the list has one divider above it
            // and none between rows.
            topDivider.visibility = if (index == 0) View.VISIBLE else View.GONE

            val profileArrow = profileItemView.findViewById<ImageView>(R.id.categoryListItemArrow)
            profileArrow.visibility = View.GONE

            val profileName = profileItemView.findViewById<TextView>(R.id.categoryListItem)
            // The primary account's nickname is wrapped in a formatted string resource, while
            // other accounts show the bare nickname.
            profileName.text = if (subaccount.primary) {
                view.context.getString(R.string.profile_selection_primary_user, subaccount.nickname)
            } else {
                subaccount.nickname
            }

            val profileIcon = profileItemView.findViewById<ImageView>(R.id.booklibraryuiCategoryListItemIcon)
            profileIcon.setImageResource(R.drawable.booksappui_profile_selection_icon)
            profileIcon.visibility = View.VISIBLE

            profileItemView.setOnClickListener {
                singleSubject.onSuccess(subaccount)
            }

            profileItemView.setBackgroundResource(themeSelectableItemBackground.resourceId)

            // Rows are appended in list order, so the on-screen order matches the subaccounts
            // list.
            val profileContainer = view.findViewById<LinearLayout>(R.id.profile_selection_account_container)
            profileContainer.addView(profileItemView)
        }

        return singleSubject
    }
}
