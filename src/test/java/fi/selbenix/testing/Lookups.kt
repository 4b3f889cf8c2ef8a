/*
 * Finds and taps views in tests by what is on screen. views() walks shown views depth-first, with
 * the latest showing dialog's views ahead of root's. text() hands awaitMain a check that some
 * TextView shows exactly the string, then returns the first such view. tap() climbs to the nearest
 * ancestor with a click listener, clicks it, then calls awaitMain again.
 */
package fi.selbenix.testing

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowDialog

/** Look-ups by what a person sees: visible views and texts, the latest dialog's first while it shows. */
abstract class Lookups {
    /** The view that holds what the screen shows. */
    abstract val root: View

    fun views(): List<View> {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        // A dismissed dialog adds nothing, and a showing one comes first, so a match in it wins
        // over one on the screen behind it.
        return (dialog?.window?.decorView?.let { visible(it) } ?: emptyList()) + visible(root)
    }

    private fun visible(view: View): List<View> = if (!view.isShown) emptyList() else
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { visible(group.getChildAt(it)) } } ?: emptyList())

    fun texts(): List<String> = views().mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotEmpty() }

    /** Waits until a view shows text, and gives it. */
    fun text(text: String): TextView {
        awaitMain { views().any { (it as? TextView)?.text?.toString() == text } }
        return views().first { (it as? TextView)?.text?.toString() == text } as TextView
    }

    /** Taps the view showing text, or the nearest of its parents that takes taps. */
    fun tap(text: String) = tap(text(text))

    fun tap(view: View) {
        var target: View = view
        while (!target.hasOnClickListeners()) target = target.parent as View
        target.performClick()
        awaitMain { true }
    }
}
