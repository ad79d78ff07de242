package com.welnolin.idcheckio.sdk.utils

import android.content.Context
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.Characteristics
import com.welnolin.idcheckio.sdk.bean.Data
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumParameters
import com.welnolin.idcheckio.sdk.bean.Extraction
import com.welnolin.idcheckio.sdk.bean.FaceDetection
import com.welnolin.idcheckio.sdk.interfaces.camera.Facing
import com.welnolin.idcheckio.sdk.interfaces.camera.Size
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.interfaces.result.ImageResult
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse
import java.io.File
import java.io.IOException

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

    /**
     * What the core is told of a capture: the document type, each side's extraction and the images
     * wanted, written to the cache's images folder. Sent when a capture starts (Sequencer) and in
     * the analysis's configuration (UploadManager).
     */
    fun buildConfiguration(context: Context, captureParams: CaptureParams): ZmqProtobuf.Configuration {
        // valueOf needs the SDK enum names to equal the protobuf enum names. Any other name throws
        // IllegalArgumentException.
        val side1Config = captureParams.getParameterOrDefault(EnumParameters.SIDE_1_EXTRACTION) as Extraction
        val side2Config = captureParams.getParameterOrDefault(EnumParameters.SIDE_2_EXTRACTION) as Extraction

        val zmqSide1Extraction = ZmqProtobuf.Extraction.newBuilder()
            .setCodeline(ZmqProtobuf.Extraction.DataRequirement.valueOf(side1Config.codeline.name))
            .setFace(ZmqProtobuf.eActivable.Activable.valueOf(side1Config.face.name))
            .build()

        val zmqSide2Extraction = ZmqProtobuf.Extraction.newBuilder()
            .setCodeline(ZmqProtobuf.Extraction.DataRequirement.valueOf(side2Config.codeline.name))
            .setFace(ZmqProtobuf.eActivable.Activable.valueOf(side2Config.face.name))
            .build()

        // Every document type except BANK_CHECK must share its name with the native enum.
        val documentType: ZmqProtobuf.eDocumentType.DocumentType = when (captureParams.documentType) {
            // BANK_CHECK maps to the native CHECK document type
            DocumentType.BANK_CHECK -> ZmqProtobuf.eDocumentType.DocumentType.valueOf("CHECK")
            else -> ZmqProtobuf.eDocumentType.DocumentType.valueOf(captureParams.documentType.name)
        }

        // Construction Image nécessaires
        val cfgFacePicture = (captureParams.getParameterOrDefault(EnumParameters.SIDE_1_EXTRACTION) as Extraction).face == FaceDetection.ENABLED ||
                (captureParams.getParameterOrDefault(EnumParameters.SIDE_2_EXTRACTION) as Extraction).face == FaceDetection.ENABLED

        // Face and cropped-page images are requested only when face detection is enabled on at
        // least one side. Cropped and source images are always requested.
        val imageOutputRequirement =  ZmqProtobuf.AllImagesOutputRequirement.newBuilder().apply {
            val imageFormatJPEG = ZmqProtobufResponse.eImageFormat.ImageFormat.JPEG
            if (cfgFacePicture) {
                mergeFace(ZmqProtobuf.ImageStepFormatRequirement.newBuilder().mergeResult(
                    ZmqProtobuf.ImageFormatRequirement.newBuilder().setRequired(true).setFormat(
                        imageFormatJPEG
                    ).build()
                ).build())
                mergeCroppedPage(ZmqProtobuf.ImageStepFormatRequirement.newBuilder().mergeResult(
                    ZmqProtobuf.ImageFormatRequirement.newBuilder().setRequired(true).setFormat(
                        imageFormatJPEG
                    ).build()
                ).build())
            }
            mergeCropped(ZmqProtobuf.ImageStepFormatRequirement.newBuilder().mergeResult(
                ZmqProtobuf.ImageFormatRequirement.newBuilder().setRequired(true).setFormat(
                    imageFormatJPEG
                ).build()
            ).build())
            mergeSource(ZmqProtobuf.ImageStepFormatRequirement.newBuilder().mergeResult(
                ZmqProtobuf.ImageFormatRequirement.newBuilder().setRequired(true).setFormat(
                    imageFormatJPEG
                ).build()
            ).build())
        }

        // Sorti Image files dans dossier images du cache
        val outputFolder = File(context.cacheDir.absolutePath, "images")
        // The folder is wiped on every capture and analysis, so images from an earlier run are never
        // mixed in.
        if (outputFolder.exists()) {
            outputFolder.deleteRecursively()
        }
        // mkdirs returns false on failure. In the analysis, the IOException propagates out of the
        // coroutine in onCisReady, because only NativeException is caught there.
        if (!outputFolder.mkdirs()) {
            throw IOException("Unable to create images output directory !")
        }
        imageOutputRequirement.outputFolder = outputFolder.absolutePath

        return ZmqProtobuf.Configuration.newBuilder().apply {
            this.setImageOutput(imageOutputRequirement)
            this.documentType = documentType
            this.side1Extraction = zmqSide1Extraction
            this.side2Extraction = zmqSide2Extraction
        }.build()
    }
}
