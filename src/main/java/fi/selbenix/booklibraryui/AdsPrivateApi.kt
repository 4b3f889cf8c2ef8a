/*
 * Fetches the appdata networking object from an AdManager by making its declared
 * getAppdataNetworking method accessible and invoking it reflectively.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAppdataNetworking
import java.lang.reflect.Method

internal object AdsPrivateApi {

    // AdManager does not expose its appdata networking publicly, so it is read via reflection.
    fun appdataNetworking(adManager: AdManager): IAppdataNetworking {
        return try {
            val getAppdataNetworking = getAppdataNetworkingMethod().apply {
                isAccessible = true
            }
            getAppdataNetworking(adManager) as IAppdataNetworking
        } catch (exception: Exception) {
            // Reflection and cast failures alike, such as a missing method or a wrong return type,
            // become IllegalStateException.
            throw IllegalStateException(exception)
        }
    }

    fun getAppdataNetworkingMethod(): Method {
        return AdManager::class.java.getDeclaredMethod("getAppdataNetworking")
    }
}
