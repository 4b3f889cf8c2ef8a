/*
 * Fills a book's rating badge, made of a container, a label and a star icon, for either the list
 * or the composition layout. The rating is looked up through the wrapped optional provider. The
 * container is hidden when there is no provider or no rating for the guid. The user's own rating
 * takes priority and is shown with the "rated" colour and star. Otherwise the summary's formatted
 * mean is shown with the "not rated" colour and star. If a rating exists but both fields are null,
 * the container is made visible and the label and icon are left as they were.
 */
package fi.selbenix.booklibraryui.ratings

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.extensions.richieGetDrawable
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper

object RatingViewHelper {

  fun setImagesAndResourcesIfNeeded(
    ratingsProvider: ProviderSingleWrapper<Optional<RatingsProvider>>,
    guid: Guid,
    type: Type,
    container: View,
    label: TextView,
    icon: ImageView) {
    // This is null when the wrapper returns null, the optional is empty, or the provider has no
    // rating for this guid.
    val rating = ratingsProvider.get()?.value?.rating(guid)
    if (rating != null) {
      container.visibility = View.VISIBLE
      val resources = container.resources

      if (rating.userRating != null) {
        label.text = rating.userRating.toString()
        label.setTextColor(ResourcesCompat.getColor(resources, R.color.booklibraryuiBookListItemRatingRated, null))
        icon.setImageDrawable(drawable(type, resources, true))
      } else if (rating.summary != null) {
        label.text = rating.summary.formattedMean
        label.setTextColor(ResourcesCompat.getColor(resources, R.color.booklibraryuiBookListItemRatingNotRated, null))
        icon.setImageDrawable(drawable(type, resources, false))
      }
      return
    }

    container.visibility = View.GONE
  }

  /**
   * Maps the layout type and the rated flag to one of four star drawables.
   */
  private fun drawable(type: Type, resources: Resources, isRated: Boolean): Drawable? = resources.richieGetDrawable(when (type) {
    RatingViewHelper.Type.LIST_ITEM -> if (isRated) R.drawable.booklibraryui_book_list_item_rating_star_rated else R.drawable.booklibraryui_book_list_item_rating_star_not_rated
    RatingViewHelper.Type.COMPOSITION -> if (isRated) R.drawable.booklibraryui_composition_item_rating_star_rated else R.drawable.booklibraryui_composition_item_rating_star_not_rated
  })

  enum class Type {
    COMPOSITION,
    LIST_ITEM
  }
}
