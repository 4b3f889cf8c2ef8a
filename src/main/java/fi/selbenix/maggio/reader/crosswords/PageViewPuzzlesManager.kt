/*
 * Creates one PuzzleController per crossword on the page and puts all their views into one
 * container, which is attached to the host spread view as an auxiliary view and kept aligned with
 * the page as its layout changes. Every controller stores its state under storagePath joined with
 * the crossword id, and all of them share one single-thread executor for file work. The manager is
 * the listener of every controller: when one controller gains focus, the others lose theirs, and
 * the first character the user enters triggers the callback. invalidate ends this lifecycle,
 * because after it the shared executor accepts no new tasks.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.reader.model.Size
import fi.selbenix.maggio.reader.view.AuxiliaryView
import fi.selbenix.maggio.reader.view.SpreadView
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class PageViewPuzzlesManager(
    hostView: SpreadView,
    private val model: CrosswordsPageModel,
    private val screenDensity: Float,
    private val storagePath: String,
    private val userDidStartFillingCrosswordCallback: () -> Unit
) : PuzzleController.PuzzleControllerListener {

    /**
     * Holds the host weakly; every public method that needs it checks it first and returns early
     * if it has been collected.
     */
    private val hostView = WeakReference(hostView)
    private val controllers = ArrayList<PuzzleController>()
    private val fileSystemExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var viewContainer: PuzzlesViewContainer? = null

    init {
        // With no context, nothing is built: the container stays null and the controller list
        // stays empty, so all later calls do nothing.
        hostView.context?.let {
            viewContainer = PuzzlesViewContainer(
                context = it,
                onLayoutCallback = { updatePuzzlesLayouts() },
                onLostFocusRequest = { clearFocus() }
            )

            for (crossword in model.crosswords) {
                // For example, storagePath "/data/p" and id "x1" give "/data/p/x1", so each
                // crossword has its own store file.
                val puzzlePath = File(storagePath, crossword.id).absolutePath
                val controller = PuzzleController(
                    context = it,
                    model = crossword,
                    scale = screenDensity,
                    store = PuzzleStore(puzzlePath, fileSystemExecutor, UiThreadExecutor),
                )
                // The listener is set before the view is added, so focus and first-character
                // events from any controller reach this manager.
                controller.setListener(this)
                controllers.add(controller)
                viewContainer?.addView(controller.view)
            }
            hostView.addAuxiliaryView(AuxiliaryView(viewContainer))
        }
    }

    fun invalidate() {
        // Saves already queued still run; the thread ends after them.
        fileSystemExecutor.shutdown()
        // The executor is shut down even when the host is gone; only detaching the container and
        // dropping the controllers are skipped.
        val hostView = hostView.get()
        if (hostView == null) {
            return
        }
        hostView.removeAuxiliaryView(viewContainer)
        viewContainer = null
        controllers.clear()
    }

    fun updateLayout(
        pageSize: Size,
        pageViewTop: Int,
        pageViewLeft: Int,
        pageViewWidth: Int,
        pageViewHeight: Int
    ) {
        val hostView = hostView.get()
        if (hostView == null) {
            return
        }

        // Worked example: page width 300 at density 2 gives 600 px, and a page view 1200 px wide
        // gives scaleX 2. Then right = left + 1200 × 1/2 = left + 600, so the container keeps its
        // unscaled pixel size and the zoom is carried by originalScale.
        val actualCrosswordsWidth = pageSize.width * screenDensity
        val actualCrosswordsHeight = pageSize.height * screenDensity
        val scaleX = pageViewWidth.toFloat() / actualCrosswordsWidth
        val scaleY = pageViewHeight.toFloat() / actualCrosswordsHeight
        val right = pageViewLeft + (pageViewWidth.toFloat() * (1.toFloat() / scaleX)).toInt()
        val bottom = pageViewTop + (pageViewHeight.toFloat() * (1.toFloat() / scaleY)).toInt()

        viewContainer?.layout(pageViewLeft, pageViewTop, right, bottom)

        // The auxiliary view is looked up by container; if none is found, the container has still
        // been laid out but no scale or position is stored.
        val auxiliaryView = hostView.getAuxiliaryView(viewContainer)
        if (auxiliaryView == null) {
            Log.warn("Auxiliary view is null.")
            return
        }
        // Only scaleX is recorded as the scale; scaleY is used only to compute bottom.
        auxiliaryView.originalScale = scaleX
        auxiliaryView.setOriginalPosition(pageViewLeft, pageViewTop)
    }

    fun puzzlesDidAppear() {
        for (controller in controllers) {
            controller.didAppear()
        }
    }

//    region internal methods

    private fun updatePuzzlesLayouts() {
        for (controller in controllers) {
            controller.layoutView()
        }
    }

    private fun clearFocus() {
        for (controller in controllers) {
            controller.clearFocus()
        }
    }

//    endregion

//    region PuzzleControllerListener

    override fun onFocusReceived(controller: PuzzleController) {
        // Uses an identity check, so only the controller that gained focus keeps it.
        for (otherController in controllers) {
            if (controller !== otherController) {
                otherController.clearFocus()
            }
        }
    }

    override fun userDidEnterFirstCharacter(controller: PuzzleController) {
        userDidStartFillingCrosswordCallback()
    }

//    endregion
}
