/*
 * Builds a composition view model from the book library and publishes it through a behavior
 * subject. It then fetches recommendations for the composition's members in the background and, if
 * any of the fetched lists is non-empty, publishes a second view model built with them. The
 * latestViewModel subject and the waitingForRecommendations flag are shared between calls to
 * viewModel. A repeat request for the same composition while recommendations are still loading
 * gets the pending subject back instead of starting a new fetch.
 */
package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibrary.feed.CompositionDescription
import fi.selbenix.booklibrary.feed.CompositionMember
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.recommendations.Recommendations
import fi.selbenix.booklibraryui.recommendations.RecommendationsProvider
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.Singles
import fi.selbenix.rxjava.functions.BiConsumer
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.SingleSubject

class CompositionViewModelProvider(private val compositionName: String) {
    /**
     * Subject most recently given an initial view model; getViewModel reads its current value and
     * viewModel compares against it before reusing it.
     */
    private var latestViewModel: BehaviorSubject<CompositionViewModel>? = null
    /**
     * Set to true right after the initial view model is sent and cleared when the recommendations
     * single reports success or error.
     */
    private var waitingForRecommendations = false
    private val recommendationsProvider: ProviderSingleWrapper<Optional<RecommendationsProvider>> = Provider.recommendationsProvider

    /**
     * Null until some call to viewModel has published an initial view model.
     */
    fun getViewModel() = latestViewModel?.value

    fun viewModel(
        bookLibrary: BookLibrary,
        isPodcastItemEnabled: Boolean = false,
        addHeaderItem: Boolean = false
    ): CurrentValueObservable<CompositionViewModel> {
        // May be null; then the returned subject stays empty, latestViewModel is not replaced and
        // no recommendations are requested.
        val initialViewModel = CompositionViewModel.fromLibrary(bookLibrary, compositionName, isPodcastItemEnabled, addHeaderItem)

        // Reuse the pending subject while recommendations for the same composition are still loading
        if (latestViewModel != null && waitingForRecommendations && initialViewModel?.composition == latestViewModel!!.value.composition) {
            // First update already sent, and second update will follow
            return CurrentValueObservable(latestViewModel!!)
        }

        val viewModels = BehaviorSubject.create<CompositionViewModel>()
        if (initialViewModel != null) { // Send the initial view model before recommendations arrive
            latestViewModel = viewModels
            viewModels.onNext(initialViewModel)
            // Set before the fetch starts, so a call made while the fetch is still running can
            // reuse this subject.
            waitingForRecommendations = true
            fetchRecommendations(initialViewModel.composition)
                .subscribe(BiConsumer { recommendations, e ->
                    waitingForRecommendations = false
                    // Only a success with at least one non-empty inner list produces a second
                    // emission; for example [[], []] leaves the initial view model as the final
                    // value.
                    if (hasRecommendations(recommendations)) {
                        val recommendationsViewModel = CompositionViewModel.fromLibrary(
                            bookLibrary,
                            initialViewModel.composition,
                            recommendations,
                            isPodcastItemEnabled,
                            addHeaderItem
                        )
                        viewModels.onNext(recommendationsViewModel)
                    } else if (e is NoRequestsException) {
                        // The no-request case is expected when no member carries a recommendations
                        // request, so it is logged only at debug level.
                        Log.debug { "no recommendations requests" }
                    } else if (e != null) {
                        Log.warn(e)
                    }
                })
        }
        return CurrentValueObservable(viewModels)
    }

    /**
     * For example [[], [r]] gives true, while null (the value passed on error) gives false.
     */
    private fun hasRecommendations(recommendations: List<List<Recommendations>>?) = recommendations?.any { it.isNotEmpty() } == true

    /**
     * The subject is returned at once and completed later from the provider callback.
     */
    private fun fetchRecommendations(composition: CompositionDescription): SingleSubject<List<List<Recommendations>>> {
        val recommendations = SingleSubject.create<List<List<Recommendations>>>()
        recommendationsProvider.get {
            val provider = it.value
            if (provider != null) {
                fetchRecommendations(composition, provider, recommendations)
            } else {
                // This error reaches the subscriber in viewModel as e and is logged as a warning
                // there.
                recommendations.onError(Exception("no recommendations provider set"))
            }
        }
        return recommendations
    }

    private fun fetchRecommendations(composition: CompositionDescription, recommendationsProvider: RecommendationsProvider, single: SingleSubject<List<List<Recommendations>>>) {
        // Members without customerRecommendations are skipped, so the result lists line up with
        // the members that have a request, not with all members.
        val recommendationItems = composition.members.mapNotNull(CompositionMember::customerRecommendations)
        if (recommendationItems.isEmpty()) {
            single.onError(NoRequestsException())
            return
        }

        // onErrorReturn turns each failed request into an empty list, so one failure does not fail
        // the combined result; hasRecommendations then treats that list as empty.
        val recommendationSingles = recommendationItems.map { request ->
            recommendationsProvider.customerRecommendations(request)
                .onErrorReturn { emptyList() }
        }
        // The combined results are cast back to lists of recommendations; any exception here is
        // logged and passed to the single as an error.
        Singles.all(recommendationSingles) {
            try {
                @Suppress("UNCHECKED_CAST")
                single.onSuccess(it.map { result -> result as List<Recommendations> })
            } catch (e: Exception) {
                Log.warn(e)
                single.onError(e)
            }
        }
    }

    /**
     * Lets the subscriber tell the no-request case apart from real failures.
     */
    private class NoRequestsException : Exception()
}
