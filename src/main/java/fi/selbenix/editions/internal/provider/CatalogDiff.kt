/*
 * Models a catalog diff response: the issues hash the diff starts from, the hash it produces, and
 * the ordered operations that lead from one to the other. fromData parses the response with one
 * lazily created, shared Gson. If parsing throws, it logs the error and returns null.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log

internal data class CatalogDiff(
    @field:SerializedName("issues_hash")
    val issuesHash: String,
    @field:SerializedName("previous_issues_hash")
    val previousIssuesHash: String,
    @field:SerializedName("issues_diff")
    val diff: Array<DiffOperation>) {

    companion object {
        private val gson: Gson by lazy { Gson() }

        fun fromData(json: String): CatalogDiff? {

            var result: CatalogDiff? = null

            try {
                result = gson.fromJson(json, CatalogDiff::class.java)
            } catch (e: Exception) {
                Log.error("Error parsing CatalogDiff: $e")
            }

            return result
        }
    }
}
