/*
 * Handles an eMRTD flow when NFC is switched off on the device: it shows a tutorial asking the
 * user to turn NFC on, then reacts to the user's answer. execute() stores the coroutine scope and
 * asks the CIS manager to show the tutorial, passing this step as the NfcEnabledCallback for
 * activateNfc. If NFC gets activated, the step simply finishes. If not, the backend document is
 * updated to disable capture on NFC deactivation, and the network result is mapped to a finish, a
 * network error or a generic error. execute() must run before the callbacks, because they use the
 * scope it sets.
 */
package com.welnolin.idcheckio.sdk.manager.steps.impl.emrtd

import android.content.Context

import com.welnolin.idcheckio.gateway.model.CisStatus
import com.welnolin.idcheckio.gateway.model.request.document.UpdateDocumentRequest
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper
import com.welnolin.idcheckio.gateway.network.interceptor.TokenAuthInterceptor
import com.welnolin.idcheckio.gateway.repository.DocumentRepository
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.manager.CisManager
import com.welnolin.idcheckio.sdk.manager.CoroutineScopeProvider
import com.welnolin.idcheckio.sdk.manager.NfcEnabledCallback
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.ModuleRequirement
import com.welnolin.idcheckio.sdk.manager.steps.OrientationRequest
import com.welnolin.idcheckio.sdk.manager.steps.Step
import com.welnolin.idcheckio.sdk.manager.steps.StepFinishedHandler
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.utils.isNfcEnabled

import java.util.EnumMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * cisManager is nullable here, yet execute() and onUserDidNotActivateNfc() throw
 * IllegalArgumentException when it is null.
 */
internal class StepNfcMissingTutorial(
    captureParams: CaptureParams?,
    private val context: Context,
    private val cisManager: CisManager?,
    private val stepFinishedHandler: StepFinishedHandler,
    val documentRepository: DocumentRepository
) : Step(captureParams), NfcEnabledCallback {

    /**
     * Assigned only in execute(); reading it in onUserDidNotActivateNfc() before execute() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var coroutineScopeProvider: CoroutineScopeProvider

    override val requireOnLine: Boolean = true

    override val requirePipes: Boolean = true

    override val sideAgnostic: Boolean = true

    override fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider): Boolean =
        statesProvider.useEmrtd() && !context.isNfcEnabled()

    override fun execute(coroutineScopeProvider: CoroutineScopeProvider) {
        this.coroutineScopeProvider = coroutineScopeProvider

        // The tutorial's completion lambda starts NFC activation with this step as the callback;
        // the outcome arrives in onUserActivatedNfc() or onUserDidNotActivateNfc().
        cisManager?.showActivateNfcTutorial {
            cisManager.activateNfc(this)
        } ?: throw IllegalArgumentException("The CIS Manager is null, abnormal.")
    }

    override fun onUserActivatedNfc() {
        stepFinishedHandler.onStepFinished()
    }

    override fun onUserDidNotActivateNfc() {
        // A missing document UID throws before any network work starts, as does a null cisManager.
        cisManager?.let { cisManager ->
            val documentUid = cisManager.onlineContext.documentUid
                ?: throw IllegalArgumentException("The Document UID is null, abnormal.")

            val accessToken = cisManager.accessToken
            val realm = cisManager.realm

            // The one-time token is placed in the interceptor before the request is built and
            // sent.
            TokenAuthInterceptor.updateOneTimeToken(accessToken = accessToken)

            val request = UpdateDocumentRequest(captureOnNfcDeactivation = false)
            coroutineScopeProvider.executeSuspended {
                // The repository call runs on the IO dispatcher, and the result is handled back in
                // the provided scope's context.
                val updateResult = withContext(Dispatchers.IO) {
                    documentRepository.updateDocument(
                        realmId = realm,
                        documentUid = documentUid,
                        request = request
                    )
                }
                // Success ends the step normally. A network error is reported as
                // NO_INTERNET_ACCESS with the NO_CONNECTION code and a localized message. A
                // generic error forwards the server's own code and message.
                when (updateResult) {
                    is ResultWrapper.Success -> {
                        stepFinishedHandler.onStepFinished()
                    }
                    is ResultWrapper.NetworkError -> {
                        stepFinishedHandler.onStepFinishedWithNetworkError(
                            error = IdcheckioError.NO_INTERNET_ACCESS,
                            code = CisStatus.NO_CONNECTION.errorCode,
                            message = context.resources.getString(R.string.idcheckio_sdk_error_no_internet_access)
                        )
                    }
                    is ResultWrapper.GenericError -> {
                        stepFinishedHandler.onStepFinishedWithError(
                            code = updateResult.code,
                            message = updateResult.message
                        )
                    }
                }
            }
        } ?: throw IllegalArgumentException("The CIS Manager is null, abnormal.")
    }

    override val moduleRequirements: EnumMap<EnumModule, ModuleRequirement>
        get() = EnumMap<EnumModule, ModuleRequirement>(EnumModule::class.java).apply {
            // Only the UI module is declared as needed.
            put(EnumModule.UI, ModuleRequirement.NEEDED)
        }

    override val orientationRequest: OrientationRequest = OrientationRequest.FORCE_PORTRAIT
}
