/*
 * Exposes customer recommendations as a Single list of recommendation groups. It delegates to the
 * customer RecommendationsNetworking and unwraps the response's results list.
 */
package fi.selbenix.booklibraryui.recommendations

import fi.selbenix.booklibrary.feed.RecommendationsRequests
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

class RecommendationsProvider internal constructor(
    private val customerRecommendationsNetworking: RecommendationsNetworking?,
    private val productRecommendationsNetworking: RecommendationsNetworking?,
) {
    fun customerRecommendations(recommendations: RecommendationsRequests): Single<List<Recommendations>> {
        val single = SingleSubject.create<List<Recommendations>>()

        return customerRecommendationsNetworking?.let { networking ->
            networking.recommendations(recommendations)
                .map {
                    it.results
                }
        } ?: run {
            // With no customer networking configured, the local subject is errored and returned
            // instead of throwing.
            single.onError(Exception("no networking available for customer recommendations"))
            single
        }
    }
}
