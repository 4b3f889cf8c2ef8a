/*
 * Gets the ad manager's app data networking object by calling its declared getAppdataNetworking
 * method through reflection, turning any failure into an IllegalStateException.
 */
package fi.selbenix.booksappui

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAppdataNetworking

import java.lang.reflect.Method

object AdsPrivateApi {
    fun appdataNetworking(adManager: AdManager): IAppdataNetworking {
        try {
            val getAppdataNetworking: Method = getAppdataNetworkingMethod()
            // Lets invoke call the method even when it is not public.
            getAppdataNetworking.isAccessible = true
            return getAppdataNetworking.invoke(adManager) as IAppdataNetworking
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    @Throws(NoSuchMethodException::class)
    fun getAppdataNetworkingMethod(): Method {
        // Looks the method up by name with no parameters, declared directly on AdManager.
        return AdManager::class.java.getDeclaredMethod("getAppdataNetworking")
    }
}
