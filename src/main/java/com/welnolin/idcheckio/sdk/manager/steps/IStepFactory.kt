/*
 * Declares one builder per capture step: document and file creation, image and attachment upload,
 * scanning, retries, video scan, eMRTD, NFC tutorial and liveness. Each returns the concrete step
 * class and takes only the collaborators that step needs. Most builders also receive the shared
 * IStatesProvider, through which steps read and write session state such as the current side,
 * retries and server results, and a StepFinishedHandler. Scan, video scan run and liveness
 * builders take neither, only capture params, a message handler and sometimes a command registrar.
 */
package com.welnolin.idcheckio.sdk.manager.steps

import android.content.Context

import com.welnolin.idcheckio.gateway.repository.DocumentRepository
import com.welnolin.idcheckio.gateway.repository.FileRepository
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.OnlineContext
import com.welnolin.idcheckio.sdk.handler.IAbstractMsgSender
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.manager.ActivityProvider
import com.welnolin.idcheckio.sdk.manager.CisManager
import com.welnolin.idcheckio.sdk.manager.FalconTokenStorer
import com.welnolin.idcheckio.sdk.manager.ICommandRegistrar
import com.welnolin.idcheckio.sdk.manager.IRetry
import com.welnolin.idcheckio.sdk.manager.SdkManager
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.impl.StepAddAttachments
import com.welnolin.idcheckio.sdk.manager.steps.impl.StepAddImage
import com.welnolin.idcheckio.sdk.manager.steps.impl.StepCheckFull
import com.welnolin.idcheckio.sdk.manager.steps.impl.StepCreateDocument
import com.welnolin.idcheckio.sdk.manager.steps.impl.StepCreateFile
import com.welnolin.idcheckio.sdk.manager.steps.impl.StepCreateFileForAttachment
import com.welnolin.idcheckio.sdk.manager.steps.impl.StepFastCheck
import com.welnolin.idcheckio.sdk.manager.steps.impl.StepLinkDocument
import com.welnolin.idcheckio.sdk.manager.steps.impl.StepRetrySide1
import com.welnolin.idcheckio.sdk.manager.steps.impl.StepRetrySide2
import com.welnolin.idcheckio.sdk.manager.steps.impl.StepScanSide1
import com.welnolin.idcheckio.sdk.manager.steps.impl.StepScanSide2
import com.welnolin.idcheckio.sdk.manager.steps.impl.StepSessionRetry
import com.welnolin.idcheckio.sdk.manager.steps.impl.StepShowPopUpScanVersoOrSkip
import com.welnolin.idcheckio.sdk.manager.steps.impl.emrtd.EmrtdProxy
import com.welnolin.idcheckio.sdk.manager.steps.impl.emrtd.StepNfcMissingTutorial
import com.welnolin.idcheckio.sdk.manager.steps.impl.emrtd.StepStartEmrtd
import com.welnolin.idcheckio.sdk.manager.steps.impl.liveness.StepLiveness
import com.welnolin.idcheckio.sdk.manager.steps.impl.videoscan.StepVideoScanRun
import com.welnolin.idcheckio.sdk.manager.steps.impl.videoscan.StepVideoScanStart
import com.welnolin.idcheckio.sdk.manager.steps.impl.videoscan.StepVideoScanWaitProcessFirstSideToFinish
import com.welnolin.idcheckio.sdk.module.nfc.IEmrtdSetup
import com.welnolin.idcheckio.sdk.utils.IDeviceCapabilitiesBuilder
import com.welnolin.idcheckio.sdk.utils.IFileReader

/**
 * Being internal, this interface can only be implemented and called from within the same module.
 */
internal interface IStepFactory {

    /**
     * cisManager and onlineContext may be null (offline); the steps check them when they run. The
     * same holds for every other builder taking them.
     */
    fun buildStepCreateDocument(
        captureParams: CaptureParams,
        documentRepository: DocumentRepository,
        statesProvider: IStatesProvider,
        context: Context,
        stepFinishedHandler: StepFinishedHandler,
        cisManager: CisManager?,
        onlineContext: OnlineContext?,
        fileReader: IFileReader,
        deviceCapabilitiesBuilder: IDeviceCapabilitiesBuilder
    ): StepCreateDocument

    /**
     * Takes a FileRepository and no OnlineContext, the same parameter list, in the same order, as
     * the two folder builders below.
     */
    fun buildStepLinkDocument(
        captureParams: CaptureParams,
        fileRepository: FileRepository,
        stepFinishedHandler: StepFinishedHandler,
        statesProvider: IStatesProvider,
        cisManager: CisManager?
    ): StepLinkDocument

