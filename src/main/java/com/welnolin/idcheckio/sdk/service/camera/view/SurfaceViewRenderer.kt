/*
 * A TextureView that fills its FrameLayout parent and posts its SurfaceTexture to the camera
 * handler as soon as the texture exists, so the camera side receives it on that handler's thread.
 */
package com.welnolin.idcheckio.sdk.service.camera.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.welnolin.idcheckio.sdk.service.camera.CameraHandler

/**
 * The camera preview. Its texture is handed to the camera service through the camera handler
 * once it exists.
 */
@SuppressLint("ViewConstructor")
class SurfaceViewRenderer(context: Context, private val cameraHandler: CameraHandler) : TextureView(context), TextureView.SurfaceTextureListener {

    init {
        surfaceTextureListener = this
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Keeps the existing params object and changes only its size; assigning layoutParams again
     * makes the view lay out anew.
     */
    fun resetViewSize(width: Int, height: Int) {
        layoutParams = (layoutParams ?: FrameLayout.LayoutParams(width, height)).apply {
            this.width = width
            this.height = height
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        cameraHandler.obtainMessage(CameraHandler.MSG_SET_SURFACE_TEXTURE, surface).sendToTarget()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    /**
     * Returning true lets the view release the texture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
