/*
 * Subscribe helpers for Observable, Single and Completable whose default error handler logs
 * through Log.error, plus promise-style callbacks on Single.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.Log
import fi.selbenix.rxjava.Completable
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.subjects.SingleSubject

private val logError: (Throwable) -> Unit = { Log.error(it) }

/**
 * The parameters are named and defaulted, so a caller passes only what it needs, as in
 * subscribeBy(onNext = { ... }).
 */
fun <T : Any> Observable<T>.subscribeBy(
    onError: (Throwable) -> Unit = logError,
    onComplete: () -> Unit = {},
    onNext: (T) -> Unit = {},
): Disposable = subscribe({ onNext(it) }, { onError(it) }, { onComplete() })

fun <T : Any> Single<T>.subscribeBy(
    onError: (Throwable) -> Unit = logError,
    onSuccess: (T) -> Unit = {},
): Disposable = subscribe({ onSuccess(it) }, { onError(it) })

fun Completable.subscribeBy(
    onError: (Throwable) -> Unit = logError,
    onComplete: () -> Unit = {},
): Disposable = subscribe({ onComplete() }, { onError(it) })

/**
 * The promise-style calls below subscribe at once and hand back a Single that replays the same
 * result, so they chain without running the source again.
 */
fun <T : Any> Single<T>.success(success: (T) -> Unit): Single<T> {
    val cached = cache()
    // The error callback here is empty, so this subscription ignores a failure; chain error to
    // handle it.
    cached.subscribe({ success(it) }, { })
    return cached
}

fun <T : Any> Single<T>.error(error: (Throwable) -> Unit): Single<T> {
    val cached = cache()
    cached.subscribe({ }, { error(it) })
    return cached
}

fun <T : Any> Single<T>.always(always: (T?, Throwable?) -> Unit): Single<T> {
    val cached = cache()
    cached.subscribe({ always(it, null) }, { always(null, it) })
    return cached
}

/**
 * True once either terminal state is reached. A subject still waiting gives false.
 */
val <T : Any> SingleSubject<T>.isCompleted: Boolean
    get() = hasValue() || hasThrowable()
