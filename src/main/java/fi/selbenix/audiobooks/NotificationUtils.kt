/*
 * Registers the app's low-importance audiobook notification channel so notifications can be posted
 * on Android O and later, while older versions skip it. The channel's id and visible name both
 * come from string resources.
 */
package fi.selbenix.audiobooks

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object NotificationUtils {
    fun configureNotificationChannel(context: Context) {
        // Notification channel has to be registered only on Android O and new.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val notificationChannel = NotificationChannel(
            notificationChannelId(context),
            context.getString(R.string.audiobooksNotificationChannel),
            NotificationManager.IMPORTANCE_LOW
        )

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * Throws IllegalStateException with the given message if the resource lookup yields null, so
     * callers always get a non-null id.
     */
    fun notificationChannelId(context: Context): String =
        checkNotNull(context.getString(R.string.audiobooks_notification_channel_id)) { "channel id resource not found" }
}
