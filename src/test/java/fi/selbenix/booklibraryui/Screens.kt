package fi.selbenix.booklibraryui

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.testing.awaitMain
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/**
 * The library shown in an activity as an app shows it (bottom tab bar), with look-ups by what a
 * person sees: visible views, texts, the latest dialog.
 */
class Screens(tabs: List<ITab>, uiConfiguration: BookLibraryUiConfiguration? = null) {
    val activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    val root = FrameLayout(activity).also { activity.setContentView(it) }

    init {
        BookLibraryController.showLibraryInView(activity, root, activity.supportFragmentManager, TabBarType.BOTTOM, tabs, tabs[0], uiConfiguration)
        awaitMain { true }
    }

    /** Picks a tab in the tab bar. */
    fun tab(tab: Tab) {
        root.findViewById<BottomNavigationView>(R.id.booklibraryui_bottom_tab_bar).selectedItemId = tab.id
        awaitMain { true }
    }

    /** The visible views, the latest dialog's first while it shows. */
    fun views(): List<View> {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        return (dialog?.window?.decorView?.let { visible(it) } ?: emptyList()) + visible(root)
    }

    private fun visible(view: View): List<View> = if (!view.isShown) emptyList() else
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { visible(group.getChildAt(it)) } } ?: emptyList())

    fun texts(): List<String> = views().mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotEmpty() }

    fun <T : View> view(id: Int): T = views().first { it.id == id } as T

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

    fun back() {
        BookLibraryController.handleBackPressed()
        awaitMain { true }
    }
}
