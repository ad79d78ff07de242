/*
 * Starts a server-side video-scan session for the single document side that has not been treated
 * yet. The execute method first checks that the realm, online context, document UID and capture
 * parameters are present. It then picks the side with determineImagePart, using the
 * statesProvider's imageParts and treatedImageParts, and calls documentRepository.startVideoScan
 * on the IO dispatcher inside a coroutine. On success it stores the returned token, installs a
 * back behavior built from it, records the side as treated and reports the step finished. Network
 * and generic errors are reported through stepFinishedHandler. The isVideoScanUsed function
 * decides whether this step and StepVideoScanRun are accepted.
 */
package com.welnolin.idcheckio.sdk.manager.steps.impl.videoscan

import com.welnolin.idcheckio.gateway.model.response.ImagePart
import com.welnolin.idcheckio.gateway.model.response.VideoScanStatus
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper
import com.welnolin.idcheckio.gateway.repository.DocumentRepository
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.OnlineContext
import com.welnolin.idcheckio.sdk.bean.isVideoScanUsed as isCaptureVideoScanUsed
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.manager.ActivityProvider
import com.welnolin.idcheckio.sdk.manager.CoroutineScopeProvider
import com.welnolin.idcheckio.sdk.manager.FalconTokenStorer
import com.welnolin.idcheckio.sdk.manager.ICommandRegistrar
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.ModuleRequirement
import com.welnolin.idcheckio.sdk.manager.steps.OrientationRequest
import com.welnolin.idcheckio.sdk.manager.steps.Step
import com.welnolin.idcheckio.sdk.manager.steps.StepFinishedHandler
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.ui.command.backInFalconBuilder
import java.util.EnumMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StepVideoScanStart(captureParams: CaptureParams,
                                  private val statesProvider: IStatesProvider,
                                  private val falconTokenStorer: FalconTokenStorer,
                                  private val stepFinishedHandler: StepFinishedHandler,
                                  private val documentRepository: DocumentRepository,
                                  private val onlineContext: OnlineContext?,
                                  private val commandRegistrar: ICommandRegistrar,
                                  private val activityProvider: ActivityProvider,
                                  private val msgHandler: IMsgHandler): Step(captureParams) {

    override val requireOnLine = true
    override val requirePipes: Boolean = false
    override val orientationRequest: OrientationRequest
        get() = OrientationRequest.FORCE_PORTRAIT

    /**
     * Only the UI module is listed, and a fresh map is built on each access.
     */
    override val moduleRequirements: EnumMap<EnumModule, ModuleRequirement>
        get() = EnumMap<EnumModule, ModuleRequirement>(EnumModule::class.java).apply {
            put(EnumModule.UI, ModuleRequirement.NEEDED)
        }

    override val mustShowLoading = true

    override fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider): Boolean {
        return isVideoScanUsed(captureParams, statesProvider)
    }

    override fun execute(coroutineScopeProvider: CoroutineScopeProvider) {
        // Each requireNotNull throws IllegalArgumentException before any request is sent.
        val realm: String = requireNotNull(statesProvider.realm) { "The Realm is null, which is abnormal." }
        val onlineContext = requireNotNull(onlineContext) {
            "The Online Context is null, which is abnormal."
        }
        val documentId: String = requireNotNull(onlineContext.documentUid) {
            "The Document UID is null, which is abnormal."
        }
        val captParam = requireNotNull(captureParams) {
            "The Capture Parameters are null, abnormal."
        }

        // When no single side can be chosen, the step finishes with VIDEO_SCAN_SESSION_FAILED and
        // returns before any request is sent. For example, with parts [A, B] and treated {A}, B is
        // chosen, but with treated {} two sides remain and the result is null.
        val imagePartToTreat = determineImagePart(statesProvider.imageParts, statesProvider.treatedImageParts) ?: run {
            stepFinishedHandler.onStepFinishedWithError(IdcheckioError.VIDEO_SCAN_SESSION_FAILED, null, "The side to treat could not be determined.")
            return
        }

        coroutineScopeProvider.executeSuspended {
            // Only the repository call runs on Dispatchers.IO. The branches below run back in the
            // coroutine started by executeSuspended.
            when(val result = withContext(Dispatchers.IO) { documentRepository.startVideoScan(realm, documentId, imagePartToTreat) }) {
                is ResultWrapper.Success -> {
                    // A success with a null token throws IllegalArgumentException, so no token is
                    // stored and the side is not marked treated.
                    val token = result.value.token ?: throw IllegalArgumentException("Token from server is null, abnormal.")
                    falconTokenStorer.storeFalconToken(token)

                    commandRegistrar.setBackBehavior(backInFalconBuilder(activityProvider.provideActivity(), token, captParam))

                    // The side is added before onStepFinished, so the next determineImagePart call
                    // sees one fewer untreated side. With two sides, the first run treats one and
                    // a later run picks the other.
                    statesProvider.treatedImageParts.add(imagePartToTreat)
                    stepFinishedHandler.onStepFinished()
                }
                is ResultWrapper.NetworkError -> stepFinishedHandler.onStepFinishedWithNetworkError()
                is ResultWrapper.GenericError -> stepFinishedHandler.onStepFinishedWithError(IdcheckioError.VIDEO_SCAN_SESSION_FAILED, result.code, result.message)
            }
        }
    }
}

/**
 * Checks if Videoscan is available and activated via [captureParams].
 *
 * @return True if videoscan is available and activated, otherwise false.
 */
internal fun isVideoScanUsed(captureParams: CaptureParams?, statesProvider: IStatesProvider): Boolean {
    // Both conditions must hold: the capture parameters enable video scan, with the extension
    // taking a nullable receiver, and the server reported the status as AVAILABLE.
    return captureParams.isCaptureVideoScanUsed() &&
            statesProvider.videoScanStatus == VideoScanStatus.AVAILABLE
}

// Determine which side of the document we should use for VideoScan: the only one not treated yet
internal fun determineImagePart(imageParts: List<ImagePart>?, treatedImageParts: Set<ImagePart>): ImagePart? =
    imageParts?.filter { !treatedImageParts.contains(it) }?.let { partsToTreat ->
        if (partsToTreat.size == 1) {
            partsToTreat.first()
        } else {
            // The result is also null when imageParts itself is null, because the safe calls skip
            // the filter.
            null
        }
    }
