/*
 * Contract for the logged-in user's details; setUserInformation takes the email, an optional
 * username and the entitlements response together.
 */
package fi.selbenix.booksappui.entitlements

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.CurrentValueObservable

/**
 * The signed-in user's token and the latest entitlements response for it.
 */
interface AlpoUserInformation {
    val token: String?
    val tokenData: AlkoJwtData?
    val email: String?
    val username: String?
    val response: CurrentValueObservable<Optional<AlpoEntitlementsResponse>>

    fun setUserInformation(email: String, username: String?, response: AlpoEntitlementsResponse)
}