    /**
     * Returns StepCreateFile even though the builder name says folder; callers that need the
     * created step's type should rely on the return type.
     */
    fun buildStepCreateFolder(
        captureParams: CaptureParams,
        fileRepository: FileRepository,
        stepFinishedHandler: StepFinishedHandler,
        statesProvider: IStatesProvider,
        cisManager: CisManager?
    ): StepCreateFile

    /**
     * Same parameters as buildStepCreateFolder, but returns the attachment variant
     * StepCreateFileForAttachment.
     */
    fun buildStepCreateFolderForAttachment(
        captureParams: CaptureParams,
        fileRepository: FileRepository,
        stepFinishedHandler: StepFinishedHandler,
        statesProvider: IStatesProvider,
        cisManager: CisManager?
    ): StepCreateFileForAttachment

    /**
     * Needs the same collaborators as buildStepCreateDocument, but in a different order:
     * statesProvider before context, and onlineContext before cisManager. The types differ, so the
     * compiler rejects a positional mix-up.
     */
    fun buildStepAddImage(
        captureParams: CaptureParams,
        documentRepository: DocumentRepository,
        context: Context,
        statesProvider: IStatesProvider,
        stepFinishedHandler: StepFinishedHandler,
        onlineContext: OnlineContext?,
        cisManager: CisManager?,
        fileReader: IFileReader,
        deviceCapabilitiesBuilder: IDeviceCapabilitiesBuilder
    ): StepAddImage

    /**
     * sideIndexes is a set of Int side indexes, numbered like IStatesProvider.currentSideIndex,
     * with 0 for the first side and 1 for the second.
     */
    fun buildStepAddAttachments(
        captureParams: CaptureParams,
        fileRepository: FileRepository,
        statesProvider: IStatesProvider,
        stepFinishedHandler: StepFinishedHandler,
        onlineContext: OnlineContext?,
        cisManager: CisManager?,
        sideIndexes: Set<Int>,
        fileReader: IFileReader
    ): StepAddAttachments

    /**
     * Has exactly the same parameter list as buildStepAddAttachments and
     * buildStepAddAttachmentsSide2. Only the method name picks the variant, so calling the wrong
     * one still compiles.
     */
    fun buildStepAddAttachmentsSide1(
        captureParams: CaptureParams,
        fileRepository: FileRepository,
        statesProvider: IStatesProvider,
        stepFinishedHandler: StepFinishedHandler,
        onlineContext: OnlineContext?,
        cisManager: CisManager?,
        sideIndexes: Set<Int>,
        fileReader: IFileReader
    ): StepAddAttachments

    /**
     * Identical signature to the side 1 builder and still takes an explicit sideIndexes set.
     */
    fun buildStepAddAttachmentsSide2(
        captureParams: CaptureParams,
        fileRepository: FileRepository,
        statesProvider: IStatesProvider,
        stepFinishedHandler: StepFinishedHandler,
        onlineContext: OnlineContext?,
        cisManager: CisManager?,
        sideIndexes: Set<Int>,
        fileReader: IFileReader
    ): StepAddAttachments

    /**
     * Same parameter shape as buildStepFastCheck: a DocumentRepository, the finished handler,
     * shared state and an optional CisManager.
     */
    fun buildStepCheckFull(
        captureParams: CaptureParams,
        documentRepository: DocumentRepository,
        stepFinishedHandler: StepFinishedHandler,
        statesProvider: IStatesProvider,
        cisManager: CisManager?
    ): StepCheckFull

    /**
     * Takes no IStatesProvider or StepFinishedHandler. Everything this step receives from the
     * builder comes from captureParams and msgHandler.
     */
    fun buildStepScanSide1(
        captureParams: CaptureParams,
        msgHandler: IMsgHandler
    ): StepScanSide1

    fun buildStepFastCheck(
        captureParams: CaptureParams,
        documentRepository: DocumentRepository,
        stepFinishedHandler: StepFinishedHandler,
        statesProvider: IStatesProvider,
        cisManager: CisManager?
    ): StepFastCheck

    /**
     * Unlike the scan builders, captureParams is nullable here. The step also gets an IRetry and
     * an ICommandRegistrar alongside the shared state.
     */
    fun buildStepRetrySide1(
        captureParams: CaptureParams?,
        msgHandler: IMsgHandler,
        commandRegistrar: ICommandRegistrar,
        statesProvider: IStatesProvider,
        stepFinishedHandler: StepFinishedHandler,
        retry: IRetry
    ): StepRetrySide1

    /**
     * skippablePopUp is the only plain-value parameter, so each call decides whether this pop-up
     * may be skipped.
     */
    fun buildStepShowPopUpScanVersoOrSkip(
        msgHandler: IMsgHandler,
        captureParams: CaptureParams,
        commandRegistrar: ICommandRegistrar,
        skippablePopUp: Boolean,
        statesProvider: IStatesProvider,
        stepFinishedHandler: StepFinishedHandler
    ): StepShowPopUpScanVersoOrSkip

