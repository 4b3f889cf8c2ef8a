/*
 * Re-exports TimeMark and supplies a TimeSource object whose marks come straight from Kotlin's
 * monotonic source.
 */
package fi.selbenix.kotlin.time

public typealias TimeMark = kotlin.time.TimeMark

/**
 * Marks time on System.nanoTime, through Kotlin's own monotonic source.
 */
internal object MonotonicTimeSource : TimeSource {
    override fun markNow(): TimeMark = kotlin.time.TimeSource.Monotonic.markNow()

    override fun toString(): String = "TimeSource(System.nanoTime())"
}
