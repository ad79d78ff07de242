/*
 * Creates the online document from the first image of the latest capture result and stores the
 * server's answer for later steps. acceptPrerequisiteInSteps lets the step run only outside
 * attachment mode and while no document uid is known. execute first checks every prerequisite on
 * the caller's thread, then sends an AddImageRequest through DocumentRepository.createDocument on
 * the IO dispatcher. On success the uids go into the online context and the readiness and security
 * flags go into the states provider. On failure parseOnlineResult ends the step and no state is
 * written.
 */
package com.welnolin.idcheckio.sdk.manager.steps.impl

import android.content.Context
import com.welnolin.idcheckio.gateway.model.request.document.AddImageRequest
import com.welnolin.idcheckio.gateway.model.request.document.Image
import com.welnolin.idcheckio.gateway.network.interceptor.TokenAuthInterceptor
import com.welnolin.idcheckio.gateway.repository.DocumentRepository
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.OnlineContext
import com.welnolin.idcheckio.sdk.bean.toLivenessStatus
import com.welnolin.idcheckio.sdk.manager.CisManager
import com.welnolin.idcheckio.sdk.manager.CoroutineScopeProvider
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.ModuleRequirement
import com.welnolin.idcheckio.sdk.manager.steps.Step
import com.welnolin.idcheckio.sdk.manager.steps.StepFinishedHandler
import com.welnolin.idcheckio.sdk.manager.steps.impl.securityCheck.SecurityCheckManager
import com.welnolin.idcheckio.sdk.manager.steps.mustUseAddAttachment
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.utils.IDeviceCapabilitiesBuilder
import com.welnolin.idcheckio.sdk.utils.IFileReader
import java.util.EnumMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates the online document with the first side's image, and stores what the server says of it.
 */
internal class StepCreateDocument(
    captureParams: CaptureParams,
    private val documentRepository: DocumentRepository,
    private val statesProvider: IStatesProvider,
    private val context: Context,
    private val stepFinishedHandler: StepFinishedHandler,
    private val cisManager: CisManager?,
    private val onlineContext: OnlineContext?,
    private val fileReader: IFileReader,
    private val deviceCapabilitiesBuilder: IDeviceCapabilitiesBuilder
) : Step(captureParams) {

    override val requireOnLine = true
    override val mustShowLoading = true

    /**
     * The getter builds a new map on each read. Only UI is marked NEEDED; every other module is
     * absent from the map.
     */
    override val moduleRequirements: EnumMap<EnumModule, ModuleRequirement>
        get() = EnumMap<EnumModule, ModuleRequirement>(EnumModule::class.java).apply { put(EnumModule.UI, ModuleRequirement.NEEDED) }

    /**
     * A null onlineContext also yields a null documentUid here, so it counts as "no document yet".
     */
    override fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider): Boolean =
        !captureParams.mustUseAddAttachment() && onlineContext?.documentUid == null

    /**
     * The requireNotNull checks run before the coroutine is launched, so a missing prerequisite
     * throws IllegalArgumentException to the caller and no request is sent. The local vals shadow
     * the properties, so the coroutine captures non-null values.
     */
    override fun execute(coroutineScopeProvider: CoroutineScopeProvider) {
        val realm = requireNotNull(statesProvider.realm) { "The Realm is null, which is abnormal." }
        val onlineContext = requireNotNull(onlineContext) { "The online Context is null, which is abnormal." }
        val cisManager = requireNotNull(cisManager) { "The CIS Manager is null, which is abnormal." }
        val captureParams = requireNotNull(captureParams) { "The Capture Params are null, which is abnormal." }
        val images = requireNotNull(statesProvider.latestIdcheckioResult) { "The IdcheckioResult is null, which is abnormal." }.images
        // Only images[0] is sent, as the recto. An empty list throws here.
        require(images.isNotEmpty()) { "There must be an image to create the document." }

        // The third argument becomes true once two retries have been done. For example, 0 or 1
        // retries gives false and 2 gives true. The last argument is always an empty list.
        val request = AddImageRequest(
            Image(fileReader.getBase64FromPath(context, images[0].source), Image.DocumentPartEnum.RECTO, Image.TypeEnum.DL),
            deviceCapabilitiesBuilder.buildDeviceCapabilities(captureParams),
            statesProvider.alreadyDoneRetries >= 2,
            emptyList()
        )
        // The access token is handed to TokenAuthInterceptor before the coroutine starts, so it is
        // in place when the repository call runs.
        TokenAuthInterceptor.updateOneTimeToken(cisManager.accessToken)
        coroutineScopeProvider.executeSuspended {
            val result = withContext(Dispatchers.IO) { documentRepository.createDocument(realm, request) }
            // On a network or server error, parseOnlineResult has already ended the step.
            // Returning here keeps onStepFinished from being called a second time and leaves all
            // state unchanged.
            val response = parseOnlineResult(stepFinishedHandler, result) ?: return@executeSuspended
            onlineContext.documentUid = response.documentUid
            // taskUid is overwritten only when the server sends one; otherwise any earlier value
            // is kept.
            response.taskUid?.let { onlineContext.taskUid = it }
            statesProvider.imageParts = response.imageParts
            statesProvider.isFastCheckQualityOk = response.qualityOk
            // A missing liveness readiness clears bioLivenessStatus to null rather than keeping an
            // old value.
            statesProvider.bioLivenessStatus = response.livenessReadiness?.toLivenessStatus()
            statesProvider.emrtdStatus = response.emrtdStatus
            statesProvider.videoScanStatus = response.videoScanStatus
            // The server's security-check errors are filed under side index 0, the first side.
            SecurityCheckManager().addSecurityChecks(statesProvider.sideIndexToSecurityCheckErrors, 0, response.securityCheckErrors)
            // Called last, so the next step sees every value stored above.
            stepFinishedHandler.onStepFinished()
        }
    }
}
