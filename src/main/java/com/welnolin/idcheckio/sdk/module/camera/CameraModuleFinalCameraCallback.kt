/*
 * Last hop for camera output: each of the four callback methods writes a debug log entry and
 * forwards its arguments to the message handler unchanged, tagged with the owning module's
 * moduleName.
 */
package com.welnolin.idcheckio.sdk.module.camera

import android.media.Image
import android.media.MediaCodec

import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.service.camera.ICameraCallback
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse

import java.nio.ByteBuffer

/**
 * Gets events only through cameraInterceptor, which CameraModule calls with this object as the
 * target.
 */
class CameraModuleFinalCameraCallback(
    private val msgHandler: IMsgHandler,
    private val cameraModule: CameraModule,
) : ICameraCallback {
    override fun sendPreview(
        byteArray: ByteArray,
        width: Int,
        height: Int,
        format: ZmqProtobufResponse.eImageFormat.ImageFormat,
        ts: Long,
    ) {
        LoggingService.writeLog("CameraModule", "sendPreview()", EnumLogLevel.DEBUG)
        // moduleName is computed once, so every preview, message and video fragment carries the
        // same sender name.
        msgHandler.sendPreview(cameraModule.moduleName, byteArray, width, height, format, ts)
    }

    override fun sendNativePreview(image: Image) {
        LoggingService.writeLog("CameraModule", "sendNativePreview()", EnumLogLevel.DEBUG)
        msgHandler.sendNativePreview(cameraModule.moduleName, image)
    }

    override fun sendCallbackMessage(msg: Any) {
        LoggingService.writeLog("CameraModule", "sendCallbackMessage()", EnumLogLevel.DEBUG)
        msgHandler.sendMessage(cameraModule.moduleName, msg)
    }

    override fun sendVideoFragment(videoActionId: Int, byteBuf: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        LoggingService.writeLog("CameraModule", "sendVideoFragment()", EnumLogLevel.DEBUG)
        msgHandler.sendVideoFragment(cameraModule.moduleName, videoActionId, byteBuf, bufferInfo)
    }
}
