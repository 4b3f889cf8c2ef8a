/*
 * Promise-style helpers over Singles: fromClosure bridges callback code into a Single, and all
 * waits for a list of Singles together.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.Log
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleSource
import fi.selbenix.rxjava.subjects.SingleSubject

object Singles {
    /**
     * Runs the closure at once, like a promise; the Single keeps its first result for every
     * subscriber.
     */
    fun <T : Any> fromClosure(closure: (fulfill: (T) -> Unit, reject: (Throwable) -> Unit) -> Unit): Single<T> {
        val subject = SingleSubject.create<T>()
        try {
            closure({ subject.onSuccess(it) }, { subject.onError(it) })
        } catch (e: Exception) {
            // A throw from the closure rejects the Single instead of escaping to the caller.
            subject.onError(e)
        }
        return subject
    }

    /**
     * Calls completion with the results in the order of singles once every one has succeeded. A
     * failure is logged and completion is not called.
     */
    fun all(singles: List<SingleSource<*>>, completion: (List<Any?>) -> Unit) {
        // The cast lets zip take the mixed list. Each result comes back as Any, so the caller
        // casts by position.
        @Suppress("UNCHECKED_CAST")
        Single.zip(singles as List<SingleSource<Any>>) { results -> results.toList() }
            .subscribe({ completion(it) }, { Log.error(it) })
    }
}
