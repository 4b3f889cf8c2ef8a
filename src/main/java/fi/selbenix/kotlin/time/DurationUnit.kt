/*
 * Maps each java.util.concurrent.TimeUnit constant to a short unit label, from "ns" for
 * nanoseconds to "d" for days, for use within the module.
 */
@file:kotlin.jvm.JvmMultifileClass
@file:kotlin.jvm.JvmName("DurationUnitKt")

package fi.selbenix.kotlin.time

import java.util.concurrent.TimeUnit

internal fun TimeUnit.shortName(): String = when (this) {
    TimeUnit.NANOSECONDS -> "ns"
    TimeUnit.MICROSECONDS -> "us"
    TimeUnit.MILLISECONDS -> "ms"
    TimeUnit.SECONDS -> "s"
    TimeUnit.MINUTES -> "m"
    TimeUnit.HOURS -> "h"
    TimeUnit.DAYS -> "d"
}
