/*
 * A pipeline step that asks the backend for a fast check on an already-registered ID document and
 * stores the outcome in shared state. acceptPrerequisiteInSteps admits the step only when a
 * document UID exists, the online check type is CHECK_FAST and the document is an ID. It also
 * needs either no integrity check, or a read-only eMRTD check whose latest result reported
 * NFC_NOT_AVAILABLE. execute checks its dependencies and sets a one-time token, then runs the
 * request on the IO dispatcher. It writes task UID, quality flag, liveness status and
 * security-check errors before signalling completion.
 */
package com.welnolin.idcheckio.sdk.manager.steps.impl

import com.welnolin.idcheckio.gateway.model.request.document.FastCheckRequest
import com.welnolin.idcheckio.gateway.network.interceptor.TokenAuthInterceptor
import com.welnolin.idcheckio.gateway.repository.DocumentRepository
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.CheckType
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.IntegrityCheck
import com.welnolin.idcheckio.sdk.bean.getOrCreateOnlineConfig
import com.welnolin.idcheckio.sdk.bean.integrityCheck
import com.welnolin.idcheckio.sdk.bean.getOnlineConfig
import com.welnolin.idcheckio.sdk.bean.toLivenessStatus
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.manager.CisManager
import com.welnolin.idcheckio.sdk.manager.CoroutineScopeProvider
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.ModuleRequirement
import com.welnolin.idcheckio.sdk.manager.steps.OrientationRequest
import com.welnolin.idcheckio.sdk.manager.steps.Step
import com.welnolin.idcheckio.sdk.manager.steps.StepFinishedHandler
import com.welnolin.idcheckio.sdk.manager.steps.impl.securityCheck.SecurityCheckManager
import com.welnolin.idcheckio.sdk.module.EnumModule
import java.util.EnumMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fast check step: sends the document to the backend fast check and stores its result, showing a loading screen.
 */
internal class StepFastCheck(
    captureParams: CaptureParams,
    val documentRepository: DocumentRepository,
    private val stepFinishedHandler: StepFinishedHandler,
    val statesProvider: IStatesProvider,
    private val cisManager: CisManager?
) : Step(captureParams) {

    override val requirePipes = false

    override val requireOnLine = true

    override val mustShowLoading: Boolean = true

    override val sideAgnostic = true

    /**
     * Each read builds a new map, and only the UI module is marked as needed.
     */
    override val moduleRequirements: EnumMap<EnumModule, ModuleRequirement>
        get() = EnumMap<EnumModule, ModuleRequirement>(EnumModule::class.java).apply {
            put(EnumModule.UI, ModuleRequirement.NEEDED)
        }

    override val orientationRequest: OrientationRequest
        get() = OrientationRequest.DONT_CHANGE

    override fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider): Boolean {
        // A null CIS manager counts the same as a missing UID, so the step is declined.
        val isUidSet = cisManager?.onlineContext?.documentUid != null

        // Example: CHECK_FAST with an ID, integrity check read=true and mrz=false, and an
        // NFC_NOT_AVAILABLE session info gives true. The same setup without that session info
        // gives false.
        return isUidSet && captureParams?.getOnlineConfig()?.checkType == CheckType.CHECK_FAST
                && captureParams.documentType == DocumentType.ID &&
                (
                        captureParams.integrityCheck.isAbsent ||
                                isNfcNotAvailableIfReadEmrtdOnly(captureParams)
                        )
    }

    /**
     * Returns false when there is no latest result or no session infos, because the null-safe
     * chain is compared with true.
     */
    private fun isNfcNotAvailableIfReadEmrtdOnly(captureParams: CaptureParams): Boolean {
        // In "read eMRTD only" mode, the fast check is needed when NFC is not available
        return (captureParams.integrityCheck == IntegrityCheck(read = true, mrz = false)) &&
                statesProvider.latestIdcheckioResult?.sessionInfos?.any { it.type == IdcheckioError.NFC_NOT_AVAILABLE } == true
    }

    override fun execute(coroutineScopeProvider: CoroutineScopeProvider) {
        // Every missing dependency throws here, synchronously, before any coroutine is launched.
        val realm = statesProvider.realm
            ?: throw IllegalArgumentException("The Realm is null, which is abnormal.")
        val cisManager = cisManager
            ?: throw IllegalArgumentException("The CIS Manager is null, which is abnormal.")
        val onlineContext = cisManager.onlineContext
        val documentUid = onlineContext.documentUid
            ?: throw IllegalArgumentException("The document UID is null, which is abnormal.")

        (captureParams ?: throw IllegalArgumentException("The Capture Params are null, which is abnormal.")).let { params ->
            val skipManualDecision = !params.getOrCreateOnlineConfig().enableManualAnalysis
            val accessToken = cisManager.accessToken
            // The token is handed over before the coroutine starts, ahead of the fastCheck call
            // below.
            TokenAuthInterceptor.updateOneTimeToken(accessToken)
            coroutineScopeProvider.executeSuspended {
                val result = withContext(Dispatchers.IO) {
                    // The request flag becomes true from the second retry on: 0 or 1 retries give
                    // false, and 2 or more give true.
                    documentRepository.fastCheck(realm, documentUid, skipManualDecision, FastCheckRequest(statesProvider.alreadyDoneRetries >= 2))
                }
                // When parseOnlineResult returns null, nothing below is written and onStepFinished
                // is not called from this step.
                parseOnlineResult(stepFinishedHandler, result)?.let { response ->
                    // Save the task UID in the online context
                    onlineContext.taskUid = response.taskUid
                    statesProvider.isFastCheckQualityOk = response.qualityOk
                    statesProvider.bioLivenessStatus = response.livenessReadiness?.toLivenessStatus()
                    // Security check(s)
                    SecurityCheckManager().addSecurityChecks(statesProvider.sideIndexToSecurityCheckErrors, 1, response.securityCheckErrors)
                    // Completion is signalled last, so later steps see all the state written
                    // above.
                    stepFinishedHandler.onStepFinished()
                }
            }
        }
    }
}
