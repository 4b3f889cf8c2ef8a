/*
 * Holds one process-wide AdManager that configure sets and invalidate clears; adManager() throws
 * IllegalStateException until configure has been called.
 */
package fi.selbenix.editions.internal.ads

import fi.selbenix.ads.AdManager

object AdManagerHolder {
    private var adManager: AdManager? = null

    fun isConfigured() = adManager != null

    fun configure(adManager: AdManager) {
        this.adManager = adManager
    }

    fun invalidate() {
        this.adManager = null
    }

    fun adManager(): AdManager {
        return adManager ?: throw IllegalStateException("Class not configured")
    }
}
