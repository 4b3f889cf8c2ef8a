package fi.selbenix.booklibraryui

import fi.selbenix.common.analytics.http.HttpEventLogger

// Provides no privacy policy consent to the event logger.
internal object NoPrivacyPolicyConsent : HttpEventLogger.PrivacyPolicyConsentProvider {
    /**
     * Always false, so the event logger sends nothing.
     */
    override fun privacyPolicyConsent(): Boolean = false
}
