package com.welnolin.idcheckio.sdk.service.camera

import android.media.Image
import android.media.MediaCodec
import com.welnolin.idcheckio.sdk.bean.AutoFocusStatus
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse
import java.nio.ByteBuffer

interface AutoFocusService {
    fun startAutofocus()
    fun stopAutoFocus()
    fun getAutoFocusStatus(): AutoFocusStatus
}

enum class CameraType { PREVIEW, PICTURE, VIDEO }

/** Where a camera service sends its frames, pictures, answers and video. */
interface ICameraCallback {
    fun sendPreview(byteArray: ByteArray, width: Int, height: Int, format: ZmqProtobufResponse.eImageFormat.ImageFormat, ts: Long)
    fun sendNativePreview(image: Image)
    fun sendCallbackMessage(msg: Any)
    fun sendVideoFragment(videoActionId: Int, byteBuf: ByteBuffer, bufferInfo: MediaCodec.BufferInfo)
}

/** Camera failures, with the error codes of CameraDevice.StateCallback (ERROR_CAMERA_IN_USE, ERROR_CAMERA_DEVICE...). */
interface ICameraException {
    fun onCameraDisconnection()
    fun onCameraError(error: Int)
}
