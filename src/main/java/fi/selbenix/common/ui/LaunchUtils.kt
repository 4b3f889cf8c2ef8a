/*
 * Detects a launcher start of an activity that is not its task's root by checking the intent's
 * category and action together with the task position.
 */
package fi.selbenix.common.ui

import android.app.Activity
import android.content.Intent

object LaunchUtils {
    /**
     * True when the launcher starts the main activity again on top of a task that already has it.
     */
    fun isTryingToLaunchNewMainActivity(activity: Activity): Boolean {
        val intent = activity.intent ?: return false
        // All three conditions must hold. An activity without an intent gives false.
        return !activity.isTaskRoot &&
            intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
            intent.action == Intent.ACTION_MAIN
    }
}
