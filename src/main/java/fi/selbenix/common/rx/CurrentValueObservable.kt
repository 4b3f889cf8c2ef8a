/*
 * Wraps a BehaviorSubject so subscribers get its latest value first and value reads it at once,
 * while the private subject stays out of callers' reach for emitting.
 */
package fi.selbenix.common.rx

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * An Observable over a BehaviorSubject that also gives its current value.
 */
class CurrentValueObservable<T : Any>(private val subject: BehaviorSubject<T>) : Observable<T>() {
    val value: T
        get() = subject.value

    override fun subscribeActual(observer: Observer<in T>) {
        subject.subscribe(observer)
    }
}
