/*
 * Process-wide slot visible only inside the module; it is null until something assigns it.
 */
package fi.selbenix.editions.internal.entitlements

/**
 * The entitlements provider, set when the distribution service is configured.
 */
internal object DistEntitlementsProviderHolder {
    var distEntitlementsProvider: DistEntitlementsProvider? = null
}
