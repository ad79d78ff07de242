/*
 * Delivers surface texture messages on the handler's looper thread to a camera module that it
 * holds only weakly.
 */
package com.welnolin.idcheckio.sdk.service.camera

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Message
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.module.camera.CameraModule
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import java.lang.ref.WeakReference

/**
 * Forwards surface texture messages to the camera module, which is held through a weak reference.
 */
class CameraHandler(module: CameraModule) : Handler() {

    /**
     * A weak reference keeps this handler from holding the module in memory; messages that arrive
     * after the module is gone are logged and dropped.
     */
    private val mWeakModule: WeakReference<CameraModule> = WeakReference(module)

    override fun handleMessage(inputMessage: Message) {
        val what = inputMessage.what
        LoggingService.writeLog(TAG, "CameraHandler [$this]: what=$what", EnumLogLevel.DEBUG)
        val component = mWeakModule.get()
        if (component == null) {
            LoggingService.writeLog(TAG, "handleMessage: component is null", EnumLogLevel.WARN)
            return
        }

        // Only MSG_SET_SURFACE_TEXTURE is handled, and its obj must be a SurfaceTexture or the
        // cast throws. Any other what value raises a RuntimeException.
        when (what) {
            MSG_SET_SURFACE_TEXTURE -> component.handleSetSurfaceTexture(inputMessage.obj as SurfaceTexture)
            else -> throw RuntimeException("unknown msg $what")
        }
    }

    companion object {
        const val TAG = "CameraHandler"

        // message MSG_SET_SURFACE_TEXTURE const value
        const val MSG_SET_SURFACE_TEXTURE: Int = 0
    }
}