    fun buildStepScanSide2(
        captureParams: CaptureParams,
        msgHandler: IMsgHandler
    ): StepScanSide2

    /**
     * Mirrors buildStepRetrySide1 parameter for parameter, including the nullable captureParams.
     */
    fun buildStepRetrySide2(
        captureParams: CaptureParams?,
        msgHandler: IMsgHandler,
        commandRegistrar: ICommandRegistrar,
        statesProvider: IStatesProvider,
        stepFinishedHandler: StepFinishedHandler,
        retry: IRetry
    ): StepRetrySide2

    /**
     * Same signature as the side retry builders; only the returned StepSessionRetry type differs.
     */
    fun buildStepSessionRetry(
        captureParams: CaptureParams?,
        msgHandler: IMsgHandler,
        commandRegistrar: ICommandRegistrar,
        statesProvider: IStatesProvider,
        stepFinishedHandler: StepFinishedHandler,
        retry: IRetry
    ): StepSessionRetry

    /**
     * Accepts a nullable captureParams and no IStatesProvider. The step gets a DocumentRepository
     * and an optional CisManager instead.
     */
    fun buildStepNfcMissingTutorial(
        captureParams: CaptureParams?,
        context: Context,
        cisManager: CisManager?,
        stepFinishedHandler: StepFinishedHandler,
        documentRepository: DocumentRepository
    ): StepNfcMissingTutorial

    /**
     * Video scan start steps are the only builders here that take both a FalconTokenStorer and an
     * ActivityProvider together with shared state.
     */
    fun buildStepVideoScanStartSide1(
        captureParams: CaptureParams,
        statesProvider: IStatesProvider,
        falconTokenStorer: FalconTokenStorer,
        stepFinishedHandler: StepFinishedHandler,
        documentRepository: DocumentRepository,
        onlineContext: OnlineContext?,
        commandRegistrar: ICommandRegistrar,
        activityProvider: ActivityProvider,
        msgHandler: IMsgHandler
    ): StepVideoScanStart

    /**
     * Identical signature to buildStepVideoScanStartSide1, so the method name alone selects the
     * side.
     */
    fun buildStepVideoScanStartSide2(
        captureParams: CaptureParams,
        statesProvider: IStatesProvider,
        falconTokenStorer: FalconTokenStorer,
        stepFinishedHandler: StepFinishedHandler,
        documentRepository: DocumentRepository,
        onlineContext: OnlineContext?,
        commandRegistrar: ICommandRegistrar,
        activityProvider: ActivityProvider,
        msgHandler: IMsgHandler
    ): StepVideoScanStart

    /**
     * Takes only params, a command registrar and a message handler, with no repository or state,
     * the same as the side 2 variant.
     */
    fun buildStepVideoScanRunSide1(
        captureParams: CaptureParams,
        commandRegistrar: ICommandRegistrar,
        msgHandler: IMsgHandler
    ): StepVideoScanRun

    fun buildStepVideoScanRunSide2(
        captureParams: CaptureParams,
        commandRegistrar: ICommandRegistrar,
        msgHandler: IMsgHandler
    ): StepVideoScanRun

    /**
     * Both onlineContext and cisManager are nullable here. The trailing comma after the last
     * parameter is valid Kotlin syntax.
     */
    fun buildStepVideoScanWaitProcessFirstSideToFinish(
        captureParams: CaptureParams,
        documentRepository: DocumentRepository,
        statesProvider: IStatesProvider,
        stepFinishedHandler: StepFinishedHandler,
        onlineContext: OnlineContext?,
        cisManager: CisManager?,
    ): StepVideoScanWaitProcessFirstSideToFinish

    /**
     * This builder has the longest list, with thirteen parameters. It takes both an
     * IAbstractMsgSender and an IMsgHandler, plus the SdkManager, an EmrtdProxy and an
     * IEmrtdSetup, but no IStatesProvider.
     */
    fun buildStepStartEmrtd(
        captureParams: CaptureParams,
        context: Context,
        messageSender: IAbstractMsgSender,
        cisManager: CisManager?,
        documentRepository: DocumentRepository,
        falconTokenStorer: FalconTokenStorer,
        stepFinishedHandler: StepFinishedHandler,
        sdkManager: SdkManager,
        emrtdProxy: EmrtdProxy,
        commandRegistrar: ICommandRegistrar,
        activityProvider: ActivityProvider,
        msgHandler: IMsgHandler,
        emrtdSetup: IEmrtdSetup
    ): StepStartEmrtd

    /**
     * Same minimal shape as the scan builders: only capture params and a message handler.
     */
    fun buildStepLiveness(
        captureParams: CaptureParams,
        msgHandler: IMsgHandler
    ): StepLiveness
}
