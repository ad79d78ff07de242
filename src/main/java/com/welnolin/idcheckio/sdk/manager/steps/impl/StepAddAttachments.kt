/*
 * Uploads each requested captured side image as an attachment to an online folder and records the
 * server's task and document UIDs in the shared OnlineContext. The step is accepted only when the
 * capture params map to CIS type OTHER. In execute, every input is checked first and the CIS
 * access token is handed to the auth interceptor. A suspended block then reads, names and uploads
 * the sides one at a time, and reports a single outcome to the StepFinishedHandler: success after
 * the loop ends, or an error at the first failed upload.
 */
package com.welnolin.idcheckio.sdk.manager.steps.impl

import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper
import com.welnolin.idcheckio.gateway.network.interceptor.TokenAuthInterceptor
import com.welnolin.idcheckio.gateway.repository.FileRepository
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.OnlineContext
import com.welnolin.idcheckio.sdk.manager.CisManager
import com.welnolin.idcheckio.sdk.manager.CoroutineScopeProvider
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.ModuleRequirement
import com.welnolin.idcheckio.sdk.manager.steps.OrientationRequest
import com.welnolin.idcheckio.sdk.manager.steps.Step
import com.welnolin.idcheckio.sdk.manager.steps.StepFinishedHandler
import com.welnolin.idcheckio.sdk.manager.steps.mustUseAddAttachment
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.utils.IFileReader

import java.util.EnumMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StepAddAttachments(
    captureParams: CaptureParams,
    val fileRepository: FileRepository,
    private val statesProvider: IStatesProvider,
    private val stepFinishedHandler: StepFinishedHandler,
    private val onlineContext: OnlineContext?,
    private val cisManager: CisManager?,
    private val sideIndexes: Set<Int>,
    private val fileReader: IFileReader
) : Step(captureParams) {

    override var requirePipes: Boolean = false

    /**
     * Ignores the statesProvider argument; acceptance depends only on captureParams resolving to
     * CISType.OTHER.
     */
    override fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider): Boolean = mustUseAddAttachment(captureParams)

    /**
     * Online is required because every upload goes through fileRepository to the server.
     */
    override val requireOnLine = true
    override val mustShowLoading = true

    /**
     * A new map is built on each read, and it holds only UI as NEEDED.
     */
    override val moduleRequirements: EnumMap<EnumModule, ModuleRequirement> get() {
        return EnumMap<EnumModule, ModuleRequirement>(EnumModule::class.java).apply {
            put(EnumModule.UI, ModuleRequirement.NEEDED)
        }
    }

    override val orientationRequest: OrientationRequest get() =
        OrientationRequest.DONT_CHANGE

    /**
     * The requireNotNull and require checks throw IllegalArgumentException synchronously, before
     * any coroutine starts, so missing state is never reported through stepFinishedHandler.
     */
    override fun execute(coroutineScopeProvider: CoroutineScopeProvider) {
        val safeOnlineContext = requireNotNull(onlineContext) {
            "The Online Context is null, which is abnormal."
        }

        val safeCisManager = requireNotNull(cisManager) {
            "The CIS Manager is null, which is abnormal."
        }
        require(sideIndexes.isNotEmpty()) {
            "No side indexes were given!"
        }

        val safeCaptureParams = requireNotNull(captureParams) {
            "The Capture Params are null, which is abnormal."
        }

        val safeIdcheckioResult = requireNotNull(statesProvider.latestIdcheckioResult) {
            "The IdcheckioResult is null, which is abnormal."
        }

        val safeRealm = requireNotNull(statesProvider.realm) {
            "The Realm is null, which is abnormal."
        }

        val folderUid = requireNotNull(safeOnlineContext.folderUid) {
            "The Folder UID is null, which is abnormal."
        }

        // Set before executeSuspended, so the token is already in place when the first upload
        // request is made.
        val accessToken = safeCisManager.accessToken
        TokenAuthInterceptor.updateOneTimeToken(accessToken)

        coroutineScopeProvider.executeSuspended {
            // Sides are handled one after another in the set's iteration order, and each upload
            // completes before the next side is read.
            sideIndexes.forEach { sideIndex ->
                // Sides without an image or with a blank source are skipped
                val byteArray =
                    safeIdcheckioResult.images
                        .getOrNull(sideIndex)
                        ?.source
                        ?.takeIf { it.isNotBlank() }
                        ?.let { fileReader.getByteArrayFromPath(it) } ?: return@forEach

                val filename = createFilename(
                    documentType = safeCaptureParams.documentType,
                    sideIndex = sideIndex,
                    timeMs = System.currentTimeMillis()
                )

                // The upload runs on Dispatchers.IO, and the loop suspends until its result
                // returns.
                val resultWrapper =
                    withContext(Dispatchers.IO) {
                        fileRepository.addAttachment(
                            realm = safeRealm,
                            folderUid = folderUid,
                            documentByteArray = byteArray,
                            filename = filename
                        )
                    }
                when (resultWrapper) {
                    is ResultWrapper.Success -> {
                        val addAttachmentResponse = resultWrapper.value

                        // A null UID here throws inside the coroutine instead of calling the
                        // handler. UIDs recorded for earlier sides stay in the lists.
                        val taskUid = requireNotNull(addAttachmentResponse.taskUid) {
                            "The Task UID returned by the server is null, abnormal."
                        }
                        val documentUid = requireNotNull(addAttachmentResponse.documentUid) {
                            "The Document UID returned by the server is null, abnormal."
                        }

                        // UIDs are appended in upload order, so entry n of each list comes from
                        // the same response.
                        safeOnlineContext.attachmentTaskUids.add(taskUid)
                        safeOnlineContext.attachmentDocumentUids.add(documentUid)
                    }

                    is ResultWrapper.NetworkError -> {
                        stepFinishedHandler.onStepFinishedWithNetworkError()
                        // Returning from executeSuspended ends the whole loop, so remaining sides
                        // are not uploaded and onStepFinished is never called. The handler is
                        // therefore notified exactly once.
                        return@executeSuspended
                    }

                    is ResultWrapper.GenericError -> {
                        stepFinishedHandler.onStepFinishedWithError(
                            code = resultWrapper.code,
                            message = resultWrapper.message
                        )
                        return@executeSuspended
                    }
                }
            }

            // Reached when every side was either uploaded or skipped. If all sides were skipped,
            // the step still succeeds with no attachments.
            stepFinishedHandler.onStepFinished()
        }
    }

    /**
     * sideIndex is zero-based but shown one-based, using documentType's toString: sideIndex 0 with
     * timeMs 1234 gives "<documentType>-1-1234".
     */
    internal fun createFilename(
        documentType: DocumentType,
        sideIndex: Int,
        timeMs: Long
    ) = "${documentType}-${sideIndex + 1}-$timeMs"
}
