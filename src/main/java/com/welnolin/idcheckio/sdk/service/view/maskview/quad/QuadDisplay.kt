/*
 * Contract for drawing a quad: optional setup with the host view, the path built from four
 * corners, and optional paint changes.
 */
package com.welnolin.idcheckio.sdk.service.view.maskview.quad

import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.view.View

interface QuadDisplay {

    fun initialize(view: View) {}

    fun getPathToDraw(
        path: Path,
        topLeft: Point,
        topRight: Point,
        bottomRight: Point,
        bottomLeft: Point,
    ): Path?

    fun modifyQuadPaint(paint: Paint) {}
}
