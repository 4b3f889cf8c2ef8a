/*
 * Looks up a nested class by name, makes its constructor that takes an Application accessible, and
 * builds it from the context's application context. Any failure, including a missing class, a
 * wrong constructor or a failed cast, is rethrown as an IllegalStateException.
 */
package fi.selbenix.editions

import android.app.Application
import android.content.Context
import fi.selbenix.ads.interfaces.IAppdataNetworking

/**
 * Makes the ad library's appdata networking through reflection, for when no AdManager is given.
 */
object AppdataNetworkingPrivateApi {
    fun createAppdataNetworking(context: Context): IAppdataNetworking = try {
        val constructor = Class.forName("fi.selbenix.ads.AdManager\$AppdataNetworking")
            .getDeclaredConstructor(Application::class.java)
        constructor.isAccessible = true
        constructor.newInstance(context.applicationContext as Application) as IAppdataNetworking
    } catch (ex: Exception) {
        throw IllegalStateException(ex)
    }
}
