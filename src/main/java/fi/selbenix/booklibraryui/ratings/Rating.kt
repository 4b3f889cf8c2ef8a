/*
 * Pairs a book's aggregate rating summary with the user's own rating.
 */
package fi.selbenix.booklibraryui.ratings

data class Rating(
  val summary: RatingsSummary?,
  val userRating: Int?
)
