@file:JvmName("StepVideoScanStartKt")

package com.welnolin.idcheckio.sdk.manager.steps.impl.videoscan

import com.welnolin.idcheckio.gateway.model.response.ImagePart
import com.welnolin.idcheckio.gateway.model.response.VideoScanStatus
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.isVideoScanUsed as isCaptureVideoScanUsed
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider

/**
 * Checks if Videoscan is available and activated via [captureParams].
 *
 * @return True if videoscan is available and activated, otherwise false.
 */
internal fun isVideoScanUsed(captureParams: CaptureParams?, statesProvider: IStatesProvider): Boolean {
    // Both conditions must hold. A null captureParams is passed through to the capture check.
    return captureParams.isCaptureVideoScanUsed() &&
            statesProvider.videoScanStatus == VideoScanStatus.AVAILABLE
}

// Determine which side of the document we should use for VideoScan: the only one not treated yet
internal fun determineImagePart(imageParts: List<ImagePart>?, treatedImageParts: Set<ImagePart>): ImagePart? =
    imageParts?.filter { !treatedImageParts.contains(it) }?.let { partsToTreat ->
        if (partsToTreat.size == 1) {
            // Example: parts [A, B] with A treated gives B. If none is treated, two remain and the
            // result is null. A null imageParts also gives null.
            partsToTreat.first()
        } else {
            null
        }
    }
