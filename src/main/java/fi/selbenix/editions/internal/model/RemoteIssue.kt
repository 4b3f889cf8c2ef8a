/*
 * Plain holder built by IssuesJsonStreamParser; every field is fixed at construction except
 * variant.
 */
package fi.selbenix.editions.internal.model

import java.util.Date

/**
 * An issue as the issue list describes it, with the variant chosen for this device.
 */
class RemoteIssue(
    val guid: String,
    val productTag: String,
    val productName: String,
    val organizationTag: String?,
    val publishDate: Date,
    val isAvailableFree: Boolean
) {
    /**
     * parseIssue itself leaves this null.
     */
    var variant: Variant? = null

    /**
     * One of the issue's content variants, e.g. for phones or tablets.
     */
    class Variant(val name: String) {
        /**
         * Copies the name into a new Variant instance.
         */
        constructor(other: Variant) : this(other.name)
    }
}
