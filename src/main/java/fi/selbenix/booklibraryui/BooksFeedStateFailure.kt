package fi.selbenix.booklibraryui

import fi.selbenix.common.Log

/**
 * A stateless log message object whose text never changes.
 */
internal object BooksFeedStateFailure : Log.LogMessage {
    override fun message(): String {
        return "Content feed state check ran while the feed was still waiting."
    }
}
