/*
 * The response body of a device registration, read from the device_key field.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName

internal data class DeviceRegistrationResponse(@SerializedName("device_key") val deviceKey: String)
