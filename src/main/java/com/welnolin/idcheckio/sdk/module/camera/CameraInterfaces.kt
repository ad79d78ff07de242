package com.welnolin.idcheckio.sdk.module.camera

import android.media.Image
import android.media.MediaCodec
import com.welnolin.idcheckio.sdk.service.camera.ICameraCallback
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse
import java.nio.ByteBuffer

/**
 * Device-specific focus settings of the Camera2 service; no member is used yet.
 */
interface IFocusIgnore

/**
 * Sits between the camera and the pipes: what the camera sends reaches [ICameraCallback] through it.
 */
interface ICameraInterceptor {
    fun sendPreview(callback: ICameraCallback, byteArray: ByteArray, width: Int, height: Int, format: ZmqProtobufResponse.eImageFormat.ImageFormat, ts: Long)
    fun sendNativePreview(callback: ICameraCallback, image: Image)
    fun sendCallbackMessage(callback: ICameraCallback, msg: Any)
    fun sendVideoFragment(callback: ICameraCallback, videoActionId: Int, byteBuf: ByteBuffer, bufferInfo: MediaCodec.BufferInfo)
}

/** Passes everything on unchanged. */
class ForwardingCameraInterceptor : ICameraInterceptor {
    override fun sendPreview(callback: ICameraCallback, byteArray: ByteArray, width: Int, height: Int, format: ZmqProtobufResponse.eImageFormat.ImageFormat, ts: Long) =
        callback.sendPreview(byteArray, width, height, format, ts)

    override fun sendNativePreview(callback: ICameraCallback, image: Image) = callback.sendNativePreview(image)

    override fun sendCallbackMessage(callback: ICameraCallback, msg: Any) = callback.sendCallbackMessage(msg)

    override fun sendVideoFragment(callback: ICameraCallback, videoActionId: Int, byteBuf: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) =
        callback.sendVideoFragment(videoActionId, byteBuf, bufferInfo)
}
