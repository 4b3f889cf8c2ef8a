/*
 * Stand-in for the reader engine's choice of content variants: the variants this device can show,
 * best first, by its smallest screen width.
 */
package fi.selbenix.maggio.reader.model

import android.content.Context

object VariantConfigurator {
    @JvmStatic
    fun buildPrioritizedSupportedVariantsList(context: Context): Array<String> =
        if (context.resources.configuration.smallestScreenWidthDp >= 600) arrayOf("tablet", "phone") else arrayOf("phone", "tablet")
}
