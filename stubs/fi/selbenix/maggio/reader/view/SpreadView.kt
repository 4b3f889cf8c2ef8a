/*
 * Stand-in for the reader engine's page view. It draws the page as a plain placeholder, a white
 * sheet with its number fitted into the view, and hosts auxiliary views over it, each kept at its
 * original position with the size its owner lays it out at.
 */
package fi.selbenix.maggio.reader.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import fi.selbenix.maggio.reader.model.Size
import kotlin.math.min

@SuppressLint("ViewConstructor")
class SpreadView(context: Context) : ViewGroup(context) {
    private val auxiliaryViews = mutableListOf<AuxiliaryView>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    internal var pageSize = Size(1f, 1f)
    internal var pageLabel = ""
        set(value) {
            field = value
            invalidate()
        }

    init {
        setWillNotDraw(false)
        setBackgroundColor(Color.DKGRAY)
    }

    /**
     * The page's frame in the view: the page fitted in and centred.
     */
    internal fun pageFrame(): Rect {
        val scale = min(width / pageSize.width, height / pageSize.height)
        val pageWidth = (pageSize.width * scale).toInt()
        val pageHeight = (pageSize.height * scale).toInt()
        val left = (width - pageWidth) / 2
        val top = (height - pageHeight) / 2
        return Rect(left, top, left + pageWidth, top + pageHeight)
    }

    fun addAuxiliaryView(auxiliaryView: AuxiliaryView) {
        auxiliaryViews.add(auxiliaryView)
        auxiliaryView.view?.let { addView(it) }
    }

    fun removeAuxiliaryView(view: View?) {
        auxiliaryViews.removeAll { it.view === view }
        view?.let { removeView(it) }
    }

    fun getAuxiliaryView(view: View?): AuxiliaryView? = auxiliaryViews.firstOrNull { it.view === view }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        for (auxiliaryView in auxiliaryViews) {
            val view = auxiliaryView.view ?: continue
            view.layout(auxiliaryView.originalX, auxiliaryView.originalY, auxiliaryView.originalX + view.width, auxiliaryView.originalY + view.height)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val frame = pageFrame()
        paint.color = Color.WHITE
        canvas.drawRect(frame, paint)
        paint.color = Color.BLACK
        paint.textSize = 16 * resources.displayMetrics.density
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(pageLabel, frame.exactCenterX(), frame.exactCenterY(), paint)
    }
}
