/*
 * Polls the document service for the video-scan status of the side already captured, and stops
 * once that side can no longer be checked or the coroutine is cancelled. It then reports the
 * result to the step-finished handler. execute first reads the realm, document UID, the single
 * treated image part and the CIS manager, throwing IllegalArgumentException if any is missing.
 * Each pass refreshes the one-time token, fetches the status on the IO dispatcher, and picks the
 * recto or verso status matching the treated part. Network and generic errors end the step at once
 * with their own handler calls.
 */
package com.welnolin.idcheckio.sdk.manager.steps.impl.videoscan

import com.welnolin.idcheckio.gateway.model.response.ImagePart
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper
import com.welnolin.idcheckio.gateway.network.interceptor.TokenAuthInterceptor
import com.welnolin.idcheckio.gateway.repository.DocumentRepository
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.OnlineContext
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.manager.CisManager
import com.welnolin.idcheckio.sdk.manager.CoroutineScopeProvider
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.ModuleRequirement
import com.welnolin.idcheckio.sdk.manager.steps.OrientationRequest
import com.welnolin.idcheckio.sdk.manager.steps.Step
import com.welnolin.idcheckio.sdk.manager.steps.StepFinishedHandler
import com.welnolin.idcheckio.sdk.module.EnumModule
import java.util.EnumMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class StepVideoScanWaitProcessFirstSideToFinish(
    captureParams: CaptureParams,
    private val documentRepository: DocumentRepository,
    private val statesProvider: IStatesProvider,
    private val stepFinishedHandler: StepFinishedHandler,
    private val onlineContext: OnlineContext?,
    private val cisManager: CisManager?
) : Step(captureParams) {

    override val requirePipes: Boolean = false

    override fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider): Boolean {
        // The step joins the flow only when video scan is in use for these capture params and
        // states.
        return isVideoScanUsed(captureParams, statesProvider)
    }

    override fun execute(coroutineScopeProvider: CoroutineScopeProvider) {

        // These checks run before the coroutine starts, so a missing value throws from execute
        // itself rather than reaching the step-finished handler.
        val realm = statesProvider.realm
            ?: throw IllegalArgumentException("The Realm is null, which is abnormal.")
        val onlineContextNotNull = onlineContext
            ?: throw IllegalArgumentException("The Online Context is null, which is abnormal.")
        val documentUid = onlineContextNotNull.documentUid
            ?: throw IllegalArgumentException("The Document UID is null, which is abnormal.")
        val treatedImageParts = statesProvider.treatedImageParts
        if (treatedImageParts.isNullOrEmpty()) {
            throw IllegalArgumentException("The treated image parts is null or empty, which is abnormal.")
        }
        // Exactly one part is required because the loop reads only the first element of the
        // collection as the first side.
        if (treatedImageParts.size != 1) {
            throw IllegalArgumentException("There should be one treated image part only.")
        }
        val cisManagerNotNull = cisManager
            ?: throw IllegalArgumentException("The CIS Manager is null, which is abnormal.")

        coroutineScopeProvider.executeSuspended {
            var mustContinue = true
            // isOk holds the result of the latest successful poll; the error branches return
            // before it is read.
            var isOk = false

            while (mustContinue) {
                // The token is refreshed before every request, so each poll carries the CIS
                // manager's current access token.
                TokenAuthInterceptor.updateOneTimeToken(cisManagerNotNull.accessToken)

                val wrapper = withContext(Dispatchers.IO) {
                    documentRepository.getVideoScanStatus(
                        realm,
                        documentUid
                    )
                }
                when (wrapper) {
                    is ResultWrapper.Success -> {
                        val statusNotNull = wrapper.value
                        val imagePart: ImagePart = treatedImageParts.iterator().next()
                        val firstSideStatus = when (imagePart) {
                            ImagePart.RECTO -> statusNotNull.sessionRectoStatus
                            ImagePart.VERSO -> statusNotNull.sessionVersoStatus
                            ImagePart.OTHER -> {
                                throw IllegalArgumentException("First side is OTHER, should never happen.")
                            }
                        }
                        // A null side status counts as not OK.
                        isOk = firstSideStatus?.isOk() ?: false
                        // The elvis binds tighter than &&, so this is isActive &&
                        // (canContinueChecking or false). A null status or a false
                        // canContinueChecking ends polling. Otherwise the loop waits 800 ms and
                        // asks again.
                        mustContinue = isActive && firstSideStatus?.canContinueChecking() ?: false
                        if (mustContinue) {
                            // the session is still being processed, poll again after a short pause
                            delay(800L)
                        }
                    }
                    is ResultWrapper.NetworkError -> {
                        // A network error skips the final isOk report and uses the dedicated
                        // network callback.
                        stepFinishedHandler.onStepFinishedWithNetworkError()
                        return@executeSuspended
                    }
                    is ResultWrapper.GenericError -> {
                        // The server's error code and message are passed through unchanged.
                        stepFinishedHandler.onStepFinishedWithError(
                            IdcheckioError.VIDEO_SCAN_SESSION_FAILED,
                            wrapper.code,
                            wrapper.message
                        )
                        return@executeSuspended
                    }
                }
            }

            // This is reached only after a Success poll ended the loop. If cancellation stopped it
            // while the status was not OK, failure is reported with a null code.
            if (isOk) {
                stepFinishedHandler.onStepFinished()
            }
            else {
                stepFinishedHandler.onStepFinishedWithError(
                    IdcheckioError.VIDEO_SCAN_SESSION_FAILED,
                    null,
                    "Error in the GetVideoScanStatus."
                )
            }
        }
    }

    /**
     * A new map is built on every read, and it requires only the UI module.
     */
    override val moduleRequirements: EnumMap<EnumModule, ModuleRequirement>
        get() = EnumMap<EnumModule, ModuleRequirement>(EnumModule::class.java).apply {
            put(EnumModule.UI, ModuleRequirement.NEEDED)
        }

    override val orientationRequest: OrientationRequest
        get() = OrientationRequest.FORCE_PORTRAIT

    /**
     * The step needs to be online because every pass of the loop calls the document service.
     */
    override val requireOnLine: Boolean = true

    override val mustShowLoading: Boolean = true
}
