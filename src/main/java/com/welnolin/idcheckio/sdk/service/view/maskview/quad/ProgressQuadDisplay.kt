/*
 * Draws a white rounded-rectangle outline whose traced length grows with a progress percent.
 * setPercentToDisplay raises a target, and a runnable posted on the view moves the shown percent
 * toward it by 4 every 20 ms, invalidating the view each time. Once it catches up, the runnable
 * keeps checking every 400 ms. initialize must run first: it holds the view weakly, resets the
 * percent and starts the loop, which ends at 100 or when the view is gone.
 */
package com.welnolin.idcheckio.sdk.service.view.maskview.quad

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Point
import android.view.View
import java.lang.ref.WeakReference
import kotlin.math.min

class ProgressQuadDisplay : QuadDisplay {

    private lateinit var viewRef: WeakReference<View>
    private var initialized = false
    private var percent: Float = 0f
    private var targetPercent: Float = 0f
    private var programStarted = false
    private val percentSpeed = 4f
    private val refreshDelayMs = 20L
    private val slowRefreshDelayMs = 400L
    private val fullPath = Path()


    fun setPercentToDisplay(newPercent: Float) {
        // Lower or equal values are ignored, so the outline never shrinks.
        if (newPercent <= percent) {
            return
        }
        targetPercent = newPercent
        // A running loop reads targetPercent by itself, so the loop is only started once.
        if (!programStarted) {
            programIncreaseProcessIfNeededAndRefresh(false)
        }
    }

    // Moves the displayed percent towards the target, redraws and schedules the next step
    private val manageRefresh = Runnable {
        if (percent >= 100f) {
            return@Runnable
        }
        // Example: going from 10 toward 25, the steps give 14, 18 and 22, and then 25, clamped to
        // the target.
        val isReachedTarget = if (percent < targetPercent) {
            percent += percentSpeed
            percent = min(percent, targetPercent)
            percent = min(percent, 100f)
            false
        } else {
            true
        }

        viewRef.get()?.apply {
            invalidate()
            programIncreaseProcessIfNeededAndRefresh(isReachedTarget)
        }
    }

    override fun initialize(view: View) {
        viewRef = WeakReference(view)
        percent = 0f
        initialized = true
        programIncreaseProcessIfNeededAndRefresh(true)
    }

    override fun getPathToDraw(
        path: Path,
        topLeft: Point,
        topRight: Point,
        bottomRight: Point,
        bottomLeft: Point,
    ): Path? {
        fullPath.reset()
        fullPath.fillType = Path.FillType.EVEN_ODD
        // Only two opposite corners set the bounds; topRight and bottomLeft are not used.
        fullPath.addRoundRect(
                topLeft.x.toFloat(),
                topLeft.y.toFloat(),
                bottomRight.x.toFloat(),
                bottomRight.y.toFloat(),
                50f,
                50f,
                Path.Direction.CW
        )
        fullPath.close()

        val outPathMeasure = PathMeasure()
        outPathMeasure.setPath(fullPath, false)
        // Copies the first percent share of the perimeter into path, so a value of 50 gives half
        // the outline.
        outPathMeasure.getSegment(0f, outPathMeasure.length * percent / 100f, path, true)
        return path
    }

    override fun modifyQuadPaint(paint: Paint) {
        paint.color = Color.WHITE
    }

    private fun programIncreaseProcessIfNeededAndRefresh(slowTimer: Boolean) {
        if (!initialized) {
            return
        }
        viewRef.get()?.apply {
            programStarted = true
            postDelayed(
                    manageRefresh,
                    if (slowTimer) slowRefreshDelayMs else refreshDelayMs
            )
        }
    }
}
