/*
 * Gets the networking object from an AdManager by calling its declared getAppdataNetworking method
 * through reflection. Setting the accessible flag lets code outside AdManager call it.
 */
package fi.selbenix.audiobooks

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAppdataNetworking
import java.lang.reflect.Method

object AdsPrivateApi {
    fun appdataNetworking(adManager: AdManager): IAppdataNetworking {
        return try {
            val getter = getAppdataNetworkingMethod()
            getter.isAccessible = true
            getter.invoke(adManager) as IAppdataNetworking
        } catch (e: Exception) {
            // Any reflection failure, such as a missing method or a wrong return type, is rethrown
            // as IllegalStateException.
            throw IllegalStateException(e)
        }
    }

    @Throws(NoSuchMethodException::class)
    fun getAppdataNetworkingMethod(): Method {
        return AdManager::class.java.getDeclaredMethod("getAppdataNetworking")
    }

}
