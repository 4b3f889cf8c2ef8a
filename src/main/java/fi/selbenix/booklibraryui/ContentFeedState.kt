/*
 * A process-wide holder of the feed's readiness with change listeners. The three on… methods are
 * the writers. The setter drops a write equal to the current state, so listeners see each change
 * only once.
 */
package fi.selbenix.booklibraryui

/**
 * Whether the library's content feed is ready to be shown. It starts as WAITING, and each change is
 * handed to the listeners on the caller's thread.
 */
object ContentFeedState {
    enum class State {
        READY, WAITING, FAILED
    }

    /**
     * A set, so adding the same lambda instance twice registers it once, and removing it needs
     * that same instance.
     */
    private val listeners = mutableSetOf<(State) -> Unit>()

    var contentFeedState: State = State.WAITING
        set(value) {
            if (field == value) {
                return
            }
            field = value
            // Iterating over a copy lets a listener add or remove listeners, itself included,
            // while the notification runs.
            listeners.toSet().forEach { it(value) }
        }

    val state: State
        get() = contentFeedState

    fun addListener(listener: (State) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (State) -> Unit) {
        listeners.remove(listener)
    }

    fun onContentFeedReady() {
        contentFeedState = State.READY
    }

    fun onContentFeedFetchFailed() {
        contentFeedState = State.FAILED
    }

    fun onContentFeedWaitingForUpdate() {
        contentFeedState = State.WAITING
    }
}
