/*
 * Shows the alert from an Appconfig through AlertPresenter, using this class's fully qualified
 * name as the SharedPreferences file that stores last-shown times.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import fi.selbenix.common.appconfig.Appconfig

object AppconfigAlertPresenter {

    fun presentAlert(
        context: Context,
        appconfig: Appconfig,
        onComplete: (() -> Unit) ? = null,
    ) {
        AlertPresenter.presentAlert(
            context,
            AppconfigAlertPresenter::class.java.name,
            appconfig.alert,
            onComplete,
        )
    }
}
