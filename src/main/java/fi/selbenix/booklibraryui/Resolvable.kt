/*
 * Puts one completion interface over two async types, so the same producer code can complete
 * either one. DeferredResolvable completes a Kovenant Deferred, and SingleResolvable completes a
 * SingleSubject.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.rxjava.subjects.SingleSubject
import nl.komponents.kovenant.Deferred

/**
 * Receives the one outcome of an operation, whatever form the caller waits on.
 */
interface Resolvable<V, E> {
    fun resolve(value: V)
    fun reject(error: E)
}

class DeferredResolvable<V, E>(private val deferred: Deferred<V, E>) : Resolvable<V, E> {
    override fun resolve(value: V) {
        deferred.resolve(value)
    }

    override fun reject(error: E) {
        deferred.reject(error)
    }
}

/**
 * Fixes the error type to Exception, and V : Any limits values to non-null types.
 */
class SingleResolvable<V : Any>(private val subject: SingleSubject<V>) : Resolvable<V, Exception> {
    override fun resolve(value: V) {
        subject.onSuccess(value)
    }

    override fun reject(error: Exception) {
        subject.onError(error)
    }
}
