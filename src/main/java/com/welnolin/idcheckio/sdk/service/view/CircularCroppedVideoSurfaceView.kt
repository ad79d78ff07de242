/*
 * A SurfaceView whose outline is an oval filling its bounds; enableCropping switches clipping to
 * that oval on and off.
 */
package com.welnolin.idcheckio.sdk.service.view

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.View
import android.view.ViewOutlineProvider

/**
 * A video surface, cut to a circle when [enableCropping] is set.
 */
class CircularCroppedVideoSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs) {

    var enableCropping: Boolean = false
        set(value) {
            field = value
            // Clipping follows the flag, and the outline is asked for again.
            clipToOutline = value
            invalidateOutline()
        }

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // A square view gives a circle, a wider one an ellipse.
                outline.setOval(0, 0, view.width, view.height)
            }
        }
    }
}
