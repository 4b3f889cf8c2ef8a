/*
 * Builds the media-style notification for the audiobook player. The cover image is decoded on a
 * background executor, and the notification is then built and handed back on the main-thread
 * executor. The last decoded cover is kept in a single-entry cache keyed by file path. configure
 * must run before notification, because both executors are lateinit and would otherwise throw when
 * first read.
 */
package fi.selbenix.audiobooks

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver

import java.util.concurrent.Executor

object PlayingNotificationBuilder {
    /**
     * Set only through configure; notification reads them without checking whether they were
     * initialised.
     */
    private lateinit var mainThreadExecutor: Executor
    private lateinit var backgroundExecutor: Executor
    /**
     * Single-entry cache holding the most recent cover and its path, so a cover that changes
     * evicts the previous one.
     */
    private var cachedBitmapHolder: CachedBitmapHolder? = null

    fun configure(mainThreadExecutor: Executor, backgroundExecutor: Executor) {
        PlayingNotificationBuilder.mainThreadExecutor = mainThreadExecutor
        PlayingNotificationBuilder.backgroundExecutor = backgroundExecutor
    }

    /**
     * Returns immediately; completion runs later on the main-thread executor with the finished
     * notification.
     */
    fun notification(context: Context, metadata: AudiobookPresentationMetadata, mediaSession: MediaSessionCompat, isPlaying: Boolean, completion: (Notification) -> Unit) {
        backgroundExecutor.execute {
            val coverImagePath = metadata.coverImageFile.absolutePath
            // Reuse the last decoded cover when it belongs to the same file
            val holder = cachedBitmapHolder
            // A cached entry may hold a null bitmap, so a cover that failed to decode is not
            // decoded again for the same path.
            val coverArt = if (holder != null && holder.path == coverImagePath) {
                holder.bitmap
            } else {
                // BitmapFactory.decodeFile returns null when the file is missing or undecodable,
                // which leaves the notification with no large icon.
                BitmapFactory.decodeFile(coverImagePath).also {
                    cachedBitmapHolder = CachedBitmapHolder(it, coverImagePath)
                }
            }

            // The notification is built on the main-thread executor, after the decode, so
            // completion always sees the cover that was just resolved.
            mainThreadExecutor.execute {
                completion(buildNotification(context, metadata, mediaSession, isPlaying, coverArt))
            }
        }
    }

    /**
     * Builds synchronously with an already decoded cover; it is internal so it can be called
     * without going through the executors.
     */
    internal fun buildNotification(context: Context, metadata: AudiobookPresentationMetadata, mediaSession: MediaSessionCompat, isPlaying: Boolean, coverArt: Bitmap?): Notification {
        val builder = NotificationCompat.Builder(context, NotificationUtils.notificationChannelId(context))
                .setContentTitle(metadata.info.title)
                .setContentText(metadata.info.author)
                .setLargeIcon(coverArt)
                .apply {
                    // A blank group key resource turns notification grouping off.
                    val groupKey = context.getString(R.string.audiobooks_notification_group_key)
                    if (groupKey.isNotBlank()) {
                        setGroup(groupKey)
                    }
                }

        // CLEAR_TOP with SINGLE_TOP brings an existing player activity forward instead of stacking
        // a new one, and the guid extra selects the book.
        val mainActivityIntent = Intent(context, AudiobookPlayerActivity::class.java).apply {
            putExtra("guid", metadata.guidString)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The request code comes from the current time truncated to Int, so successive
        // notifications tend to get distinct PendingIntents rather than reusing one.
        builder.setContentIntent(PendingIntent.getActivity(context, System.currentTimeMillis().toInt(), mainActivityIntent, 0))
        // Swiping the notification away sends a media-button STOP to the session.
        builder.setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        builder.setSmallIcon(R.drawable.ic_audiobook_notification)
        // Actions are added in the order rewind, play-or-pause, forward;
        // setShowActionsInCompactView below depends on these indices 0, 1 and 2.
        builder.addAction(NotificationCompat.Action(R.drawable.audiobooks_notification_rewind, context.getString(R.string.audiobooksRewind), pendingIntentForAction(context, NotificationAction.REWIND)))
        if (isPlaying) {
            builder.addAction(NotificationCompat.Action(R.drawable.audiobooks_notification_pause, context.getString(R.string.audiobooksPause), pendingIntentForAction(context, NotificationAction.PAUSE)))
        } else {
            builder.addAction(NotificationCompat.Action(R.drawable.audiobooks_notification_play, context.getString(R.string.audiobooksPlay), pendingIntentForAction(context, NotificationAction.PLAY)))
        }
        builder.addAction(NotificationCompat.Action(R.drawable.audiobooks_notification_forward, context.getString(R.string.audiobooksForward), pendingIntentForAction(context, NotificationAction.FORWARD)))
        // With exactly three actions added, indices 0, 1 and 2 put every button in the compact
        // view.
        builder.setStyle(MediaStyle()
                .setMediaSession(mediaSession.sessionToken)
                .setShowActionsInCompactView(0, 1, 2)
                .setShowCancelButton(true)
                .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)))
        return builder.build()
    }

    /**
     * A notification with only a channel and no content.
     */
    fun dummyNotificationForServiceStop(context: Context): Notification {
        return NotificationCompat.Builder(context, NotificationUtils.notificationChannelId(context)).build()
    }

    private fun pendingIntentForAction(context: Context, notificationAction: NotificationAction): PendingIntent {
        val intent = Intent(context, AudiobookPlayerService::class.java)
        // The service receives the enum constant's name as the intent action, for example REWIND.
        intent.action = notificationAction.toString()
        return PendingIntent.getService(context, System.currentTimeMillis().toInt(), intent, 0)
    }

    /**
     * The path is stored alongside the bitmap so a cache hit can be matched against a later cover
     * file.
     */
    private data class CachedBitmapHolder(val bitmap: Bitmap?, val path: String)
}
