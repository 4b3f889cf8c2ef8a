/*
 * Each stop calls show, which idles the main looper first, so both the printed texts and the saved
 * image reflect a settled screen; each run overwrites the images of the same names.
 */
package fi.obdevel.sarmaplus

import android.graphics.Bitmap
import android.graphics.Canvas
import fi.selbenix.booksappui.login.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start in its host (`mvn -q test -Pstart`): Robolectric runs SarmaApplication and
 * the manifest's launcher activity, with stubs/server on its sample data where the app's settings
 * point. Walks the first screens as a person would, prints what each shows and writes each to
 * target/start-NAME.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = SarmaApplication::class, qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : OnSampleData() {
    @Test
    fun start() {
        val app = App()
        show(app, "featured")
        app.follow<LoginActivity>()
        show(app, "login")
        app.tap("Not now")
        app.tap("My books")
        show(app, "library")
        app.tap("Featured")
        app.tap("Harbour Lights")
        show(app, "details")
        // Back returns from the details to the featured tab before Settings is tapped.
        app.back()
        app.tap("Settings")
        show(app, "settings")
    }

    private fun show(app: App, name: String) {
        app.idle()
        println("== $name: " + app.texts().joinToString(" | "))
        val view = app.screen.window.decorView
        // Draws the top screen's window into an ARGB bitmap of its laid-out size; a zero width or
        // height would throw here.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Creates the target folder if missing; the quality of 100 has no effect on lossless PNG.
        File("target/start-$name.png").apply { parentFile.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
