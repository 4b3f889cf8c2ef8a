/*
 * Chooses, for each issue, the highest-priority variant from an ordered list of preferred names
 * while a parser streams variants. Index 0 is the most preferred. matchedVariantIndex holds the
 * best match seen so far, so reset must be called between issues or an earlier match keeps
 * blocking lower-priority variants.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.editions.internal.io.IssuesJsonStreamParser
import fi.selbenix.editions.internal.model.RemoteIssue
import fi.selbenix.maggio.reader.model.VariantConfigurator

/**
 * Used to decide what [fi.selbenix.editions.internal.model.RemoteIssue.Variant] should be used.
 */
class IssueResourceSelector private constructor(private val preferredVariants: Array<String>) :
    IssuesJsonStreamParser.VariantSelector {
    /**
     * -1 means no variant has matched yet.
     */
    private var matchedVariantIndex = -1

    override fun onVariant(issue: RemoteIssue, variant: RemoteIssue.Variant) {
        // Index 0 cannot be beaten, so later variants are skipped.
        if (matchedVariantIndex == 0) {
            return
        }

        val preferredVariantsSize = preferredVariants.size
        for (i in 0 until preferredVariantsSize) {
            // With list [a, b, c] and b matched (index 1), a "c" variant returns at i=2 and b is
            // kept, while a later "a" matches at i=0 and replaces it.
            if (matchedVariantIndex != -1 && i > matchedVariantIndex) {
                return
            }

            if (preferredVariants[i].equals(variant.name, ignoreCase = true)) {
                matchedVariantIndex = i
                // Stores a new Variant built from the parsed one rather than the parsed instance.
                issue.variant = RemoteIssue.Variant(variant)
                return
            }
        }
    }

    /**
     * Case-insensitive, like onVariant, so the parser can skip variants that are not in the list
     * at all.
     */
    override fun shouldParseVariant(variantName: String): Boolean = preferredVariants.any { it.equals(variantName, ignoreCase = true) }

    override fun reset() {
        matchedVariantIndex = -1
    }

    companion object {
        /**
         * `context` is used to determine prioritized list of supported variants.
         */
        @JvmStatic
        fun from(context: Context) =
            IssueResourceSelector(VariantConfigurator.buildPrioritizedSupportedVariantsList(context))
    }
}
