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

/** Camera failures: codes 1 in use, 2 too many cameras, 3 policy, 4 device, 5 service. */
interface ICameraException {
    fun onCameraDisconnection()
    fun onCameraError(error: Int)
}
