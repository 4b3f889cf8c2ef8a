/*
 * Checks ReducerStore on the main looper. Actions are reduced in order, the actions of effects are
 * reduced too, and a send from a thread without that looper is refused.
 */
package fi.selbenix.common.reducerstore

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ReducerStoreTest {
    private sealed class Action {
        object Increment : Action()
        object IncrementTwice : Action()
    }

    private val reducer = Reducer<Int, Action> { value, action ->
        when (action) {
            Action.Increment -> Pair(value + 1, emptyList())
            // Leaves the value unchanged and returns two effects, each sending Increment.
            Action.IncrementTwice -> Pair(value, listOf(Effect.action(Action.Increment), Effect.action(Action.Increment)))
        }
    }

    @Test
    fun reducesActionsAndTheActionsOfTheirEffects() {
        val store = ReducerStore(0, reducer.logging(), Looper.getMainLooper())
        val changes = mutableListOf<StoreValueChange<Int>>()
        store.valueObservable.subscribe { changes += it }

        store.send(Action.Increment)
        store.send(Action.IncrementTwice)

        assertEquals(3, store.currentValue)
        // Every reduced action emits a change, even IncrementTwice's unchanged 1 to 1, and the
        // effects' actions are reduced before these assertions run.
        assertEquals(listOf(0 to 1, 1 to 1, 1 to 2, 2 to 3), changes.map { it.old to it.new })
    }

    @Test
    fun refusesActionsFromAnotherLooper() {
        val store = ReducerStore(0, reducer, Looper.getMainLooper())
        var error: Throwable? = null
        // The plain thread has no looper; its AssertionError is caught, and the value stays 0.
        thread { error = runCatching { store.send(Action.Increment) }.exceptionOrNull() }.join()

        assertTrue(error is AssertionError)
        assertEquals(0, store.currentValue)
    }
}
