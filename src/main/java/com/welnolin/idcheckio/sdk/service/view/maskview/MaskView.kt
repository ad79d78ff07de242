package com.welnolin.idcheckio.sdk.service.view.maskview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import com.welnolin.idcheckio.sdk.bean.DebugMask
import com.welnolin.idcheckio.sdk.bean.Quad
import com.welnolin.idcheckio.sdk.service.view.maskview.quad.ProgressQuadDisplay
import com.welnolin.idcheckio.sdk.service.view.maskview.quad.QuadDisplay
import com.welnolin.idcheckio.sdk.service.view.mvi.state.MaskState

/**
 * The document mask over the preview: the screen darkened outside the quad the core found (or a
 * card-shaped frame in the middle when it found none), its border, the video scan's progress traced
 * along it, and in debug builds the core's debug quads. Quads are in view pixels, the size the
 * core was sent.
 */
internal class MaskView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var state = MaskState()
        set(value) { field = value; invalidate() }
    var debugQuads: List<DebugMask> = emptyList()
        set(value) { field = value; invalidate() }
    /** Percent of the border traced by the progress, or null when no progress is shown. */
    var progress: Int? = null
        set(value) {
            field = value
            if (value == null) progressDisplay = null
            else (progressDisplay ?: ProgressQuadDisplay().also { progressDisplay = it; it.initialize(this) }).setPercentToDisplay(value.toFloat())
            invalidate()
        }
    private var progressDisplay: ProgressQuadDisplay? = null
    private val outline = object : QuadDisplay {
        override fun getPathToDraw(path: Path, topLeft: Point, topRight: Point, bottomRight: Point, bottomLeft: Point) = path.apply {
            moveTo(topLeft.x.toFloat(), topLeft.y.toFloat())
            lineTo(topRight.x.toFloat(), topRight.y.toFloat())
            lineTo(bottomRight.x.toFloat(), bottomRight.y.toFloat())
            lineTo(bottomLeft.x.toFloat(), bottomLeft.y.toFloat())
            close()
        }
    }
    private val shade = Paint().apply { color = SHADE }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 4 * resources.displayMetrics.density }

    /** The frame shown before the core finds the document: 90% of the width, ID-1 card ratio. */
    private fun defaultQuad(): Quad {
        val w = width * 0.9f
        val h = w / CARD_RATIO
        val l = ((width - w) / 2).toInt(); val t = ((height - h) / 2).toInt()
        val r = l + w.toInt(); val b = t + h.toInt()
        return Quad(Point(l, t), Point(l, b), Point(r, t), Point(r, b))
    }

    private fun path(display: QuadDisplay, q: Quad) = display.getPathToDraw(Path(), q.leftTop, q.rightTop, q.rightBottom, q.leftBottom)

    override fun onDraw(canvas: Canvas) {
        if (state.isVisible || state.quad != null) {
            val quad = state.quad ?: defaultQuad()
            val border = path(outline, quad) ?: return
            canvas.drawPath(Path(border).apply {
                fillType = Path.FillType.EVEN_ODD
                addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            }, shade)
            line.color = state.borderColor
            canvas.drawPath(border, line)
            progressDisplay?.let { display -> path(display, quad)?.let { display.modifyQuadPaint(line); canvas.drawPath(it, line) } }
        }
        debugQuads.forEach {
            line.color = it.color
            path(outline, it.mask)?.let { p -> canvas.drawPath(p, line) }
        }
    }

    private companion object {
        const val SHADE = 0x99000000.toInt()
        const val CARD_RATIO = 85.6f / 54f
    }
}
