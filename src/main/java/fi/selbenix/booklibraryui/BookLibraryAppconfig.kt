/*
 * Gson-mapped appconfig holding optional extra categories, each a display name plus name; a
 * missing extra_categories key yields null.
 */
package fi.selbenix.booklibraryui

import com.google.gson.annotations.SerializedName

data class BookLibraryAppconfig(
    @SerializedName("extra_categories")
    val extraCategories: List<Category>?,
) {
    data class Category(
        @SerializedName("display_name")
        val displayName: String,
        @SerializedName("name")
        val name: String,
    )
}
