/*
 * Reports whether a double's magnitude is strictly below a positive tolerance, throwing otherwise.
 */
package fi.selbenix.common.extensions

import kotlin.math.abs
import kotlin.math.sqrt

fun Double.isAlmostZero(tolerance: Double = sqrt(Math.ulp(1.0))): Boolean {
    check(tolerance > 0)
    return abs(this) < tolerance
}
