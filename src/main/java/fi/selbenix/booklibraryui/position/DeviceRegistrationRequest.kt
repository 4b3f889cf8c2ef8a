/*
 * The request body for registering a device, written under the key user_key.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName

internal data class DeviceRegistrationRequest(@SerializedName("user_key") val userKey: String)
