/*
 * ReducerStore runs each sent action through the reducer, publishes the old and new value pair,
 * stores the new value, then runs the returned effects with send as their callback.
 */
package fi.selbenix.common.reducerstore

import android.os.Looper
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

public class ReducerStore<Value, Action>(
    private val initialValue: Value,
    private val reducer: Reducer<Value, Action>,
    private val requiredLooper: Looper? = null,
    private var value: Value = initialValue,
    private val valuePublisher: PublishSubject<StoreValueChange<Value>> = PublishSubject.create(),
) {
    public fun send(action: Action) {
        // When a looper is required, calling from any other looper throws before any state
        // changes.
        if (requiredLooper != null && Looper.myLooper() != requiredLooper) {
            throw AssertionError("Wrong looper: Expected $requiredLooper, got ${Looper.myLooper()}))")
        }
        val (newValue, effects) = reducer.run(value, action)
        updateValue(newValue)
        // An effect that sends right away triggers a nested send before the remaining effects run.
        effects.forEach { it.run(::send) }
    }

    private fun updateValue(value: Value) {
        // Publishing precedes the assignment, so subscribers reading currentValue still see the
        // old value.
        valuePublisher.onNext(StoreValueChange(this.value, value))
        this.value = value
    }

    public val valueObservable: Observable<StoreValueChange<Value>> get() = valuePublisher
    public val currentValue: Value get() = value
}
