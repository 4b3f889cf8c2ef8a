/*
 * Sets named private boolean fields of a Maggio instance by reflection.
 */
package fi.selbenix.editions.internal.service

import fi.selbenix.maggio.reader.Maggio

/**
 * Sets the reader engine's private switches through reflection. Failures are rethrown as
 * IllegalStateException.
 */
object MaggioPrivateApi {
    fun injectPreplacedAdsMode(maggio: Maggio, enabled: Boolean) = inject(maggio, "preplacedAdsMode", enabled)

    fun injectEnableCrosswords(maggio: Maggio, enabled: Boolean) = inject(maggio, "enableCrosswords", enabled)

    private fun inject(maggio: Maggio, fieldName: String, value: Boolean) {
        try {
            // getDeclaredField sees only fields declared on Maggio itself, not inherited ones; a
            // missing or non-boolean field ends in the IllegalStateException.
            val field = Maggio::class.java.getDeclaredField(fieldName)
            field.isAccessible = true
            field.setBoolean(maggio, value)
        } catch (ex: Exception) {
            throw IllegalStateException(ex)
        }
    }
}
