/*
 * Two steps for opening an audiobook: first resolve asynchronously how listening should begin,
 * then play it from an activity.
 */
package fi.selbenix.audiobooks

import android.app.Activity
import fi.selbenix.rxjava.Single

/**
 * Decides where an audiobook starts when its position may have been synced from another device.
 */
interface SyncedAudioPositionController {
    /**
     * The result is a Single, so callers subscribe to it to receive the behavior.
     */
    fun listeningBehaviorForAudiobook(audiobook: Audiobook): Single<ListeningBehavior>

    /**
     * Starts the player, asking the user first where that is needed.
     */
    fun play(activity: Activity, audiobookPlayer: AudiobookPlayer)
}
