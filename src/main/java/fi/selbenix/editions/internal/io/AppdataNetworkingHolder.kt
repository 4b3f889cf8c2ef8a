/*
 * Single process-wide networking slot, set through configure.
 */
package fi.selbenix.editions.internal.io

import fi.selbenix.ads.interfaces.IAppdataNetworking

/**
 * Holds the networking every request of the library goes through.
 */
enum class AppdataNetworkingHolder {
    INSTANCE;

    /**
     * Reading this before configure throws UninitializedPropertyAccessException; a later configure
     * replaces it.
     */
    lateinit var appdataNetworking: IAppdataNetworking
        private set

    fun configure(appdataNetworking: IAppdataNetworking) {
        this.appdataNetworking = appdataNetworking
    }
}
