/*
 * Creates the session's online folder through FileRepository.createFolder and keeps its uid in
 * cisManager.onlineContext.folderUid. The two classes share execute and differ only in when they
 * apply. The base step applies to a reference document outside attachment mode. The subclass
 * applies in attachment mode. Both require that no folder uid is known yet, so after one of them
 * succeeds neither applies again.
 */
package com.welnolin.idcheckio.sdk.manager.steps.impl

import com.welnolin.idcheckio.gateway.network.interceptor.TokenAuthInterceptor
import com.welnolin.idcheckio.gateway.repository.FileRepository
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.getOnlineConfig
import com.welnolin.idcheckio.sdk.manager.CisManager
import com.welnolin.idcheckio.sdk.manager.CoroutineScopeProvider
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.ModuleRequirement
import com.welnolin.idcheckio.sdk.manager.steps.Step
import com.welnolin.idcheckio.sdk.manager.steps.StepFinishedHandler
import com.welnolin.idcheckio.sdk.manager.steps.mustUseAddAttachment
import com.welnolin.idcheckio.sdk.module.EnumModule
import java.util.EnumMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates the online folder ("file") of the session and keeps its uid in the online context.
 */
internal open class StepCreateFile(
    captureParams: CaptureParams,
    private val fileRepository: FileRepository,
    private val stepFinishedHandler: StepFinishedHandler,
    private val statesProvider: IStatesProvider,
    protected val cisManager: CisManager?
) : Step(captureParams) {

    override val requireOnLine = true
    override val mustShowLoading = true
    override val sideAgnostic = true

    /**
     * A new map on each read, with only UI marked NEEDED.
     */
    override val moduleRequirements: EnumMap<EnumModule, ModuleRequirement>
        get() = EnumMap<EnumModule, ModuleRequirement>(EnumModule::class.java).apply { put(EnumModule.UI, ModuleRequirement.NEEDED) }

    /** A reference document gets a folder of its own, to which later captures are linked. */
    override fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider): Boolean =
        cisManager?.onlineContext?.folderUid == null && !captureParams.mustUseAddAttachment() &&
            captureParams?.getOnlineConfig()?.isReferenceDocument == true

    /**
     * Realm and CIS manager are checked before launch, so a missing one throws to the caller. The
     * token is set before the request runs.
     */
    override fun execute(coroutineScopeProvider: CoroutineScopeProvider) {
        val realm = requireNotNull(statesProvider.realm) { "The Realm is null, which is abnormal." }
        val cisManager = requireNotNull(cisManager) { "The CIS Manager is null, which is abnormal." }
        TokenAuthInterceptor.updateOneTimeToken(cisManager.accessToken)
        coroutineScopeProvider.executeSuspended {
            val result = withContext(Dispatchers.IO) { fileRepository.createFolder(realm) }
            // A failed call has already ended the step through parseOnlineResult, so nothing is
            // stored.
            val response = parseOnlineResult(stepFinishedHandler, result) ?: return@executeSuspended
            // A success without a folder uid throws inside the coroutine, so onStepFinished is not
            // reached.
            cisManager.onlineContext.folderUid = requireNotNull(response.folderUid) { "The Folder UID returned by the server is null, abnormal." }
            stepFinishedHandler.onStepFinished()
        }
    }
}

/**
 * Creates the folder the attachments (CISType.OTHER) are added to, when there is none yet.
 */
internal class StepCreateFileForAttachment(
    captureParams: CaptureParams,
    fileRepository: FileRepository,
    stepFinishedHandler: StepFinishedHandler,
    statesProvider: IStatesProvider,
    cisManager: CisManager?
) : StepCreateFile(captureParams, fileRepository, stepFinishedHandler, statesProvider, cisManager) {

    /**
     * Unlike the base rule, there is no reference-document condition: any attachment-mode capture
     * without a folder uid runs this step. A null cisManager also passes the folder check.
     */
    override fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider): Boolean =
        cisManager?.onlineContext?.folderUid == null && captureParams.mustUseAddAttachment()
}
