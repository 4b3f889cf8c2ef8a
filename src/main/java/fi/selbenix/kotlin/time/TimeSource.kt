/*
 * A TimeSource gives time marks, and its Monotonic object delegates all work to
 * MonotonicTimeSource.
 */
package fi.selbenix.kotlin.time

public interface TimeSource {
    public fun markNow(): TimeMark

    public object Monotonic : TimeSource by MonotonicTimeSource {
        override fun toString() = MonotonicTimeSource.toString()
    }

    public companion object
}
