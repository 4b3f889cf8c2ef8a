/*
 * Wraps a nullable MediaPlayer so that each property read and control call goes through a
 * null-safe call inside a try block. Any exception is routed to postErrorCallback, which releases
 * the player and drops it.
 */
package fi.selbenix.audiobooks

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build.VERSION_CODES
import android.os.Handler
import androidx.annotation.RequiresApi
import fi.selbenix.common.Log

/**
 * Any exception from the player releases and drops the reference. After that, every call is a
 * no-op, getters return -1, false or null, and the error is reported once through the callback.
 */
internal class MediaPlayerWrapper(
    private var mediaPlayer: MediaPlayer?,
    private val errorCallback: (Exception) -> Unit,
) {
    /**
     * Returns -1 both after the player has been dropped and when the read throws.
     */
    val currentPosition: Int get() {
        return try {
            mediaPlayer?.currentPosition ?: -1
        } catch (e: Exception) {
            postErrorCallback(e)
            -1
        }
    }

    val duration: Int get() {
        return try {
            mediaPlayer?.duration ?: -1
        } catch (e: Exception) {
            postErrorCallback(e)
            -1
        }
    }

    val isPlaying: Boolean get() {
        return try {
            mediaPlayer?.isPlaying ?: false
        } catch (e: Exception) {
            postErrorCallback(e)
            false
        }
    }

    /**
     * Requires API level 23 or higher. A null value only logs a warning and leaves the player's
     * parameters unchanged.
     */
    @get:RequiresApi(VERSION_CODES.M) @set:RequiresApi(VERSION_CODES.M)
    var playbackParams: PlaybackParams?
        get() {
            return try {
                mediaPlayer?.playbackParams
            } catch (e: Exception) {
                postErrorCallback(e)
                null
            }
        }
        set(value) {
            try {
                value?.let { mediaPlayer?.playbackParams = it } ?: Log.warn { "No params given" }
            } catch (e: Exception) {
                postErrorCallback(e)
            }
        }

    /**
     * Stops only if playing, then resets and releases. If any step throws, postErrorCallback
     * releases the player instead and reports the error.
     */
    fun release() {
        try {
            if (mediaPlayer?.isPlaying == true) {
                mediaPlayer?.stop()
            }
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
        } catch (e: Exception) {
            postErrorCallback(e)
        }
    }

    fun start() {
        try {
            mediaPlayer?.start()
        } catch (e: Exception) {
            postErrorCallback(e)
        }
    }

    fun pause() {
        try {
            mediaPlayer?.pause()
        } catch (e: Exception) {
            postErrorCallback(e)
        }
    }

    fun stop() {
        try {
            mediaPlayer?.stop()
        } catch (e: Exception) {
            postErrorCallback(e)
        }
    }

    fun seekTo(position: Int) {
        try {
            mediaPlayer?.seekTo(position)
        } catch (e: Exception) {
            postErrorCallback(e)
        }
    }

    /**
     * Dropping the reference before posting turns every later call into a no-op, so no further
     * exception reaches the callback.
     */
    private fun postErrorCallback(e: Exception) {
        Log.error(e)
        mediaPlayer?.release()
        mediaPlayer = null
        // The callback runs on a later turn of the calling thread's looper, not inside the failing
        // call.
        Handler().postDelayed(0L) {
            errorCallback(e)
        }
    }
}
