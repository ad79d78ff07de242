/*
 * Asks the backend to run a full check on a document already known to the online context, and
 * records the task id that comes back. The step only runs while the online context has a document
 * id but no task id; a successful call sets taskUid, which stops the prerequisite from passing
 * again. execute validates its inputs and hands the one-time token to TokenAuthInterceptor. It
 * then runs the repository call on the IO dispatcher and maps each ResultWrapper case to a
 * StepFinishedHandler call.
 */
package com.welnolin.idcheckio.sdk.manager.steps.impl

import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper
import com.welnolin.idcheckio.gateway.network.interceptor.TokenAuthInterceptor
import com.welnolin.idcheckio.gateway.repository.DocumentRepository
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.getOrCreateOnlineConfig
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
import kotlinx.coroutines.withContext

internal class StepCheckFull(
    captureParams: CaptureParams,
    val documentRepository: DocumentRepository,
    private val stepFinishedHandler: StepFinishedHandler,
    private val statesProvider: IStatesProvider,
    private val cisManager: CisManager?
) : Step(captureParams) {

    override val requirePipes = false
    override val requireOnLine = true

    override val mustShowLoading: Boolean = true
    override val sideAgnostic: Boolean = true

    /**
     * The map is built anew on each read, so no two callers share one instance.
     */
    override val moduleRequirements: EnumMap<EnumModule, ModuleRequirement>
        get() {
            return EnumMap<EnumModule, ModuleRequirement>(EnumModule::class.java).apply {
                this[EnumModule.UI] = ModuleRequirement.NEEDED
            }
        }

    override val orientationRequest: OrientationRequest
        get() = OrientationRequest.DONT_CHANGE

    override fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider): Boolean {
        // The taskUid check relies on the smart cast from the first check, so cisManager is
        // non-null there.
        return cisManager?.onlineContext?.documentUid != null && cisManager.onlineContext.taskUid == null
    }

    override fun execute(coroutineScopeProvider: CoroutineScopeProvider) {
        // Each missing input throws IllegalArgumentException before the token is set or any
        // request is launched.
        val realm = statesProvider.realm
            ?: throw IllegalArgumentException("The Realm is null, which is abnormal.")

        val cis = cisManager
            ?: throw IllegalArgumentException("The CIS Manager is null, which is abnormal.")

        val onlineContext = cis.onlineContext

        val documentUid = onlineContext.documentUid
            ?: throw IllegalArgumentException("The document UID is null, which is abnormal.")

        val currentCaptureParams = captureParams
            ?: throw IllegalArgumentException("The Capture Params are null, which is abnormal.")

        // The config flag is inverted here: enableManualAnalysis true sends disableManualAnalysis
        // false.
        val disableManualAnalysis = !currentCaptureParams.getOrCreateOnlineConfig().enableManualAnalysis
        val oneTimeToken = cis.accessToken
        // The token is handed to the interceptor before the request below is launched.
        TokenAuthInterceptor.updateOneTimeToken(oneTimeToken)
        coroutineScopeProvider.executeSuspended {
            // Only the repository call runs on the IO dispatcher; the result is handled back in
            // the scope's own context.
            val resultWrapper = withContext(Dispatchers.IO) {
                documentRepository.checkFull(realm, documentUid, disableManualAnalysis)
            }
            when(resultWrapper) {
                is ResultWrapper.NetworkError -> {
                    stepFinishedHandler.onStepFinishedWithNetworkError()
                }
                is ResultWrapper.Success -> {
                    val gatewayResponse = resultWrapper.value
                    // Storing taskUid makes acceptPrerequisiteInSteps return false from now on, so
                    // the full check isn't requested twice for this document.
                    onlineContext.taskUid = gatewayResponse.taskUid
                    stepFinishedHandler.onStepFinished()
                }
                is ResultWrapper.GenericError -> {
                    // Server-side failures pass their code and message on, whereas the
                    // network-error branch above reports none.
                    stepFinishedHandler.onStepFinishedWithError(code = resultWrapper.code, message = resultWrapper.message)
                }
            }
        }
    }
}
