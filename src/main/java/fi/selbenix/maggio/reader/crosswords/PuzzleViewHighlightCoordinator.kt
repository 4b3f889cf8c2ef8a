/*
 * Flashes the puzzle view as a hint until the user has interacted with puzzles, remembering that
 * and a reminder count in default SharedPreferences across launches. hintShownInSession lives in
 * the companion object, so the counter rises at most once per process however many times
 * opportunityToHighlight runs.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import android.preference.PreferenceManager

class PuzzleViewHighlightCoordinator {

    companion object {
        private const val USER_HAS_INTERACTED = "fi.selbenix.puzzles.user_has_interacted"
        private const val NUMBER_OF_INTERACTIVE_REMINDERS = "fi.selbenix.puzzles.num_interactive_reminders"
        private var hintShownInSession = false
    }

    private val view: PuzzleView
    private val context: Context

    constructor(view: PuzzleView, context: Context) {
        this.view = view
        this.context = context
    }

    fun userHasInteractedWithPuzzles() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        preferences.edit().putBoolean(USER_HAS_INTERACTED, true).apply()
    }

    fun opportunityToHighlight() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)

        if (preferences.getBoolean(USER_HAS_INTERACTED, false)) {
            return
        }

        val reminders = preferences.getInt(NUMBER_OF_INTERACTIVE_REMINDERS, 0)
        // The check happens before the increment, so the stored counts 0 through 10 all still
        // flash. That gives up to 11 counted sessions; a stored 11 stops the hints.
        if (reminders > 10) {
            return
        }

        if (!hintShownInSession) {
            preferences.edit().putInt(NUMBER_OF_INTERACTIVE_REMINDERS, reminders + 1).apply()
        }

        hintShownInSession = true
        view.flash()
    }
}
