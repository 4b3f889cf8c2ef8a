/*
 * Shared executors: a UI-thread one, two single-thread queues that run tasks one at a time in
 * order, and an unbounded cached pool.
 */
package fi.selbenix.common

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object ExecutorPool {
    val uiExecutor: Executor = UiThreadExecutor
    
    val cpuExecutor: Executor = Executors.newSingleThreadExecutor()
    
    val cpuPoolExecutor: Executor = Executors.newCachedThreadPool()
    
    val fsExecutor: Executor = Executors.newSingleThreadExecutor()
}
