/*
 * Drives one crossword: each user action replaces the view model with the one returned by a
 * modelWith call, then pushes it to the view. The view reports typed characters, taps, tab and
 * delete through PuzzleViewListener. Typing saves state and moves to the next box along the
 * current orientation, and delete moves back. State is loaded from the store at construction and
 * saved after every character change, and the weakly held listener is told about focus and the
 * first character entered.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import java.lang.ref.WeakReference

internal class PuzzleController(
    context: Context,
    val model: CrosswordsModel,
    val scale: Float,
    private val store: PuzzleStore,
) : PuzzleViewListener {

    /**
     * Held weakly, so listener calls are skipped once the listener has been collected.
     */
    private var listener: WeakReference<PuzzleControllerListener>? = null
    var viewModel: PuzzleViewModel = PuzzleViewModel(model, scale)
    val view: PuzzleView = PuzzleView(context, viewModel)
    private val puzzleViewHighlightCoordinator = PuzzleViewHighlightCoordinator(view, context)

    init {
        // The view listener is set before state is loaded; the loaded model replaces whatever
        // model is current when the store's callback runs.
        view.setListener(this)
        loadState()
    }

    fun setListener(listener: PuzzleControllerListener?) {
        if (listener != null) {
            this.listener = WeakReference(listener)
        } else {
            this.listener = null
        }
    }

    fun layoutView() {
        view.layout(
            viewModel.rect.left,
            viewModel.rect.top,
            viewModel.rect.right,
            viewModel.rect.bottom,
        )
    }

    fun clearFocus() {
        viewModel = viewModel.modelWithNoFocus()
        view.update(viewModel)
    }

    fun didAppear() {
        puzzleViewHighlightCoordinator.opportunityToHighlight()
    }

//    region PuzzleViewListener

    override fun charChanged(boxId: String, char: String) {
        // Checked before the model changes; a blank character, as from a deletion, is saved but
        // does not move to the next box.
        val charIsBlank = char.isBlank()
        viewModel = viewModel.modelWithCharChange(boxId, char)

        // Saves the model with the new character but before it moves on, so the stored active box
        // is still the box that was typed in.
        saveState()

        if (!charIsBlank) {
            goNextFrom(boxId)
        }

        view.update(viewModel)
    }

    override fun boxTapped(boxId: String) {
        viewModel = viewModel.modelWithBoxTapped(boxId)
        view.update(viewModel)
        listener?.get()?.onFocusReceived(this)
    }

    override fun switchOrientation() {
        val activeBoxId = viewModel.activeBoxView?.id
        if (activeBoxId != null) {
            // Passes the active box to modelWithBoxTapped; unlike boxTapped, this does not notify
            // the listener of focus.
            viewModel = viewModel.modelWithBoxTapped(activeBoxId)
            view.update(viewModel)
        }
    }

    override fun goBack() {
        val activeBoxId = viewModel.activeBoxView?.id
        if (activeBoxId != null) {
            goPreviousFrom(activeBoxId)
        }
    }

//    endregion

//   region internal methods

    private fun goNextFrom(boxId: String) {
        val boxViewModel = viewModel.boxViewModels[boxId] ?: return
        // The box view model's idx indexes model.boxes; a null neighbour at the end of a word
        // leaves the model and view unchanged.
        val nextBoxIndex = model.boxes[boxViewModel.idx].nextNeighbor(viewModel.orientation)

        if (nextBoxIndex != null) {
            val nextBoxId = model.boxes[nextBoxIndex].id
            viewModel = viewModel.modelWithBoxActivated(nextBoxId)
            view.update(viewModel)
        }
    }

    private fun goPreviousFrom(boxId: String) {
        val boxViewModel = viewModel.boxViewModels[boxId] ?: return
        val previousBoxIndex = model.boxes[boxViewModel.idx].prevNeighbor(viewModel.orientation)

        if (previousBoxIndex != null) {
            val previousBoxId = model.boxes[previousBoxIndex].id
            viewModel = viewModel.modelWithBoxActivated(previousBoxId)
            view.update(viewModel)
        }
    }

    private fun loadState() {
        store.loadState(viewModel) { viewModel ->
            this.viewModel = viewModel
            view.update(this.viewModel)
        }
    }

    private fun saveState() {
        // No stored state means this is the first entry, so the listener is told only before the
        // first save. The check is queued before the save, so a later check sees the file.
        store.exists { exists ->
            if (!exists) {
                listener?.get()?.userDidEnterFirstCharacter(this)
                puzzleViewHighlightCoordinator.userHasInteractedWithPuzzles()
            }
        }
        // Saves the model as it is at this moment; the exists check above was queued first.
        store.saveState(this.viewModel)
    }

    interface PuzzleControllerListener {
        fun onFocusReceived(controller: PuzzleController)
        fun userDidEnterFirstCharacter(controller: PuzzleController)
    }
}
