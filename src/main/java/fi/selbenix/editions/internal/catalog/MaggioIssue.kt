/*
 * Copies the remote issue's fields once, at construction, and adds mutable disk state: whether the
 * issue is on disk, whether it may be prepared, and when it was downloaded.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.editions.internal.model.RemoteIssue
import java.util.Date
import java.util.UUID

/**
 * An issue of the catalog with its state on disk.
 */
class MaggioIssue(
    remoteIssue: RemoteIssue,
    isReadyToBeDisplayed: Boolean,
    var isReadyToBePreparedForPresentation: Boolean,
    fileDate: Date?
) : CatalogEntry {
    override val guid: String = remoteIssue.guid
    /**
     * UUID.fromString throws for a guid that is not in UUID form, so such an issue cannot be
     * built.
     */
    val uuid: UUID = UUID.fromString(remoteIssue.guid)
    override val productTag: String = remoteIssue.productTag
    val productName: String = remoteIssue.productName
    val organizationTag: String? = remoteIssue.organizationTag
    override val publishDate: Date = remoteIssue.publishDate
    override val isAvailableFree: Boolean = remoteIssue.isAvailableFree

    /**
     * Starts from isReadyToBeDisplayed and may be changed afterwards, independently of that
     * constructor argument.
     */
    var onDisk: Boolean = isReadyToBeDisplayed
    var downloadDate: Date? = fileDate
}
