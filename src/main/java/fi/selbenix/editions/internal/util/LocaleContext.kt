/*
 * Wraps a Context so string and resource lookups use a given locale. On API 17 and above with a
 * non-null locale, it builds a configuration context for that locale. Otherwise it keeps the
 * passed context and reports Locale.ROOT when no locale was given.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import fi.selbenix.common.Log
import java.util.Locale

class LocaleContext(
    context: Context,
    locale: Locale?
) {
    private val context: Context

    val locale: Locale

    init {
        if (locale == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.debug("Operating system too old or no locale given, using Context that was used for configuration.")

            this.context = context
            // On an old OS with a locale given, this property still reports that locale even
            // though lookups use the unlocalized context.
            this.locale = locale ?: Locale.ROOT
        } else {
            // The fresh Configuration carries only the locale, which createConfigurationContext
            // applies over the base context's configuration.
            val configuration = Configuration()
            configuration.setLocale(locale)
            this.context = context.createConfigurationContext(configuration)
            this.locale = locale
        }
    }

    fun getString(resourceId: Int): String {
        return context.getString(resourceId)
    }

    fun getString(resourceId: Int, vararg formatArgs: Any): String {
        return context.getString(
            resourceId,
            *formatArgs
        )
    }

    val resources: Resources
        get() {
            return context.resources
        }
}
