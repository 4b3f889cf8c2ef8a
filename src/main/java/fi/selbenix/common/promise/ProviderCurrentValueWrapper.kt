/*
 * Keeps the latest value in a BehaviorSubject. Observers of observable get the current value and
 * every later update; isSet reports whether update has ever run.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.subjects.BehaviorSubject

class ProviderCurrentValueWrapper<T : Any> {

    private val subject: BehaviorSubject<T> = BehaviorSubject.create()
    val observable: CurrentValueObservable<T> = CurrentValueObservable(subject)

    fun isSet(): Boolean {
        return subject.hasValue()
    }

    // Null until the first update.
    fun getValue(): T? {
        return subject.value
    }

    fun update(value: T) {
        subject.onNext(value)
    }
}
