/*
 * Gson target for a user registration reply that reads the JSON user_key field into userKey.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName

internal data class UserRegistrationResponse(@SerializedName("user_key") val userKey: String)
