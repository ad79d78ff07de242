/*
 * Steps through a capture session over one shared StatesProvider: start builds a fixed, ordered
 * list of steps, sets up the modules and runs the first step that may run. The Sequencer passes
 * itself to every step as its finish handler, token storer, activity provider, coroutine launcher
 * and retry listener. A step ends either when it calls back through onStepFinished, or when onMsg
 * turns a core message into that same call. onStepFinished then moves the index to the next step,
 * or to a jump target. Between the two, a step rebuilds module resources and may first change the
 * screen orientation. start must come first; stop clears the steps, so late callbacks and errors
 * are ignored.
 */
package com.welnolin.idcheckio.sdk.manager

import android.app.Activity
import com.welnolin.idcheckio.gateway.repository.DocumentRepository
import com.welnolin.idcheckio.gateway.repository.FileRepository
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.EnumExtraParametersInternal
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.EnumParameters
import com.welnolin.idcheckio.sdk.bean.Forceable
import com.welnolin.idcheckio.sdk.bean.Orientation
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.handler.IAbstractMsgSender
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.InitStatus
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.manager.states.StatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.IStepFactory
import com.welnolin.idcheckio.sdk.manager.steps.ModuleRequirement
import com.welnolin.idcheckio.sdk.manager.steps.OrientationRequest
import com.welnolin.idcheckio.sdk.manager.steps.Step
import com.welnolin.idcheckio.sdk.manager.steps.StepFinishedHandler
import com.welnolin.idcheckio.sdk.manager.steps.StepId
import com.welnolin.idcheckio.sdk.manager.steps.impl.StepAddImage
import com.welnolin.idcheckio.sdk.manager.steps.impl.StepScanSide2
import com.welnolin.idcheckio.sdk.manager.steps.impl.emrtd.EmrtdProxy
import com.welnolin.idcheckio.sdk.manager.steps.impl.emrtd.StepStartEmrtd
import com.welnolin.idcheckio.sdk.manager.steps.impl.videoscan.StepVideoScanRun
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.nfc.IEmrtdSetup
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.utils.IDeviceCapabilitiesBuilder
import com.welnolin.idcheckio.sdk.utils.IFileReader
import com.welnolin.idcheckio.sdk.utils.IFileUtils
import com.welnolin.idcheckio.sdk.utils.ProtobufUtils
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Drives a capture session through its steps, in order: a step whose prerequisites fail is
 * skipped; a run step ends through [StepFinishedHandler] (the online calls, the user's choices),
 * or on the core's messages (a processing result ends a scan, the chip result the eMRTD reading).
 * Past the last step the latest result goes to the SdkManager; the first error ends the session.
 */
internal class Sequencer(
    private val msgHandler: IMsgHandler,
    private val sdkManager: SdkManager,
    private val commandRegistrar: ICommandRegistrar
) : StepFinishedHandler, IAbstractMsgSender, IRetry, FalconTokenStorer, ActivityProvider, CoroutineScopeProvider {
    /**
     * These injected fields are set by the inject call in init, before start can read them in
     * buildSteps.
     */
    @Inject
    lateinit var documentRepository: DocumentRepository

    @Inject
    lateinit var fileRepository: FileRepository

    @Inject
    lateinit var fileUtils: IFileUtils

    @Inject
    lateinit var fileReader: IFileReader

    @Inject
    lateinit var deviceCapabilitiesBuilder: IDeviceCapabilitiesBuilder

    /**
     * Builds every step of the session list in buildSteps.
     */
    @Inject
    lateinit var stepFactory: IStepFactory

    /**
     * Passed only to the eMRTD start step.
     */
    @Inject
    lateinit var emrtdSetup: IEmrtdSetup

    /** The parameters of the running session, read when the core's data comes. */
    lateinit var baseCaptureParams: CaptureParams

    /**
     * Replaced by a fresh instance in each start, so no state from an earlier session carries
     * over; every step built afterwards gets this instance as its shared state.
     */
    private var statesProvider = StatesProvider()
    /**
     * Empty until start and again after stop; onMsg, onStepFinished and fail use this emptiness to
     * ignore calls outside a session.
     */
    private var steps: List<Step> = emptyList()
    /**
     * Index of the running step, or -1 when none runs; getOrNull(-1) yields null, so callbacks
     * then return early.
     */
    private var index = -1

    /**
     * Must run before start, since buildSteps reads the injected fields; reading any of them
     * earlier throws UninitializedPropertyAccessException.
     */
    init {
        Idcheckio.sdkAppComponent.inject(this)
    }

    /**
     * The order matters: the states are set first, then steps are built from them, then the pipes
     * and modules are readied, and only after that does the first step run.
     */
    fun start(baseParams: CaptureParams) {
        LoggingService.writeLog(TAG, "start: ${baseParams.documentType}", EnumLogLevel.DEBUG)
        baseCaptureParams = baseParams
        // Decides side 2 from one parameter. DISABLED gives mustScan false and skippable true;
        // FORCED gives mustScan true and skippable false; any other value gives true for both.
        val bothSides = baseParams.getParameterOrDefault(EnumParameters.SCAN_BOTH_SIDES) as Forceable
        statesProvider = StatesProvider().apply {
            currentlyOnLine = sdkManager.isOnLine
            realm = sdkManager.realm
            onlineContext = sdkManager.onlineContext
            mustScanSecondSideFromParams = bothSides != Forceable.DISABLED
        }
        // Must follow the statesProvider assignment, because buildSteps hands the current instance
        // to the steps.
        steps = buildSteps(baseParams, skippableSide2 = bothSides != Forceable.FORCED)

        // A core waiting for a restart is restarted on the host activity before the message
        // handler and pipes are used.
        if (Idcheckio.initStatus == InitStatus.WAITING_FOR_RESTART) {
            Idcheckio.startOrRestartSdkApi(sdkManager.activity)
        }
        Idcheckio.startMsgHandler()
        // The core is told what it captures: the document type, each side's extraction, the images.
        msgHandler.sendMessage(EnumModule.UI.seqModule, ProtobufUtils.buildConfiguration(sdkManager.applicationContext, baseParams))
        // Registered before any step runs, so the first step's PROCESSING_RESULT reaches onMsg.
        msgHandler.registerListenerForMsgList(this, OWN_MESSAGES, false)
        // Every module is created and its commands set up once per session here; run later only
        // starts or destroys modules according to each step's requirements.
        sdkManager.createDeviceModule()
        sdkManager.createSensorModule()
        sdkManager.createNetworkModule()
        sdkManager.createCameraModule(baseParams)
        sdkManager.initCommand(msgHandler, baseParams)
        sdkManager.connectModules(baseParams)
        // Runs the first step that may run; if none may, the session ends at once with a fallback
        // result.
        runFrom(0)
    }

    /**
     * Does not destroy modules. After this, onMsg and onStepFinished find no step and return, and
     * fail ignores errors.
     */
    fun stop() {
        LoggingService.writeLog(TAG, "stop", EnumLogLevel.DEBUG)
        msgHandler.removeListenerForMsgList(this, OWN_MESSAGES)
        steps = emptyList()
        index = -1
    }

    /**
     * The list order is the run order, and a jump by StepId lands on the first step with that id.
     * The factory is given this Sequencer in several roles, and it gets setOf(0) or setOf(1) to
     * pick the side whose attachments a step sends.
     */
    private fun buildSteps(p: CaptureParams, skippableSide2: Boolean): List<Step> {
        val f = stepFactory
        val s = statesProvider
        val context = sdkManager.applicationContext
        val cis = sdkManager.cisManager
        val online = sdkManager.onlineContext
        return listOf(
            f.buildStepLiveness(p, msgHandler),
            f.buildStepScanSide1(p, msgHandler),
            f.buildStepCreateDocument(p, documentRepository, s, context, this, cis, online, fileReader, deviceCapabilitiesBuilder),
            f.buildStepCreateFolder(p, fileRepository, this, s, cis),
            f.buildStepLinkDocument(p, fileRepository, this, s, cis),
            f.buildStepCreateFolderForAttachment(p, fileRepository, this, s, cis),
            f.buildStepAddAttachmentsSide1(p, fileRepository, s, this, online, cis, setOf(0), fileReader),
            f.buildStepVideoScanStartSide1(p, s, this, this, documentRepository, online, commandRegistrar, this, msgHandler),
            f.buildStepVideoScanRunSide1(p, commandRegistrar, msgHandler),
            f.buildStepRetrySide1(p, msgHandler, commandRegistrar, s, this, this),
            f.buildStepShowPopUpScanVersoOrSkip(msgHandler, p, commandRegistrar, skippableSide2, s, this),
            f.buildStepScanSide2(p, msgHandler),
            f.buildStepAddImage(p, documentRepository, context, s, this, online, cis, fileReader, deviceCapabilitiesBuilder),
            f.buildStepAddAttachmentsSide2(p, fileRepository, s, this, online, cis, setOf(1), fileReader),
            f.buildStepVideoScanWaitProcessFirstSideToFinish(p, documentRepository, s, this, online, cis),
            f.buildStepVideoScanStartSide2(p, s, this, this, documentRepository, online, commandRegistrar, this, msgHandler),
            f.buildStepVideoScanRunSide2(p, commandRegistrar, msgHandler),
            f.buildStepFastCheck(p, documentRepository, this, s, cis),
            f.buildStepRetrySide2(p, msgHandler, commandRegistrar, s, this, this),
            f.buildStepNfcMissingTutorial(p, context, cis, this, documentRepository),
            f.buildStepStartEmrtd(p, context, this, cis, documentRepository, this, this, sdkManager, EmrtdProxy(msgHandler), commandRegistrar, this, msgHandler, emrtdSetup),
            f.buildStepCheckFull(p, documentRepository, this, s, cis),
            f.buildStepSessionRetry(p, msgHandler, commandRegistrar, s, this, this)
        )
    }

    /** Runs the first step from [start] that may run; past the last one, the session ends. */
    private fun runFrom(start: Int) {
        // Scans forward from start and stops at the first step that mayRun accepts, leaving index
        // on it.
        for (i in start until steps.size) {
            val step = steps[i]
            if (mayRun(step)) {
                index = i
                run(step)
                return
            }
            // A skipped step still gets its leave hooks, here the skipped and all-cases ones,
            // where onStepFinished calls the executed and all-cases ones.
            step.onLeaveStepIfSkipped(statesProvider)
            step.onLeaveStepInAllCases()
        }
        // Used when no step produced a result: the document type's name with no images and no
        // fields.
        val result = statesProvider.latestIdcheckioResult ?: IdcheckioResult(baseCaptureParams.documentType.name, emptyList())
        // stop comes first, so the listener is removed and the steps are cleared before the
        // manager handles the end.
        stop()
        sdkManager.onSdkEnd(result)
    }

    /**
     * A step needs the online state if it asks for it, its own prerequisite, and two extra checks.
     * For StepScanSide2, a passport result on the first side, a DISABLED parameter or a user skip
     * each skip it. StepAddImage runs with 2 images, but not with 1 or with no result.
     */
    private fun mayRun(step: Step): Boolean = with(statesProvider) {
        (!step.requireOnLine || currentlyOnLine) && step.acceptPrerequisite(this) && when (step) {
            is StepScanSide2 -> !documentIsOneSided && mustScanSecondSideFromParams && !userDecidedToSkipSide2
            is StepAddImage -> (latestIdcheckioResult?.images?.size ?: 0) > 1
            else -> true
        }
    }

    /**
     * Requirements map modules to what the step needs. With A FORCE_RESTART, B FORCE_DESTROY and C
     * NEEDED, modules A and B are destroyed, then C and A are connected and started.
     */
    private fun run(step: Step) {
        val requirements = step.moduleRequirements
        val restarted = requirements.filterValues { it == ModuleRequirement.FORCE_RESTART }.keys
        sdkManager.destroyModuleResources(requirements.filterValues { it == ModuleRequirement.FORCE_DESTROY }.keys + restarted)
        sdkManager.connectAndStartModules(requirements.filterValues { it == ModuleRequirement.NEEDED }.keys + restarted, baseCaptureParams)
        // Steps that talk to the core through the pipes start the message handler again before
        // they run.
        if (step.requirePipes) Idcheckio.startMsgHandler()

        val asked = baseCaptureParams.getParameterOrDefault(EnumParameters.ORIENTATION) as Orientation
        // null means the orientation is left as it is; FORCE_FROM_PARAMETER uses the session's
        // ORIENTATION parameter, which may be AUTOMATIC.
        val target = when (step.orientationRequest) {
            OrientationRequest.DONT_CHANGE -> null
            OrientationRequest.FORCE_FROM_PARAMETER -> asked
            OrientationRequest.FORCE_PORTRAIT -> Orientation.PORTRAIT
        }
        val current = sdkManager.currentOrientation
        // The spinner and the step's start are wrapped together so that changeOrientation can run
        // them after it acts.
        val execute = {
            if (step.mustShowLoading) sdkManager.cisManager?.showLoadingSpinner(true)
            step.execute(this)
        }
        if (target == null) {
            execute()
        } else {
            // The first argument says whether a change is needed. Target PORTRAIT with current
            // PORTRAIT gives false; AUTOMATIC gives false with the current orientation and
            // automatic set to true.
            val automatic = target == Orientation.AUTOMATIC
            sdkManager.changeOrientation(!automatic && target != current, if (automatic) current else target, automatic, execute)
        }
    }

    /**
     * Ignored when no step is indexed, for example after stop. The leave hooks and the destruction
     * of the step's output modules happen before the next step is chosen.
     */
    override fun onStepFinished(nextStepId: StepId) {
        val step = steps.getOrNull(index) ?: return
        sdkManager.cisManager?.showLoadingSpinner(false)
        step.onLeaveStepIfExecuted()
        step.onLeaveStepInAllCases()
        sdkManager.destroyModuleResources(step.outputModuleForceStop)
        // A jump goes to the first step with that id: the video scan runs share the side 1 scan's.
        runFrom(if (nextStepId == StepId.NONE) index + 1 else steps.indexOfFirst { it.stepId == nextStepId })
    }

    /**
     * Network and other errors end the session the same way.
     */
    override fun onStepFinishedWithError(error: IdcheckioError, code: Int?, message: String?) = fail(ErrorMsg(error, code, message))

    override fun onStepFinishedWithNetworkError(error: IdcheckioError, code: Int?, message: String?) = fail(ErrorMsg(error, code, message))

    /**
     * The empty-steps check keeps only the first error: stop empties the list, so later errors,
     * and errors raised before start, are dropped.
     */
    private fun fail(error: ErrorMsg) {
        if (steps.isEmpty()) return
        stop()
        sdkManager.onSdkFailed(error, true)
    }

    /** The core's answers that end the running step. */
    override fun onMsg(msg: EnumMsg, data: Any?) {
        // Messages that arrive while no step runs are ignored.
        val step = steps.getOrNull(index) ?: return
        when {
            // A processing result ends only a pipe-using step other than the eMRTD one. It
            // replaces the latest result. On the first side, it also records whether the document
            // is a passport: the first result's class type being PASSPORT gives true, while any
            // missing part yields null and so false.
            msg == EnumMsg.PROCESSING_RESULT && step.requirePipes && step !is StepStartEmrtd -> {
                val results = data as ZmqProtobufResponse.FinalProcessingResults
                statesProvider.latestIdcheckioResult = ProtobufUtils.parseFinalProcessingResults(results, baseCaptureParams)
                if (statesProvider.currentlyOnFirstSide) {
                    statesProvider.documentIsOneSided =
                        results.resultsList.firstOrNull()?.extractResult?.document?.classInfo?.type == ZmqProtobufResponse.ClassInfo.DocumentType.PASSPORT
                }
                onStepFinished()
            }
            // A finished video capture ends only a video scan run step; other steps ignore it.
            msg == EnumMsg.VIDEOIDSCAN_CAPTURE_FINISHED && step is StepVideoScanRun -> onStepFinished()
            (msg == EnumMsg.NFC_RESULT || msg == EnumMsg.NFC_ERROR) && step is StepStartEmrtd -> {
                // What the chip holds joins what the sides gave.
                val latest = statesProvider.latestIdcheckioResult
                // Map plus lets a chip value win on a shared name: sides {name=A} and chip
                // {name=B, x=1} give {name=B, x=1}. On NFC_ERROR, or when no earlier result
                // exists, the result stays as it was, but the step still ends.
                if (data is ZmqProtobufResponse.Document && latest != null) {
                    statesProvider.latestIdcheckioResult =
                        IdcheckioResult(latest.documentType, latest.images, latest.documentFields + data.fieldsList.associate { it.name to it.value })
                }
                // The eMRTD observer is cleared before the next step runs.
                sdkManager.clearEmrtdObserver()
                onStepFinished()
            }
        }
    }

    /**
     * A new capture of the side will give these again. A retaken first side goes, as in a session
     * retry, into a new online document (the first side is what creates it); a retaken side 2 is
     * added to the same one.
     */
    override fun onIntegrityRetryExecuted() {
        // imageParts is dropped, while treatedImageParts is emptied in place; the quality, chip
        // and video statuses go back to unknown.
        statesProvider.apply {
            imageParts = null
            treatedImageParts.clear()
            isFastCheckQualityOk = null
            emrtdStatus = null
            videoScanStatus = null
        }
        // Only a retaken first side drops the online document uid and task uid.
        if (statesProvider.currentlyOnFirstSide) clearOnlineDocument()
    }

    /** The whole document is captured again, into a new online document. */
    override fun onSessionRetryExecuted() {
        // Same reset as an integrity retry, but it always clears the online document, even when on
        // the second side.
        onIntegrityRetryExecuted()
        clearOnlineDocument()
    }

    /**
     * Does nothing when there is no online context.
     */
    private fun clearOnlineDocument() {
        statesProvider.onlineContext?.apply {
            documentUid = null
            taskUid = null
        }
    }

    /**
     * Kept as the TOKEN extra parameter, the one NfcManagerActivity reads from the CaptureParams
     * in its intent and sends to the core in the NFC init message.
     */
    override fun storeFalconToken(token: String) {
        baseCaptureParams.addExtraParameter(EnumExtraParametersInternal.TOKEN, token)
    }

    override fun provideActivity(): Activity = sdkManager.activity

    /**
     * Launches in sdkManager.lifecycleScope instead of a new MainScope as the interface default
     * does, so the steps' suspended work ends when that scope is cancelled.
     */
    override fun executeSuspended(action: suspend CoroutineScope.() -> Unit) {
        sdkManager.lifecycleScope.launch(block = action)
    }

    /**
     * OWN_MESSAGES is registered in start and removed in stop; both use this one list, so the
     * removal matches the registration.
     */
    private companion object {
        const val TAG = "Sequencer"
        val OWN_MESSAGES = listOf(EnumMsg.PROCESSING_RESULT, EnumMsg.VIDEOIDSCAN_CAPTURE_FINISHED)
    }
}
