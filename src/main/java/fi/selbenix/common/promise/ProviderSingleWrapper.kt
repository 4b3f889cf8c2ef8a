/*
 * Holds a value set once in a SingleSubject, and later set calls are ignored. The block form of
 * get runs when the value arrives; the plain form returns null until then.
 */
package fi.selbenix.common.promise

import fi.selbenix.rxjava.SingleSource
import fi.selbenix.rxjava.functions.Consumer
import fi.selbenix.rxjava.subjects.SingleSubject

class ProviderSingleWrapper<T : Any> {

    private val single: SingleSubject<T> = SingleSubject.create()
    val singleSource: SingleSource<T> = single

    val isSet: Boolean
        get() = single.hasValue()

    fun set(value: T) {
        single.onSuccess(value)
    }

    // Calls block once the value has been set.
    fun get(block: (value: T) -> Unit) {
        single.subscribe(Consumer { value -> block(value) })
    }

    fun get(): T? {
        // hasValue is checked first, so blockingGet returns at once instead of waiting.
        return if (single.hasValue()) single.blockingGet() else null
    }
}
