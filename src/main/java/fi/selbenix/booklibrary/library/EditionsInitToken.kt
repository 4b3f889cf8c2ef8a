/*
 * Publishes the editions initialization outcome as an observable that starts at WAITING and moves
 * to COMPLETED or FAILED. The BehaviorSubject replays its current value, so late subscribers still
 * see the outcome.
 */
package fi.selbenix.booklibrary.library

import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.subjects.BehaviorSubject

class EditionsInitToken {
    enum class InitCompletion {
        WAITING,
        FAILED,
        COMPLETED
    }

    private val _initCompletedSubject: BehaviorSubject<InitCompletion>
    val initCompleted: CurrentValueObservable<InitCompletion>

    init {
        _initCompletedSubject = BehaviorSubject.createDefault(InitCompletion.WAITING)
        initCompleted = CurrentValueObservable(_initCompletedSubject)
    }

    companion object {
        fun completed(): EditionsInitToken {
            val instance = EditionsInitToken()
            instance.setInitCompleted(true)
            return instance
        }
    }

    fun setInitCompleted(success: Boolean) {
        // COMPLETED is final: later calls are logged and ignored, while FAILED can still be
        // replaced by a later result.
        if (_initCompletedSubject.value == InitCompletion.COMPLETED) {
            Log.warn("Already set as completed.")
            return
        }

        _initCompletedSubject.onNext(when (success) {
            true -> InitCompletion.COMPLETED
            false -> InitCompletion.FAILED
        })
    }
}
