/*
 * Connects a service's media session to controllers inside Robolectric. host() must run after the
 * service has created its MediaSessionCompat, because it reads that field's current value by
 * reflection. It then swaps the session's binder and its token's binder for proxies of ISession
 * and ISessionController. The two proxies share the latest metadata, playback state and registered
 * controller callbacks. Last, it registers the service's onBind binder for bindService.
 * HostMediaPlayer extends Robolectric's player shadow to keep playback params and to report a
 * pending seek's position.
 */
package fi.selbenix.testing

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Binder
import android.os.IBinder
import android.os.Process
import android.service.media.MediaBrowserService
import android.support.v4.media.session.MediaSessionCompat
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import java.lang.reflect.Proxy

/**
 * The parts of the media system the device has and Robolectric lacks: the session service that
 * connects controllers to a session, and a media player that keeps its speed. Tests using it run
 * with @Config(shadows = [RealMediaController::class, HostMediaPlayer::class]).
 */
object MediaHost {
    /**
     * Returned by any proxy method that gives an IBinder and has no handler, such as asBinder().
     */
    private val binder = Binder()

    /**
     * Lets MediaBrowser bind the service, and connects the controllers of its session's token to the
     * session as the system would: transport controls reach the session's callback, and the
     * controllers' callbacks get its metadata and state, and its end when it is released.
     */
    fun host(service: Service) {
        // Only fields declared on the service's own class whose type is exactly MediaSessionCompat
        // count; first() throws NoSuchElementException when there is none.
        val compatSession = service.javaClass.declaredFields.first { it.type == MediaSessionCompat::class.java }
            .apply { isAccessible = true }.get(service) as MediaSessionCompat
        val session = compatSession.mediaSession as MediaSession
        // Transport commands reach the session callback by reflective calls on the object held in
        // mCbStub.
        val sessionCallback = field(session, "mCbStub")
        val controllerCallbacks = mutableListOf<Any>()
        var metadata: MediaMetadata? = null
        var state: PlaybackState? = null
        val controller = proxy("android.media.session.ISessionController") { name, args ->
            when (name) {
                "registerCallback" -> controllerCallbacks += args[1]!!
                "unregisterCallback" -> controllerCallbacks.remove(args[0])
                "getMetadata" -> return@proxy metadata
                "getPlaybackState" -> return@proxy state
                "getPackageName" -> return@proxy service.packageName
                "play", "pause", "stop", "next", "previous", "fastForward", "rewind", "seekTo", "skipToQueueItem",
                "sendCustomAction", "sendCommand" -> {
                    // Maps the controller command to its mCbStub method: play gives onPlay, seekTo
                    // gives onSeekTo, skipToQueueItem gives onSkipToTrack and sendCustomAction
                    // gives onCustomAction.
                    val target = when (name) {
                        "skipToQueueItem" -> "onSkipToTrack"
                        "sendCustomAction" -> "onCustomAction"
                        else -> "on" + name.replaceFirstChar { it.uppercase() }
                    }
                    // The first argument stays first, then come this process's pid and uid, then
                    // the rest, so seekTo(a, 5000) becomes onSeekTo(a, pid, uid, 5000), which
                    // call() finds by name and four arguments.
                    val forwarded = listOf(args[0], Process.myPid(), Process.myUid()) + args.drop(1)
                    call(sessionCallback, target, *forwarded.toTypedArray())
                }
            }
            null
        }
        val sessionBinder = proxy("android.media.session.ISession") { name, args ->
            when (name) {
                "getController" -> return@proxy controller
                "setMetadata" -> {
                    // Callbacks are iterated over a copy, so one that unregisters while it is
                    // being notified doesn't disturb the loop.
                    metadata = args[0] as MediaMetadata?
                    controllerCallbacks.toList().forEach { call(it, "onMetadataChanged", metadata) }
                }
                "setPlaybackState" -> {
                    state = args[0] as PlaybackState?
                    controllerCallbacks.toList().forEach { call(it, "onPlaybackStateChanged", state) }
                }
                "destroySession" -> controllerCallbacks.toList().forEach { call(it, "onSessionDestroyed") }
            }
            null
        }
        // From here the session's calls on its binder land in sessionBinder, and controllers built
        // from its token talk to the controller proxy.
        setField(session, "mBinder", sessionBinder)
        setField(session.sessionToken, "mBinder", controller)
        val application = RuntimeEnvironment.getApplication()
        val serviceBinder: IBinder = service.onBind(Intent(MediaBrowserService.SERVICE_INTERFACE))!!
        shadowOf(application).setComponentNameAndServiceForBindService(ComponentName(service, service.javaClass), serviceBinder)
        // Ties the uid that Binder reports as caller to the app's package, so a package lookup by
        // that uid finds it.
        shadowOf(application.packageManager).setPackagesForUid(Binder.getCallingUid(), application.packageName)
    }

    private fun call(target: Any, name: String, vararg args: Any?) {
        // Matches by name and argument count only, not by parameter types; an exception thrown by
        // the target comes back wrapped in InvocationTargetException.
        target.javaClass.methods.first { it.name == name && it.parameterCount == args.size }.invoke(target, *args)
    }

    private fun proxy(interfaceName: String, handler: (String, Array<Any?>) -> Any?): Any {
        val type = Class.forName(interfaceName)
        // A no-argument call gets a null args array, which becomes an empty one. When the handler
        // gives null, IBinder gets the shared binder, boolean, long and int get false, 0L and 0,
        // and any other type gets null.
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            handler(method.name, args ?: emptyArray()) ?: when (method.returnType) {
                IBinder::class.java -> binder
                java.lang.Boolean.TYPE -> false
                java.lang.Long.TYPE -> 0L
                Integer.TYPE -> 0
                else -> null
            }
        }
    }

    private fun field(target: Any, name: String): Any =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)!!

    private fun setField(target: Any, name: String, value: Any) =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
}

/**
 * Replaces Robolectric's stand-in controller, so MediaController talks to its session's binder.
 */
@Implements(MediaController::class)
class RealMediaController

/**
 * Robolectric's media player, which also keeps the playback speed it is given and, as a device's
 * does, reports a seek's position while the seek completes.
 */
@Implements(MediaPlayer::class)
class HostMediaPlayer : ShadowMediaPlayer() {
    private var playbackParams = PlaybackParams().setSpeed(1f)

    /**
     * A non-negative pendingSeek is reported clamped to the media's duration, so 90000 in a 60000
     * ms clip reads 60000; otherwise the shadow's own position stands.
     */
    @Implementation
    override fun getCurrentPosition(): Int =
        if (pendingSeek >= 0) pendingSeek.coerceIn(0, mediaInfo.duration) else super.getCurrentPosition()

    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams) {
        // Stored as given, so getPlaybackParams returns this same object; nothing else changes
        // here.
        playbackParams = params
    }

    @Implementation
    protected fun getPlaybackParams(): PlaybackParams = playbackParams
}
