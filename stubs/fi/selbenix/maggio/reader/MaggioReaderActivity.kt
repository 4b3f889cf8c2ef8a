/*
 * Stand-in for the reader engine's reading screen. It shows the issue's pages (issue.json in the
 * issue's folder: {"pages": [{"width", "height", "crosswords"?: [...]}]}) one at a time as plain
 * placeholders, with Previous and Next buttons. It writes the page-navigation and reader-closed
 * events through AnalyticsEventWriter and, with crosswords enabled, lays the crossword overlay
 * (PageViewPuzzlesManager) over each page whose data holds crosswords, keeping their fill state in
 * the issue's folder.
 */
package fi.selbenix.maggio.reader

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.maggio.reader.crosswords.CrosswordsModel
import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel
import fi.selbenix.maggio.reader.crosswords.PageViewPuzzlesManager
import fi.selbenix.maggio.reader.model.Size
import fi.selbenix.maggio.reader.view.SpreadView
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class MaggioReaderActivity : Activity() {
    private lateinit var issueGuid: String
    private lateinit var issueDirectory: File
    private lateinit var pages: JSONArray
    private lateinit var spreadView: SpreadView
    private var pageIndex = 0
    private var puzzlesManager: PageViewPuzzlesManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        issueGuid = intent.getStringExtra(EXTRA_ISSUE_GUID) ?: ""
        issueDirectory = File(intent.getStringExtra(EXTRA_ISSUE_DIRECTORY) ?: "")
        pages = JSONObject(File(issueDirectory, "issue.json").readText()).getJSONArray("pages")

        spreadView = SpreadView(this)
        spreadView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> layoutPuzzles() }
        val buttons = LinearLayout(this)
        buttons.addView(navigationButton("Previous", -1), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        buttons.addView(navigationButton("Next", 1), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        content.addView(spreadView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        content.addView(buttons, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        setContentView(content)

        showPage(0)
    }

    override fun onDestroy() {
        puzzlesManager?.invalidate()
        AnalyticsEventWriter.write(event(AnalyticsEventId.EVENT_DID_DESTROY_READING_ACTIVITY))
        super.onDestroy()
    }

    /**
     * Shows the page at index (from 0), when the issue has one.
     */
    fun showPage(index: Int) {
        if (index !in 0 until pages.length()) {
            return
        }
        pageIndex = index
        val page = pages.getJSONObject(index)
        spreadView.pageSize = Size(page.getDouble("width").toFloat(), page.getDouble("height").toFloat())
        spreadView.pageLabel = "${index + 1} / ${pages.length()}"

        puzzlesManager?.invalidate()
        puzzlesManager = null
        val crosswords = page.optJSONArray("crosswords")
        if (Maggio.getInstance().crosswordsEnabled && crosswords != null && crosswords.length() > 0) {
            val model = CrosswordsPageModel(List(crosswords.length()) { crosswordsModel(crosswords.getJSONObject(it)) })
            puzzlesManager = PageViewPuzzlesManager(spreadView, model, resources.displayMetrics.density, File(issueDirectory, "crosswords").path) {}
            if (spreadView.isLaidOut) {
                layoutPuzzles()
            }
            puzzlesManager?.puzzlesDidAppear()
        }

        AnalyticsEventWriter.write(event(AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE).apply {
            setAttribute("IssuePageNumber", index + 1)
            setAttribute("IssuePageCount", pages.length())
        })
    }

    private fun layoutPuzzles() {
        val frame = spreadView.pageFrame()
        puzzlesManager?.updateLayout(spreadView.pageSize, frame.top, frame.left, frame.width(), frame.height())
    }

    private fun navigationButton(label: String, step: Int) = Button(this).apply {
        text = label
        setOnClickListener { showPage(pageIndex + step) }
    }

    private fun crosswordsModel(json: JSONObject): CrosswordsModel {
        val rows = json.getJSONArray("rows")
        return CrosswordsModel(
            json.getString("id"),
            json.getDouble("left").toFloat(),
            json.getDouble("top").toFloat(),
            json.getDouble("box_size").toFloat(),
            List(rows.length()) { rows.getString(it) }
        )
    }

    private fun event(id: AnalyticsEventId) = Event.create(id.id).apply {
        activity = this@MaggioReaderActivity
        setAttribute("IssueGuid", issueGuid)
    }

    companion object {
        const val EXTRA_ISSUE_GUID = "fi.selbenix.maggio.reader.extra.ISSUE_GUID"
        const val EXTRA_ISSUE_DIRECTORY = "fi.selbenix.maggio.reader.extra.ISSUE_DIRECTORY"
    }
}
