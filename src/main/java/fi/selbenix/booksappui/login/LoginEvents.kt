/*
 * Extension functions that send fixed-name analytics events, without attributes, through any
 * LibraryEventLogger.
 */
package fi.selbenix.booksappui.login

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger

/**
 * The login screen's analytics events.
 */
internal fun LibraryEventLogger.logLoginDismissed() = onEvent(Event.create("Did dismiss login"))

internal fun LibraryEventLogger.logSignInSuccessful() = onEvent(Event.create("Did sign in"))
