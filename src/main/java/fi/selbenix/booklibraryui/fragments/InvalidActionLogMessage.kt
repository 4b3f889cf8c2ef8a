/*
 * The action is stored and formatted into text only when message() is called.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.controllers.BookActionsMenuController
import fi.selbenix.common.Log

/**
 * Text comes from the action's toString, so its format follows that type.
 */
internal class InvalidActionLogMessage(private val action: BookActionsMenuController.Action) : Log.LogMessage {
    override fun message(): String {
        return "Invalid action: $action"
    }
}
