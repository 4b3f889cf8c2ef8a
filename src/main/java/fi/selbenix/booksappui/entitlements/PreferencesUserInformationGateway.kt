/*
 * Keeps the user's email, username, token and last entitlements response in private shared
 * preferences and publishes changes to them. setUserInformation and clear are the two writers.
 * Each updates the stored keys, the parsed token data and the response subject, then fires
 * loginStateDidChange only when isLoggedIn actually flipped. At construction, the token data and
 * the response subject are seeded from what was saved before.
 */
package fi.selbenix.booksappui.entitlements

import android.content.Context
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject

class PreferencesUserInformationGateway(context: Context) : UserInformationGateway, LoginStateProvider, AlpoUserInformation {
    private val preferences = context.getSharedPreferences("prefs_token_gateway_prefs", Context.MODE_PRIVATE)
    private val loginStateDidChangePublisher = PublishSubject.create<Unit>()
    private val alpoResponseSubject = BehaviorSubject.create<Optional<AlpoEntitlementsResponse>>()
    private val responseObservable = CurrentValueObservable(alpoResponseSubject)

    override val token: String?
        get() = preferences.getString("alpo_token", null)

    /**
     * Cached parse of the stored token, so every writer must reset it to keep it in step with the
     * preferences.
     */
    private var _tokenData: AlkoJwtData? = JwtProcessor.parseJwtData(token)
    override val tokenData: AlkoJwtData?
        get() = _tokenData

    override val response: CurrentValueObservable<Optional<AlpoEntitlementsResponse>>
        get() = responseObservable

    override fun setUserInformation(email: String, username: String?, response: AlpoEntitlementsResponse) {
        val wasLoggedIn = isLoggedIn

        with(preferences.edit()) {
            putString("suomalainen_email", email)
            // A null username leaves any earlier one in place rather than removing it.
            username?.let { putString("username", it) }
            putString("alpo_token", response.jwt)
            putString("response_json", response.json)
            // apply() updates the in-memory preferences at once, so an isLoggedIn read just after
            // this already sees the new values.
            apply()
        }

        _tokenData = JwtProcessor.parseJwtData(response.jwt)
        alpoResponseSubject.onNext(Optional(response))

        if (wasLoggedIn != isLoggedIn) {
            notifyLoginStateDidChange()
        }
    }

    override val email: String?
        get() = preferences.getString("suomalainen_email", null)

    override val username: String?
        get() = preferences.getString("username", null)

    override fun clear() {
        val wasLoggedIn = isLoggedIn

        preferences.edit().clear().apply()

        _tokenData = null
        alpoResponseSubject.onNext(Optional(null))

        if (wasLoggedIn != isLoggedIn) {
            notifyLoginStateDidChange()
        }
    }

    /**
     * Needs both a stored email and a stored token; for example, a token without an email counts
     * as logged out.
     */
    override val isLoggedIn: Boolean
        get() = email != null && token != null

    override val loginStateDidChange: Observable<Unit>
        get() = loginStateDidChangePublisher

    private fun notifyLoginStateDidChange() {
        loginStateDidChangePublisher.onNext(Unit)
    }

    /**
     * Runs after the property initializers. The BehaviorSubject therefore starts with the saved
     * response, or with an empty Optional when none parses, and later subscribers get that value
     * at once.
     */
    init {
        val response = AlpoEntitlementsResponseParser.parseTokenFromResponse(preferences.getString("response_json", null))
        alpoResponseSubject.onNext(Optional(response))
    }
}
