/*
 * Gives the stored user's email, null if there is none, and can clear it.
 */
package fi.selbenix.booksappui.entitlements

interface UserInformationGateway {
    val email: String?

    /**
     * Forgets the stored login, which logs the user out.
     */
    fun clear()
}
