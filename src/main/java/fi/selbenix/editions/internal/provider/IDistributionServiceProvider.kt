/*
 * Factory for helpers: newPublicService takes an ETag that may be null, and newContentService
 * takes no arguments.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.editions.internal.io.DistributionServiceHelper

/**
 * Makes the helpers for the distribution service's requests.
 */
interface IDistributionServiceProvider {
    fun newPublicService(etag: String?): DistributionServiceHelper

    fun newContentService(): DistributionServiceHelper
}
