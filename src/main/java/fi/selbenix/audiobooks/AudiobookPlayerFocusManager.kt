/*
 * Decides when the audiobook player may play by combining AudioManager focus with TelephonyManager
 * call state, reporting both through one Listener. requestAudioFocus asks for media focus for
 * speech and, only if granted, starts listening to call state; abandonAudioFocus stops that
 * listening and releases focus. Losses map to LossReason values, while a focus regain reports true
 * and a call going idle reports false, so the listener can tell the sources apart. Each request
 * should be paired with an abandon, because the phone listener stays registered until then.
 */
package fi.selbenix.audiobooks

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

class AudiobookPlayerFocusManager(context: Context, private val listener: Listener) {
    interface Listener {
        fun onDidLoseFocus(reason: LossReason)
        fun onDidGainFocus(focusGranted: Boolean)
    }

    enum class LossReason {
        PHONE_RING,
        PHONE_OFFHOOK,
        FOCUS,
        FOCUS_TRANSIENT
    }

    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val telephonyManager: TelephonyManager =
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    /**
     * Kept from the last API 26+ request because abandoning focus needs the same request object.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    fun requestAudioFocus(): Boolean {
        val audioFocusRequestResult: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioFocusRequestBuilder = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            audioFocusRequestBuilder.setAudioAttributes(audioAttributes)
            // Declaring that playback pauses when ducked makes the system hand the duck event to
            // the listener instead of lowering volume itself.
            audioFocusRequestBuilder.setWillPauseWhenDucked(true)
            audioFocusRequestBuilder.setOnAudioFocusChangeListener(audioFocusChangeListener)
            audioFocusRequest = audioFocusRequestBuilder.build()
            audioFocusRequestResult = audioManager.requestAudioFocus(audioFocusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            audioFocusRequestResult = audioManager.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }

        val focusGranted = audioFocusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (focusGranted) {
            // Call state is watched only while focus is held; a denied request registers no phone
            // listener.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        }

        return focusGranted
    }

    fun abandonAudioFocus() {
        // Runs even if focus was never granted, so abandon can be called unconditionally.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest!!)
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(audioFocusChangeListener)
        }
    }

    /**
     * Changes not matched below, such as AUDIOFOCUS_GAIN_TRANSIENT, are ignored.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> listener.onDidLoseFocus(LossReason.FOCUS)
            // Ducking and plain transient losses are reported alike as FOCUS_TRANSIENT, matching
            // the pause-when-ducked setting.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> listener.onDidLoseFocus(
                LossReason.FOCUS_TRANSIENT
            )
            AudioManager.AUDIOFOCUS_GAIN -> listener.onDidGainFocus(true)
        }
    }

    private val phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_RINGING -> listener.onDidLoseFocus(LossReason.PHONE_RING)
                TelephonyManager.CALL_STATE_OFFHOOK -> listener.onDidLoseFocus(LossReason.PHONE_OFFHOOK)
                // Registering with listen also delivers the current call state, so a granted
                // request is typically followed at once by this onDidGainFocus(false).
                TelephonyManager.CALL_STATE_IDLE -> listener.onDidGainFocus(false)
            }
        }
    }
}
