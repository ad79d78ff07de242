/*
 * Sends one captured image to the document service and stores the service's answer in the shared
 * states provider. execute checks its inputs and builds one request from the device capabilities,
 * the base64 image and the security-check errors of earlier sides. It then loops on a coroutine,
 * posting the request and waiting a second to retry while the server answers 423. On success it
 * fills several statesProvider fields, records this side's security-check errors and calls
 * onStepFinished. A network error or any other error code ends the step through the matching
 * handler call.
 */
package com.welnolin.idcheckio.sdk.manager.steps.impl

import android.content.Context
import com.welnolin.idcheckio.gateway.model.request.document.AddImageRequest
import com.welnolin.idcheckio.gateway.model.request.document.Image
import com.welnolin.idcheckio.gateway.model.response.AddImageResponse
import com.welnolin.idcheckio.gateway.model.response.VideoScanStatus
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper
import com.welnolin.idcheckio.gateway.network.interceptor.TokenAuthInterceptor
import com.welnolin.idcheckio.gateway.repository.DocumentRepository
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.OnlineContext
import com.welnolin.idcheckio.sdk.bean.toLivenessStatus
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.manager.CisManager
import com.welnolin.idcheckio.sdk.manager.CoroutineScopeProvider
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.ModuleRequirement
import com.welnolin.idcheckio.sdk.manager.steps.OrientationRequest
import com.welnolin.idcheckio.sdk.manager.steps.Step
import com.welnolin.idcheckio.sdk.manager.steps.StepFinishedHandler
import com.welnolin.idcheckio.sdk.manager.steps.mustUseAddAttachment
import com.welnolin.idcheckio.sdk.manager.steps.impl.securityCheck.SecurityCheckManager
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.utils.IDeviceCapabilitiesBuilder
import com.welnolin.idcheckio.sdk.utils.IFileReader
import com.welnolin.idcheckio.sdk.utils.exhaustive
import java.util.EnumMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class StepAddImage(
    captureParams: CaptureParams,
    private val documentRepository: DocumentRepository,
    private val context: Context,
    private val statesProvider: IStatesProvider,
    private val stepFinishedHandler: StepFinishedHandler,
    private val onlineContext: OnlineContext?,
    private val cisManager: CisManager?,
    private val fileReader: IFileReader,
    private val deviceCapabilitiesBuilder: IDeviceCapabilitiesBuilder
) : Step(captureParams) {
    override val requirePipes: Boolean = false
    override val requireOnLine: Boolean = true
    override val mustShowLoading: Boolean = true
    override val orientationRequest: OrientationRequest
        get() = OrientationRequest.DONT_CHANGE

    /**
     * Returns true only when mustUseAddAttachment() is false for the current capture parameters.
     */
    override fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider): Boolean =
        captureParams.mustUseAddAttachment().not()

    /**
     * Pause in milliseconds before resending while the server answers 423, so the loop sends about
     * one request per second plus the time each request takes.
     */
    private val delayMsBetweenAddImages = 1000L
    /**
     * Built anew on each read; only the UI module is marked as needed.
     */
    override val moduleRequirements: EnumMap<EnumModule, ModuleRequirement>
        get() = EnumMap<EnumModule, ModuleRequirement>(EnumModule::class.java).apply {
            put(EnumModule.UI, ModuleRequirement.NEEDED)
        }

    internal override fun execute(coroutineScopeProvider: CoroutineScopeProvider) {
        // Each requireNotNull throws IllegalArgumentException before any network work starts, so a
        // missing realm, online context, CIS manager, document UID, capture params or latest
        // result fails at once, in the caller of execute.
        val realm = requireNotNull(statesProvider.realm) { "The Realm is null, which is abnormal." }
        val onlineContext = requireNotNull(onlineContext) { "The online Context is null, which is abnormal." }
        val cisManager = requireNotNull(cisManager) { "The CIS Manager is null, which is abnormal." }
        val documentUid = requireNotNull(onlineContext.documentUid) { "The Document UID is null, which is abnormal." }
        val captureParams = requireNotNull(captureParams) { "The Capture Params are null, which is abnormal." }
        val idcheckioResult = requireNotNull(statesProvider.latestIdcheckioResult) {
            "The IdcheckioResult is null, which is abnormal."
        }

        val deviceCapabilities = deviceCapabilitiesBuilder.buildDeviceCapabilities(captureParams)
        // Index 1 is fixed, so the second result image is sent and marked VERSO; buildImage throws
        // if the result holds fewer than two images.
        val image = buildImage(context, idcheckioResult, 1)
        // Asks for the liveness fallback after two or more earlier retries: alreadyDoneRetries of
        // 1 gives false, while 2 or 3 gives true.
        val fallbackToLivenessAuthentication = statesProvider.alreadyDoneRetries >= 2
        val securityCheckManager = SecurityCheckManager()
        // Side index 1 matches the image index, so the request carries the security-check errors
        // recorded for the sides before this one.
        val listToPreviousSecurityChecks = securityCheckManager.getPreviousSidesSecurityChecks(
            statesProvider.sideIndexToSecurityCheckErrors,
            1
        )
        // The request is built once, outside the loop, so every retry after a 423 resends the same
        // image, flags and checks.
        val addImageRequest = AddImageRequest(
            image,
            deviceCapabilities,
            fallbackToLivenessAuthentication,
            listToPreviousSecurityChecks.toList()
        )
        coroutineScopeProvider.executeSuspended {
            var result: AddImageResponse? = null
            // Retries while the server answers 423 (locked)
            while (this.isActive) {
                // The token is read again on each pass, so each request, retries included, uses
                // the CIS manager's current access token, set as a one-time token on the
                // interceptor just before the call.
                val newToken = cisManager.accessToken
                TokenAuthInterceptor.updateOneTimeToken(newToken)

                // Only the repository call runs on the IO dispatcher; the handling of its answer
                // goes back to the scope's own context.
                val response = withContext(Dispatchers.IO) {
                    documentRepository.addImageResponse(realm, documentUid, addImageRequest)
                }

                when (response) {
                    is ResultWrapper.Success -> {
                        result = response.value
                        break
                    }
                    is ResultWrapper.NetworkError -> {
                        stepFinishedHandler.onStepFinishedWithNetworkError()
                        return@executeSuspended
                    }
                    is ResultWrapper.GenericError -> {
                        when (response.code) {
                            // A 423 does not end the step: after the pause the loop repeats for as
                            // long as the coroutine stays active, with no cap on the number of
                            // tries.
                            423 -> delay(delayMsBetweenAddImages)
                            else -> {
                                stepFinishedHandler.onStepFinishedWithError(
                                    code = response.code,
                                    message = response.message
                                )
                                return@executeSuspended
                            }
                        }
                    }
                }.exhaustive
            }

            // Cancellation during a pause or call leaves result null; returning here skips both
            // the state updates and every finish callback.
            if (!this.isActive) return@executeSuspended

            // Only the Success branch sets result before breaking, so an active coroutine always
            // arrives here with a non-null value; the call also smart-casts result for the lines
            // below.
            requireNotNull(result)
            statesProvider.imageParts = result.imageParts
            statesProvider.isFastCheckQualityOk = result.qualityOk
            statesProvider.bioLivenessStatus = result.livenessReadiness?.toLivenessStatus()
            statesProvider.emrtdStatus = result.emrtdStatus
            statesProvider.videoScanStatus = result.videoScanStatus
            // The check runs after the state fields are written, so when it throws, statesProvider
            // already holds the new values and no finish callback is made.
            if (result.videoScanStatus == VideoScanStatus.AVAILABLE && result.imageParts == null) {
                throw IllegalArgumentException("VideoScanStatus is available, but there are no image parts! Abnormal.")
            }

            // Stores this response's errors under side index 1, next to those that
            // getPreviousSidesSecurityChecks read for earlier sides.
            securityCheckManager.addSecurityChecks(
                statesProvider.sideIndexToSecurityCheckErrors,
                1,
                result.securityCheckErrors
            )
            stepFinishedHandler.onStepFinished()
        }
    }

    /**
     * Creates the image to send to CIS from the result image at [imageIndex], encoded in base64.
     *
     * @return the "image" to send to CIS.
     */
    private fun buildImage(context: Context, idcheckioResult: IdcheckioResult, imageIndex: Int): Image {
        val listImageResult = idcheckioResult.images
        // With imageIndex 1 and a single result image, 1 < 1 fails and this throws
        // IllegalArgumentException.
        require(imageIndex < listImageResult.size) {
            "The image with index $imageIndex does not exist, size is only ${listImageResult.size}."
        }
        val imageResult = listImageResult[imageIndex]

        val imageSize = listImageResult.size
        require(imageSize != 0) { "There must been images to add." }

        // The part code comes from the index of the image sent: 0 gives RECTO, 1 gives VERSO and
        // any later one OTHER, whatever the number of result images.
        val documentPartEnum = when (imageIndex) {
            0 -> Image.DocumentPartEnum.RECTO
            1 -> Image.DocumentPartEnum.VERSO
            else -> Image.DocumentPartEnum.OTHER
        }
        // Reads the file at the result image's source path as base64; the type is DL for every
        // image built here.
        return Image(
            image = fileReader.getBase64FromPath(context, imageResult.source),
            documentPartCode = documentPartEnum,
            type = Image.TypeEnum.DL
        )
    }
}
