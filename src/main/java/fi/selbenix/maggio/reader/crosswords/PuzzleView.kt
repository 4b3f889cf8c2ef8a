/*
 * Draws the crossword boxes of a PuzzleViewModel and routes input to a PuzzleViewListener. Taps
 * are hit-tested against box rects and reported as boxTapped. Letters typed into the child
 * PuzzleBoxTextView reach charChanged through PuzzleViewTextWatcher. A new model reaches the view
 * only through update, which redraws and copies the active box's letter into the edit text. Box
 * rects are stored in the parent's coordinate space, so drawing and hit-testing both shift by this
 * view's left and top.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.text.InputFilter
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import java.lang.ref.WeakReference

class PuzzleView(
        context: Context,
        private var viewModel: PuzzleViewModel)
    : ViewGroup(context) {

    private var isFlashing = false

    /**
     * Held weakly so the view does not keep its listener alive; once the listener is collected,
     * every callback is dropped.
     */
    private var puzzleViewListener: WeakReference<PuzzleViewListener>? = null
    private val paint = Paint()
    private val textBoxBounds = Rect()
    private val typeFace = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Typeface.create(Typeface.DEFAULT, 500, false)
    } else {
        Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }

    private val editText: PuzzleBoxTextView
    private val textWatcher: PuzzleViewTextWatcher

    init {
        setBackgroundColor(viewModel.backgroundColor)

        this.editText = PuzzleBoxTextView(context, this.TextViewFragmentListener())
        this.editText.background = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.editText.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        // A length limit of 2 lets a second typed character coexist briefly with the old one, so
        // the text watcher can keep just the newer character.
        this.editText.setFilters(arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(2), AlphaNumericInputFilter()))
        this.editText.setTextColor(Color.BLACK)
        this.editText.isFocusable = true
        this.editText.setPadding(0, 0, 0, 0)
        // Reports the edit text's content for the focused box only; when no box has focus, nothing
        // is sent.
        this.textWatcher = PuzzleViewTextWatcher(this.editText) { text ->
            this@PuzzleView.viewModel.activeBoxView?.id?.let { boxId ->
                puzzleViewListener?.get()?.charChanged(boxId, text)
            }
        }
        editText.addTextChangedListener(textWatcher)
        addView(editText)

        this.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                for (boxViewModel in this@PuzzleView.viewModel.boxViewModels.values) {
                    // Event coordinates are view-local, so left and top are added to match the
                    // parent-space box rects. For example, with left 20 a tap at x 15 is tested as
                    // x 35.
                    if (boxViewModel.rect.contains((event.x + left).toInt(), (event.y + top).toInt())) {
                        puzzleViewListener?.get()?.boxTapped(boxViewModel.id)

                        showKeyboard()
                        break
                    }
                }
            }


            // Returning true for every event, including ACTION_DOWN, keeps the gesture routed here
            // so ACTION_UP arrives.
            true
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas != null) {
            val viewModels = viewModel.boxViewModels

            viewModels.values.forEach {
                if (isFlashing) {
                    // While a flash is in progress, every box is filled with the same translucent
                    // yellow in place of its own color.
                    paint.color = 0x80FFFF00.toInt()
                } else {
                    paint.color = it.backgroundColor
                }

                val rect = it.rect
                canvas.drawRect(
                        (rect.left - this.left).toFloat(),
                        (rect.top - this.top).toFloat(),
                        (rect.right - this.left).toFloat(),
                        (rect.bottom - this.top).toFloat(),
                        paint)

                val width = rect.right - rect.left
                val height = rect.bottom - rect.top

                paint.color = Color.BLACK
                // Glyph size follows box height; for example, a 40 px box gets 28 px text.
                paint.textSize = height * 0.7f
                paint.typeface = typeFace
                val char = it.char
                paint.getTextBounds(char, 0, char.length, textBoxBounds)
                // The glyph's measured bounds are centred in the box. For a 40 px box with 20
                // px-high bounds, yOffset is 10, so the baseline sits 30 px below the box top.
                val xOffset = (width.toDouble() - textBoxBounds.width()) / 2
                val yOffset = (height.toDouble() - textBoxBounds.height()) / 2

                canvas.drawText(char,
                        (rect.left - this.left + xOffset).toFloat(),
                        (rect.top - this.top + height - yOffset).toFloat(),
                        paint)
            }
        }
    }

    fun setListener(listener: PuzzleViewListener) {
        puzzleViewListener = WeakReference(listener)
    }

    fun update(viewModel: PuzzleViewModel) {
        this.viewModel = viewModel
        val activeBoxView = this.viewModel.activeBoxView
        if (activeBoxView != null)
        {
            // Don't echo this back to the listener
            editText.removeTextChangedListener(textWatcher)
            editText.setText(activeBoxView.char)
            editText.addTextChangedListener(textWatcher)

            showKeyboard()
            // The cursor goes to the end so the next keystroke appends, producing the
            // two-character text that the watcher trims.
            editText.setSelection(editText.text.toString().length)
        }
        this.invalidate()
    }

    fun flash() {
        isFlashing = true
        // isFlashing takes effect at the next draw. After 300 ms the view fades alpha from 0 to 1
        // over 300 ms and back once more (REVERSE with repeatCount 1). The end callback then
        // clears the flag and redraws.
        Handler().postDelayed({
            val animation = AlphaAnimation(0.0f, 1.0f)
            animation.duration = 300
            animation.repeatMode = Animation.REVERSE
            animation.repeatCount = 1
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    isFlashing = false
                    // Alpha is restored to 1 explicitly after the animation ends.
                    alpha = 1.0f
                    invalidate()
                }

                override fun onAnimationStart(animation: Animation?) {}
            })
            startAnimation(animation)
        }, 300)
    }

    private fun showKeyboard() {
        editText.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(editText, InputMethodManager.SHOW_FORCED)
    }

    /**
     * Passes the edit text's orientation-switch and back actions straight to the weakly held
     * listener.
     */
    private inner class TextViewFragmentListener : PuzzleBoxTextView.PuzzleBoxTextViewListener {

        override fun switchOrientation() {
            puzzleViewListener?.get()?.switchOrientation()
        }

        override fun goBack() {
            puzzleViewListener?.get()?.goBack()
        }
    }
}
