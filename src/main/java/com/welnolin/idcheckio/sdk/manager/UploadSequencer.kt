/*
 * Runs short online sequences after an analysis: one creates the document and checks it, the other
 * sends attachments. Each entry point builds a new Chain over the caller's StatesProvider and lets
 * the step builder take the Chain as the finish handler. Each step reports back to the Chain,
 * which leaves it and starts the next one whose prerequisite holds. After the last step it calls
 * the caller's onStepFinished once. Errors go straight to the caller and the chain stops
 * advancing. Steps run through the injected coroutine provider.
 */
package com.welnolin.idcheckio.sdk.manager

import android.content.Context
import com.welnolin.idcheckio.gateway.repository.DocumentRepository
import com.welnolin.idcheckio.gateway.repository.FileRepository
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.states.StatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.IStepFactory
import com.welnolin.idcheckio.sdk.manager.steps.Step
import com.welnolin.idcheckio.sdk.manager.steps.StepFinishedHandler
import com.welnolin.idcheckio.sdk.manager.steps.StepId
import com.welnolin.idcheckio.sdk.utils.IDeviceCapabilitiesBuilder
import com.welnolin.idcheckio.sdk.utils.IFileReader

/**
 * Sends the result of an analysis (Idcheckio.analyze) online: the steps that apply run one after
 * the other, then [StepFinishedHandler.onStepFinished] of the caller; the first error ends it.
 */
internal class UploadSequencer(
    private val fileRepository: FileRepository,
    private val documentRepository: DocumentRepository,
    private val fileReader: IFileReader,
    private val deviceCapabilitiesBuilder: IDeviceCapabilitiesBuilder,
    private val stepFactory: IStepFactory,
    private val coroutineScopeProvider: CoroutineScopeProvider
) {

    /**
     * twoSides decides whether the image of side 2 is sent: 2 images include StepAddImage, while 0
     * or 1 give null, which listOfNotNull drops. With no cisManager, the online context is null.
     */
    fun startCreateDocumentSequence(
        context: Context,
        captureParams: CaptureParams,
        cisManager: CisManager?,
        statesProvider: StatesProvider,
        onAllStepsFinished: StepFinishedHandler
    ) {
        val onlineContext = cisManager?.onlineContext
        val twoSides = (statesProvider.latestIdcheckioResult?.images?.size ?: 0) > 1
        Chain(statesProvider, onAllStepsFinished).run { handler ->
            listOfNotNull(
                stepFactory.buildStepCreateDocument(captureParams, documentRepository, statesProvider, context, handler, cisManager, onlineContext, fileReader, deviceCapabilitiesBuilder),
                stepFactory.buildStepCreateFolder(captureParams, fileRepository, handler, statesProvider, cisManager),
                stepFactory.buildStepLinkDocument(captureParams, fileRepository, handler, statesProvider, cisManager),
                if (twoSides) stepFactory.buildStepAddImage(captureParams, documentRepository, context, statesProvider, handler, onlineContext, cisManager, fileReader, deviceCapabilitiesBuilder) else null,
                stepFactory.buildStepFastCheck(captureParams, documentRepository, handler, statesProvider, cisManager),
                stepFactory.buildStepCheckFull(captureParams, documentRepository, handler, statesProvider, cisManager)
            )
        }
    }

    fun addAttachments(
        captureParams: CaptureParams,
        cisManager: CisManager?,
        statesProvider: StatesProvider,
        onAllStepsFinished: StepFinishedHandler
    ) {
        // Side indices capped at 1: 3 images give {0, 1}, 1 image gives {0}, and no result gives
        // an empty set.
        val sides = statesProvider.latestIdcheckioResult?.images?.indices?.filter { it <= 1 }?.toSet().orEmpty()
        Chain(statesProvider, onAllStepsFinished).run { handler ->
            listOf(
                stepFactory.buildStepCreateFolderForAttachment(captureParams, fileRepository, handler, statesProvider, cisManager),
                stepFactory.buildStepAddAttachments(captureParams, fileRepository, statesProvider, handler, cisManager?.onlineContext, cisManager, sides, fileReader)
            )
        }
    }

    /** Runs the steps whose prerequisites hold, each once the one before has finished. */
    private inner class Chain(private val statesProvider: IStatesProvider, private val end: StepFinishedHandler) : StepFinishedHandler {
        /**
         * Each Chain holds its own list and position, so two sequences never share an index.
         */
        private var steps: List<Step> = emptyList()
        /**
         * Starts at -1 so that the first pre-increment in next reaches 0.
         */
        private var index = -1

        /**
         * The steps are built with this Chain as their handler and stored before next, which reads
         * them.
         */
        fun run(build: (StepFinishedHandler) -> List<Step>) {
            steps = build(this)
            next()
        }

        private fun next() {
            // Only acceptPrerequisite decides here; online state, module requirements and
            // orientation are not consulted, unlike the session Sequencer.
            while (++index < steps.size) {
                val step = steps[index]
                if (step.acceptPrerequisite(statesProvider)) {
                    step.execute(coroutineScopeProvider)
                    return
                }
                step.onLeaveStepIfSkipped(statesProvider)
                step.onLeaveStepInAllCases()
            }
            // Reached once, after the last step or straight away when no step's prerequisite
            // holds.
            end.onStepFinished()
        }

        /**
         * nextStepId is ignored: the chain always moves on in list order, with no jumps.
         */
        override fun onStepFinished(nextStepId: StepId) {
            steps.getOrNull(index)?.apply {
                onLeaveStepIfExecuted()
                onLeaveStepInAllCases()
            }
            next()
        }

        /**
         * Errors are forwarded without the leave hooks, and nothing calls next, so the remaining
         * steps do not run.
         */
        override fun onStepFinishedWithError(error: IdcheckioError, code: Int?, message: String?) =
            end.onStepFinishedWithError(error, code, message)

        override fun onStepFinishedWithNetworkError(error: IdcheckioError, code: Int?, message: String?) =
            end.onStepFinishedWithNetworkError(error, code, message)
    }
}
