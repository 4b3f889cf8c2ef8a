/*
 * Test helpers that start the app under Robolectric against a stub server and drive it the way a
 * user would. appServer builds the server, OnSampleData keeps one per test class, and App launches
 * the launcher activity, waits for the content feed to settle and then tracks every activity it
 * starts, so that look-ups and taps always aim at the screen on top.
 */
package fi.obdevel.sarmaplus

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import fi.selbenix.booklibraryui.ContentFeedState
import fi.selbenix.testing.Lookups
import fi.selbenix.testing.awaitMain
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.io.File
import java.time.Duration

/** stubs/server where the app looks for it (richie_appconfig_url), on its sample data or on dataDir. */
fun appServer(dataDir: File = File("stubs/server/data")) = StubServer(dataDir, 8480)

/**
 * The app as a person starts it: the manifest's launcher activity, shown once the feed has loaded
 * (or failed), with look-ups by what shows on the screen on top.
 */
class App : Lookups() {
    private val context = RuntimeEnvironment.getApplication()
    // The !! fails at once if the manifest declares no launcher activity.
    private val launcher: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    // setup() runs the activity through create, start and resume, so it is showing by the time the
    // constructor goes on.
    val activity: Activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher).setup().get()
    // The launcher activity stays first; follow appends, and finished activities remain in the
    // list but are skipped by screen.
    private val started = mutableListOf(activity)

    /** The activity on top: the latest one started that has not finished. */
    val screen: Activity
        get() = started.last { !it.isFinishing }

    override val root: View
        get() = screen.window.decorView

    init {
        // Waits on the main looper until the feed leaves WAITING, so each test starts with either
        // the content or its error in place.
        awaitMain { ContentFeedState.state != ContentFeedState.State.WAITING }
        idle()
    }

    /** Runs the main looper a second on, so that short animations end. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Starts the activity that screen asked for last, as the system would, over it. */
    fun <T : Activity> follow(): T {
        val intent = shadowOf(screen).nextStartedActivity
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent)
        // Marked as not the task root, as an activity opened over another one is.
        shadowOf(controller.get()).setIsTaskRoot(false)
        started += controller.setup().get()
        awaitMain { true }
        return controller.get()
    }

    /** The back button, on the screen on top. */
    fun back() {
        screen.onBackPressed()
        awaitMain { true }
    }

    /** Types text into the field that shows hint. */
    fun type(hint: String, text: String) {
        awaitMain { views().any { it is EditText && it.hint == hint && it.isEnabled } }
        (views().first { it is EditText && it.hint == hint } as EditText).setText(text)
    }
}

/**
 * Test classes that extend it run with stubs/server on its sample data, started before Robolectric
 * creates the application, which fetches the appconfig at once.
 */
abstract class OnSampleData {
    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun serve() { server = appServer() }

        @AfterClass @JvmStatic
        fun close() = server.close()
    }
}
