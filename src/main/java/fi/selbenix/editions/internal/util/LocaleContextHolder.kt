/*
 * localeContext stays null until configure, and each configure replaces it with a new
 * LocaleContext; only this object can set it.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import java.util.Locale

/**
 * Holds the context whose resources are read in the library's fixed locale.
 */
object LocaleContextHolder {
    var localeContext: LocaleContext? = null
        private set

    fun configure(context: Context, locale: Locale) {
        localeContext = LocaleContext(context, locale)
    }
}
