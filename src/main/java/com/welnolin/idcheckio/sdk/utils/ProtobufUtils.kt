package com.welnolin.idcheckio.sdk.utils

import android.content.Context
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.Characteristics
import com.welnolin.idcheckio.sdk.bean.Data
import com.welnolin.idcheckio.sdk.interfaces.camera.Facing
import com.welnolin.idcheckio.sdk.interfaces.camera.Size
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.interfaces.result.ImageResult
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse

/**
 * Conversions between the core's messages and the SDK's beans.
 */
object ProtobufUtils {

    /** The data of a document to confirm, by field name. */
    fun parseData(context: Context, data: Data, captureParams: CaptureParams): Map<String, String> =
        data.confirmRequest?.data?.extractResult?.document?.fieldsList?.associate { it.name to it.value }.orEmpty()

    fun parseSyncApiResults(context: Context, results: ZmqProtobuf.SyncAPIResults, captureParams: CaptureParams): IdcheckioResult =
        parseFinalProcessingResults(results.results, captureParams)

    /**
     * One image per side; the document class is the first one recognised (else the document type
     * asked for) and the fields are those of every side.
     */
    fun parseFinalProcessingResults(results: ZmqProtobufResponse.FinalProcessingResults, captureParams: CaptureParams): IdcheckioResult {
        val images = results.resultsList.map {
            ImageResult(
                source = it.source.path.ifEmpty { null },
                cropped = it.cropResult.image.path.ifEmpty { null },
                face = it.extractResult.face.path.ifEmpty { null }
            )
        }
        val documents = results.resultsList.map { it.extractResult.document }
        val recognised = documents.firstOrNull { it.classInfo.type != ZmqProtobufResponse.ClassInfo.DocumentType.UNKNOWN }
        return IdcheckioResult(
            documentType = recognised?.classInfo?.type?.name ?: captureParams.documentType.name,
            images = images,
            documentFields = documents.flatMap { it.fieldsList }.associate { it.name to it.value }
        )
    }

    fun characteristicsToCameraParameters(cameras: List<Characteristics>, context: Context): ZmqProtobuf.CameraParameters =
        ZmqProtobuf.CameraParameters.newBuilder().apply {
            cameras.forEach {
                addCameras(
                    ZmqProtobuf.CameraInfo.newBuilder()
                        .setId(it.id)
                        .setFront(it.facing == Facing.FRONT)
                        .setHardwareLevel(it.hardWareLevel)
                )
            }
        }.build()

    /** The camera the core asks for; an empty id asks for the first one. */
    fun getCharacteristicFromCameraRequest(cameraRequest: ZmqProtobuf.CameraRequest, cameras: List<Characteristics>): Characteristics? =
        if (cameraRequest.id.isEmpty()) cameras.firstOrNull() else cameras.firstOrNull { it.id == cameraRequest.id }

    /** Sets the video frame rate and size the core asks for on [characteristics]. */
    fun getCharacteristicFromVideoRequest(request: ZmqProtobuf.StartAudioVideoCapture, characteristics: Characteristics): Characteristics {
        characteristics.videoFps = request.fps
        if (request.width > 0 && request.height > 0) {
            characteristics.videoSize = Size(request.width, request.height)
        }
        return characteristics
    }
}
