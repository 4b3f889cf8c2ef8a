package fi.selbenix.booklibraryui

import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

// Provides no privacy policy consent to the event logger.
internal object NoPrivacyPolicyConsent : HttpEventLogger.PrivacyPolicyConsentProvider {
    /**
     * Always null, so the event logger receives no consent object.
     */
    override fun privacyPolicyConsent(): PrivacyPolicyConsentInterface? = null
}
