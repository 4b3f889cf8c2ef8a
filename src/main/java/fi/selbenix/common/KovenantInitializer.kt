/*
 * One-call Kovenant setup: it starts Kovenant's Android support, then applies
 * KovenantContextConfiguration to its context.
 */
package fi.selbenix.common

import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.android.startKovenant

object KovenantInitializer {
    /**
     * Runs Kovenant's callbacks on the main thread and sets its handler for repeated completions.
     */
    fun configureKovenant() {
        startKovenant()
        Kovenant.context(KovenantContextConfiguration)
    }
}
