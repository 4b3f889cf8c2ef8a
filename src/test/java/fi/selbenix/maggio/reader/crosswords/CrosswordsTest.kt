/*
 * Opens the free stub edition's content as a local issue in MaggioReaderActivity with crosswords
 * enabled, then types into crossword c1 through the EditText that PuzzleView holds as its first
 * child. Letters are upper-cased and move input on along the row. Tapping the active box again
 * switches to going down. Answers are saved to crosswords/c1 under the issue directory as a map
 * from box id to text, and a second reader shows them again.
 */
package fi.selbenix.maggio.reader.crosswords

import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Helpers
import fi.selbenix.editions.internal.service.MaggioPrivateApi
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.MaggioReaderActivity
import fi.selbenix.maggio.reader.view.SpreadView
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CrosswordsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun overlayTakesLettersMovesOnSwitchesOrientationAndKeepsWhatWasFilledIn() {
        // The first page holds crossword c1: 3 x 3 boxes of 30 points from (40, 60), the middle one
        // blocked; box ids run row by row from 0.
        val issueDirectory = File(context.filesDir, "issue")
        // The edition's stub content becomes issue.json in the directory passed to readerIntent.
        File("stubs/server/data/editions/content/aa000000-0000-4000-8000-000000000001.json").copyTo(File(issueDirectory, "issue.json"))
        val display = context.getSystemService(WindowManager::class.java).defaultDisplay
        Maggio.configureInstance(AdManager.create(context, "crosswords", false), display, context)
        // No appconfig is read here, so crosswords are switched on directly on the Maggio
        // instance.
        MaggioPrivateApi.injectEnableCrosswords(Maggio.getInstance(), true)
        val intent = Maggio.getInstance().readerIntent(context, "issue", issueDirectory)

        var reader = Robolectric.buildActivity(MaggioReaderActivity::class.java, intent).setup()
        var puzzle = puzzleView(reader.get())
        // A lambda, so that each call reads the current puzzle, which is reassigned when the
        // reader is reopened.
        val input = { puzzle.getChildAt(0) as EditText }

        puzzle.tap(0)
        // One letter fills box 0 and moves on to box 1, leaving the field empty for the next
        // letter.
        input().setText("a")
        assertEquals("", input().text.toString()) // on to box 1
        input().setText("b")
        puzzle.tap(0)
        assertEquals("A", input().text.toString())
        puzzle.tap(0) // the active box again: vertical
        input().setText("c")
        assertEquals("", input().text.toString()) // on to box 3, below; box 1 on the right holds B
        // Box 0 now holds C in place of A, and box 3 gets D.
        input().setText("d")

        val saved = File(issueDirectory, "crosswords/c1")
        // Saving is asynchronous, so the file is polled. Box 4 is blocked and has no key, and
        // boxes never filled are saved as empty strings.
        awaitMain { Helpers.loadBytesFromDisk(saved)?.let { Helpers.deserialize(it) } == mapOf("0" to "C", "1" to "B", "2" to "", "3" to "D", "5" to "", "6" to "", "7" to "", "8" to "") }
        reader.pause().stop().destroy()

        reader = Robolectric.buildActivity(MaggioReaderActivity::class.java, intent).setup()
        puzzle = puzzleView(reader.get())
        // The saved answers may load after the view is built, so the tap is repeated until box 3
        // shows D.
        awaitMain {
            puzzle.tap(3)
            input().text.toString() == "D"
        }
        puzzle.tap(1)
        assertEquals("B", input().text.toString())
    }

    private fun puzzleView(reader: MaggioReaderActivity): PuzzleView {
        // Walks the reader's layout: content root, then SpreadView, then PuzzlesViewContainer,
        // then the first PuzzleView.
        val content = reader.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val container = (content.getChildAt(0) as SpreadView).getChildAt(0) as PuzzlesViewContainer
        return container.getChildAt(0) as PuzzleView
    }

    /** Taps the middle of box idx; the puzzle view takes touches in its container's coordinates. */
    private fun PuzzleView.tap(idx: Int) {
        val density = resources.displayMetrics.density
        // Box centres in dp, scaled to pixels and shifted by the view's offset in its container.
        // For idx 5, x = 40 + 30·2 + 15 = 115 and y = 60 + 30·1 + 15 = 105.
        val x = (40 + 30 * (idx % 3) + 15) * density - left
        val y = (60 + 30 * (idx / 3) + 15) * density - top
        // A single ACTION_UP at the point is enough for the view to take it as a tap.
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
    }
}
