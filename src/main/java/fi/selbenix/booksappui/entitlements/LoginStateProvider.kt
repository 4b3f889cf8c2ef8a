/*
 * Login status: the current flag, plus a signal without a value on each change.
 */
package fi.selbenix.booksappui.entitlements

import fi.selbenix.rxjava.Observable

interface LoginStateProvider {
    val isLoggedIn: Boolean

    /**
     * Emits each time the user logs in or out.
     */
    val loginStateDidChange: Observable<Unit>
}
