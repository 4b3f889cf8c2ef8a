/*
 * Reaches non-public members of AdManager and a UserAgent singleton through Java reflection. Each
 * Method property looks its method up again on every read, and each wrapper makes that method
 * accessible before invoking it. Failures are wrapped in IllegalStateException, except in
 * invalidate, which only logs them.
 */
package fi.selbenix.editions.internal.util

import android.app.Application
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.IUserAgent
import java.io.File
import java.lang.reflect.Method

object AdsPrivateApi {

    /**
     * A getter, not a stored value, so every access repeats the getDeclaredMethod lookup.
     */
    val appdataNetworkingMethod: Method
        get() = AdManager::class.java.getDeclaredMethod("getAppdataNetworking")

    val getMraidFileMethod: Method
        get() = AdManager::class.java.getDeclaredMethod("getMraidFile")

    val getUserTokenMethod: Method
        get() = AdManager::class.java.getDeclaredMethod(
            "getUserToken",
            IAnalyticsUserTokenDownloader.TokenListener::class.java
        )

    val invalidateMethod: Method
        get() = AdManager::class.java.getDeclaredMethod("invalidate")

    val adManagerFactory: Method
        get() = AdManager::class.java.getDeclaredMethod(
            "create",
            Application::class.java,
            String::class.java,
            StorageOption::class.java,
            IAppdataNetworking::class.java,
            Boolean::class.javaPrimitiveType
        )

    val userAgentInstance: IUserAgent
        get() = try {
            // Reads the public static INSTANCE field; because the field is static, the receiver
            // passed to get on the last line is ignored.
            val clazz = Class.forName("fi.selbenix.common.UserAgent")
            val instance = clazz.getField("INSTANCE")
            if (!instance.isEnumConstant) {
                // error throws IllegalStateException, which the catch below wraps in a second
                // IllegalStateException.
                error("INSTANCE is not enum constant")
            }
            instance.isAccessible = true
            instance[clazz] as IUserAgent
        } catch (ex: Exception) {
            throw IllegalStateException(ex)
        }

    fun invalidate(adManager: AdManager) {
        try {
            val method = invalidateMethod
            method.isAccessible = true
            method.invoke(adManager)
        } catch (e: Exception) {
            // Logged and swallowed, so callers get no signal that invalidation failed.
            Log.error(e)
        }
    }

    fun createAdManager(
        application: Application,
        applicationIdentifier: String,
        dataDirLocation: StorageOption,
        appdataNetworking: IAppdataNetworking,
        isAdInventoryAnalyticsEnabled: Boolean
    ): AdManager = try {
        val method = adManagerFactory
        method.isAccessible = true
        // The null receiver is accepted by reflection only when the target method is static.
        method(
            null,
            application,
            applicationIdentifier,
            dataDirLocation,
            appdataNetworking,
            isAdInventoryAnalyticsEnabled
        ) as AdManager
    } catch (ex: Exception) {
        throw IllegalStateException(ex)
    }

    fun getMraidFile(adManager: AdManager?): File? {
        // A null manager short-circuits to null without any reflection.
        return if (adManager == null) {
            null
        } else {
            try {
                val method = getMraidFileMethod
                method.isAccessible = true
                // A null return fails this non-null cast and reaches the caller as
                // IllegalStateException.
                method(adManager) as File
            } catch (ex: Exception) {
                throw IllegalStateException(ex)
            }
        }
    }

    fun getUserToken(
        adManager: AdManager,
        tokenListener: IAnalyticsUserTokenDownloader.TokenListener
    ) {
        try {
            val method = getUserTokenMethod
            method.isAccessible = true
            // Any return value is discarded; the listener is handed straight to the reflected
            // method.
            method(adManager, tokenListener)
        } catch (ex: Exception) {
            throw IllegalStateException(ex)
        }
    }

    fun appdataNetworking(adManager: AdManager): IAppdataNetworking {
        try {
            val method = appdataNetworkingMethod
            method.isAccessible = true
            return method.invoke(adManager) as IAppdataNetworking
        } catch (ex: Exception) {
            throw IllegalStateException(ex)
        }
    }
}
