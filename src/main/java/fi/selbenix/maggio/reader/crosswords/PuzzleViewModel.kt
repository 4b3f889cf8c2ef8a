/*
 * Mutable grid model holding one PuzzleBoxViewModel per active box, keyed by box id, with rects
 * scaled from puzzle coordinates. The modelWith methods change this instance and return it, so
 * callers get the same object back. Focus is kept as hasFocus on a box, and the current word is
 * marked through box background colors. fillState and setFillState convert the letters to and from
 * a plain id-to-letter map.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.Rect
import kotlin.math.roundToInt

class PuzzleViewModel {

    var orientation = CrosswordsOrientation.HORIZONTAL
        private set
    val boxViewModels: HashMap<String, PuzzleBoxViewModel>
    private val puzzle: CrosswordsModel
    private val scale: Float
    /**
     * Alpha 0x80 makes both highlight colors half transparent over the view background.
     */
    private val focusBoxColor = 0x80FFFF00.toInt()
    private val activeRowBoxColor = 0x80D3D3D3.toInt()

    constructor(puzzle: CrosswordsModel, scale: Float) {
        this.boxViewModels = HashMap()
        this.puzzle = puzzle
        this.scale = scale

        val wholePuzzleRect = this.puzzle.rect()
        // Each edge is scaled and rounded on its own; for example, right 100.4 at scale 2 becomes
        // 201.
        this.rect =
            Rect((wholePuzzleRect.left * this.scale).roundToInt(),
                (wholePuzzleRect.top * this.scale).roundToInt(), (wholePuzzleRect.right * this.scale).roundToInt(),
                (wholePuzzleRect.bottom * this.scale).roundToInt()
            )

        this.createBoxViewModels()
    }

    fun modelWithBoxTapped(boxId : String) : PuzzleViewModel {
        val box = boxViewModels.get(boxId)

        if (box != null) {

            //Tapping on an already active box switches orientation
            if (box.hasFocus) {
                if (orientation == CrosswordsOrientation.VERTICAL) {
                    orientation = CrosswordsOrientation.HORIZONTAL
                } else {
                    orientation = CrosswordsOrientation.VERTICAL
                }
            }

            return this.modelWithBoxActivated(boxId)
        } else {
            // For an unknown id, modelWithBoxActivated finds no box and returns the model
            // unchanged.
            return modelWithBoxActivated(boxId)
        }
    }

    fun modelWithBoxActivated(boxId : String) : PuzzleViewModel {
        val box = boxViewModels.get(boxId)
        if (box != null) {
            // Clearing first resets every box's color and focus, so the previous word's highlight
            // does not linger.
            clearFocus()

            // wordForBox takes the box's position in puzzle.boxes; returned ids without an entry
            // here, such as inactive boxes, are skipped.
            for (wordBoxId in this.puzzle.wordForBox(box.idx, orientation)) {
                val b = boxViewModels[wordBoxId]
                if (b != null) {
                    if (wordBoxId == boxId) {
                        b.backgroundColor = this.focusBoxColor
                        b.hasFocus = true
                    } else {
                        b.backgroundColor = this.activeRowBoxColor
                    }

                }
            }
        }

        return this

    }

    fun modelWithCharChange(boxId : String, char : String) : PuzzleViewModel {
        val box = boxViewModels[boxId]
        if (box != null) {
            box.char = char
        }

        return this
    }

    @JvmName("modelWithNoFocus")
    fun modelWithNoFocus() : PuzzleViewModel {
        this.clearFocus()

        return this
    }

    /**
     * Returns the first focused box; modelWithBoxActivated clears all focus before setting one, so
     * at most one box is focused that way.
     */
    val activeBoxView : PuzzleBoxViewModel?
        get() {
            for (model in boxViewModels.values) {
                if (model.hasFocus) {
                    return model
                }
            }

            return null
        }

    fun fillState() : Map<String, String> {
        return boxViewModels.entries.map { Pair(it.key, it.value.char) }.toMap()
    }

    fun setFillState(state : Map<String, String>) {
        for (boxViewModel in boxViewModels) {
            // Boxes missing from the state are emptied, and keys that match no box are ignored.
            val boxChar = state[boxViewModel.key] ?: ""
            boxViewModel.value.char = boxChar
        }
    }

    private fun clearFocus() {
        for (box in boxViewModels.values) {
            // Color 0 is fully transparent, so cleared boxes show the view's background.
            box.backgroundColor = 0
            box.hasFocus = false
        }
    }

    private fun createBoxViewModels() {
        // idx counts inactive boxes too, keeping it aligned with puzzle.boxes for wordForBox.
        for ((idx, box) in puzzle.boxes.withIndex()) {
            if (box.active) {
                val boxRect = box.rect()
                val rect = Rect(
                    (boxRect.left * scale).roundToInt(),
                    (boxRect.top * scale).roundToInt(),
                    (boxRect.right * scale).roundToInt(),
                    (boxRect.bottom * scale).roundToInt()
                )


                boxViewModels[box.id] =
                    PuzzleBoxViewModel(
                        idx,
                        box.id,
                        rect,
                        0,
                        false,
                        ""
                    )
            }

        }
    }

    val rect: Rect
    /**
     * Transparent (0); PuzzleView uses it as its own background.
     */
    val backgroundColor = 0
}
