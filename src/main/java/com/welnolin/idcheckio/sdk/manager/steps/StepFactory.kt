/*
 * Turns dependencies supplied by the caller into a new step object, with one build method per kind
 * of step the manager can run. Every method is a single constructor call that passes its arguments
 * on unchanged and in the order they are declared. The factory adds no logic, validation or
 * defaults of its own. It keeps no state between calls, so each call returns a new instance and
 * the order of calls does not matter here. Any sequencing between steps, and any handling of the
 * nullable arguments, happens outside this class.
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
 * Implements IStepFactory with expression-bodied overrides, so Kotlin infers each return type as
 * the concrete step class. Code holding a StepFactory reference therefore sees types such as
 * StepScanSide1, while code going through the interface sees the types the interface declares.
 */
internal class StepFactory : IStepFactory {

    /**
     * Needs only the capture settings and the message handler. Unlike the network-backed builders
     * below, it is handed no repository and no StepFinishedHandler.
     */
    override fun buildStepScanSide1(captureParams: CaptureParams, msgHandler: IMsgHandler) =
        StepScanSide1(captureParams, msgHandler)

    /**
     * Takes the same two dependencies as the first-side scan builder and passes them as they are
     * to a new StepLiveness.
     */
    override fun buildStepLiveness(captureParams: CaptureParams, msgHandler: IMsgHandler) = StepLiveness(
        captureParams,
        msgHandler
    )

    /**
     * Passes nine arguments on in declaration order. cisManager and onlineContext may be null and
     * go through without checks, so their null cases are decided inside StepCreateDocument.
     */
    override fun buildStepCreateDocument(
        captureParams: CaptureParams,
        documentRepository: DocumentRepository,
        statesProvider: IStatesProvider,
        context: Context,
        stepFinishedHandler: StepFinishedHandler,
        cisManager: CisManager?,
        onlineContext: OnlineContext?,
        fileReader: IFileReader,
        deviceCapabilitiesBuilder: IDeviceCapabilitiesBuilder
    ) = StepCreateDocument(captureParams, documentRepository, statesProvider, context, stepFinishedHandler, cisManager, onlineContext, fileReader, deviceCapabilitiesBuilder)

    /**
     * Builds a StepAddAttachments and passes sideIndexes along unchanged. An empty set reaches the
     * step as empty, and because it is a Set it cannot hold the same index twice.
     */
    override fun buildStepAddAttachmentsSide1(
        captureParams: CaptureParams,
        fileRepository: FileRepository,
        statesProvider: IStatesProvider,
        stepFinishedHandler: StepFinishedHandler,
        onlineContext: OnlineContext?,
        cisManager: CisManager?,
        sideIndexes: Set<Int>,
        fileReader: IFileReader
    ) = StepAddAttachments(captureParams, fileRepository, statesProvider, stepFinishedHandler, onlineContext, cisManager, sideIndexes, fileReader)

    /**
     * Has the same body as the side-1 variant, so both return a StepAddAttachments built from the
     * same argument list. Which side is handled depends only on the captureParams and sideIndexes
     * the caller passes in.
     */
    override fun buildStepAddAttachmentsSide2(
        captureParams: CaptureParams,
        fileRepository: FileRepository,
        statesProvider: IStatesProvider,
        stepFinishedHandler: StepFinishedHandler,
        onlineContext: OnlineContext?,
        cisManager: CisManager?,
        sideIndexes: Set<Int>,
        fileReader: IFileReader
    ) = StepAddAttachments(captureParams, fileRepository, statesProvider, stepFinishedHandler, onlineContext, cisManager, sideIndexes, fileReader)

    /**
     * Builds a StepVideoScanStart. Besides the repository and token storer, it gets the command
     * registrar, activity provider and message handler, which makes it the widest dependency set
     * among the video steps here.
     */
    override fun buildStepVideoScanStartSide1(
        captureParams: CaptureParams,
        statesProvider: IStatesProvider,
        falconTokenStorer: FalconTokenStorer,
        stepFinishedHandler: StepFinishedHandler,
        documentRepository: DocumentRepository,
        onlineContext: OnlineContext?,
        commandRegistrar: ICommandRegistrar,
        activityProvider: ActivityProvider,
        msgHandler: IMsgHandler
    ) = StepVideoScanStart(captureParams, statesProvider, falconTokenStorer, stepFinishedHandler, documentRepository, onlineContext, commandRegistrar, activityProvider, msgHandler)

    /**
     * Uses the same class and the same argument order as the side-1 start builder. The two methods
     * differ only in name, so callers tell the sides apart through the values they pass.
     */
    override fun buildStepVideoScanStartSide2(
        captureParams: CaptureParams,
        statesProvider: IStatesProvider,
        falconTokenStorer: FalconTokenStorer,
        stepFinishedHandler: StepFinishedHandler,
        documentRepository: DocumentRepository,
        onlineContext: OnlineContext?,
        commandRegistrar: ICommandRegistrar,
        activityProvider: ActivityProvider,
        msgHandler: IMsgHandler
    ) = StepVideoScanStart(captureParams, statesProvider, falconTokenStorer, stepFinishedHandler, documentRepository, onlineContext, commandRegistrar, activityProvider, msgHandler)

    /**
     * Builds a StepVideoScanRun from just the capture settings, command registrar and message
     * handler. It gets no repository and no finish handler from this factory.
     */
    override fun buildStepVideoScanRunSide1(
        captureParams: CaptureParams,
        commandRegistrar: ICommandRegistrar,
        msgHandler: IMsgHandler
    ) = StepVideoScanRun(captureParams, commandRegistrar, msgHandler)

    /**
     * Has the same body as the side-1 run builder and returns a separate StepVideoScanRun instance
     * on each call.
     */
    override fun buildStepVideoScanRunSide2(
        captureParams: CaptureParams,
        commandRegistrar: ICommandRegistrar,
        msgHandler: IMsgHandler
    ) = StepVideoScanRun(captureParams, commandRegistrar, msgHandler)

    /**
     * The parameter list starts with msgHandler rather than captureParams and is passed on in
     * exactly this order. skippablePopUp goes through as given.
     */
    override fun buildStepShowPopUpScanVersoOrSkip(
        msgHandler: IMsgHandler,
        captureParams: CaptureParams,
        commandRegistrar: ICommandRegistrar,
        skippablePopUp: Boolean,
        statesProvider: IStatesProvider,
        stepFinishedHandler: StepFinishedHandler
    ) = StepShowPopUpScanVersoOrSkip(msgHandler, captureParams, commandRegistrar, skippablePopUp, statesProvider, stepFinishedHandler)

    /**
     * Mirrors buildStepScanSide1 but builds StepScanSide2 from the same two dependencies.
     */
    override fun buildStepScanSide2(captureParams: CaptureParams, msgHandler: IMsgHandler) =
        StepScanSide2(captureParams, msgHandler)

    /**
     * Takes the same nine dependency types as buildStepCreateDocument but in a different order:
     * context follows documentRepository, and onlineContext precedes cisManager. The arguments are
     * passed in the parameter order, so keep them aligned with StepAddImage's constructor when
     * editing.
     */
    override fun buildStepAddImage(
        captureParams: CaptureParams,
        documentRepository: DocumentRepository,
        context: Context,
        statesProvider: IStatesProvider,
        stepFinishedHandler: StepFinishedHandler,
        onlineContext: OnlineContext?,
        cisManager: CisManager?,
        fileReader: IFileReader,
        deviceCapabilitiesBuilder: IDeviceCapabilitiesBuilder
    ) = StepAddImage(captureParams, documentRepository, context, statesProvider, stepFinishedHandler, onlineContext, cisManager, fileReader, deviceCapabilitiesBuilder)

    /**
     * Gets the repository, states provider, finish handler and the two nullable contexts, but no
     * message handler or command registrar.
     */
    override fun buildStepVideoScanWaitProcessFirstSideToFinish(
        captureParams: CaptureParams,
        documentRepository: DocumentRepository,
        statesProvider: IStatesProvider,
        stepFinishedHandler: StepFinishedHandler,
        onlineContext: OnlineContext?,
        cisManager: CisManager?
    ) = StepVideoScanWaitProcessFirstSideToFinish(captureParams, documentRepository, statesProvider, stepFinishedHandler, onlineContext, cisManager)

    /**
     * Unlike most builders, captureParams is nullable here and is passed on unchanged, so
     * StepNfcMissingTutorial can receive null.
     */
    override fun buildStepNfcMissingTutorial(
        captureParams: CaptureParams?,
        context: Context,
        cisManager: CisManager?,
        stepFinishedHandler: StepFinishedHandler,
        documentRepository: DocumentRepository
    ) = StepNfcMissingTutorial(captureParams, context, cisManager, stepFinishedHandler, documentRepository)

    /**
     * Has the largest argument list in the factory, thirteen values, including an SdkManager, an
     * EmrtdProxy and an IEmrtdSetup. All of them are passed by position in declaration order.
     */
    override fun buildStepStartEmrtd(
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
    ) = StepStartEmrtd(captureParams, context, messageSender, cisManager, documentRepository, falconTokenStorer, stepFinishedHandler, sdkManager, emrtdProxy, commandRegistrar, activityProvider, msgHandler, emrtdSetup)

    /**
     * Uses the same five dependency types in the same order as buildStepCheckFull; only the class
     * built differs.
     */
    override fun buildStepFastCheck(
        captureParams: CaptureParams,
        documentRepository: DocumentRepository,
        stepFinishedHandler: StepFinishedHandler,
        statesProvider: IStatesProvider,
        cisManager: CisManager?
    ) = StepFastCheck(captureParams, documentRepository, stepFinishedHandler, statesProvider, cisManager)

    /**
     * captureParams may be null. The IRetry instance is handed unchanged to StepRetrySide1.
     */
    override fun buildStepRetrySide1(
        captureParams: CaptureParams?,
        msgHandler: IMsgHandler,
        commandRegistrar: ICommandRegistrar,
        statesProvider: IStatesProvider,
        stepFinishedHandler: StepFinishedHandler,
        retry: IRetry
    ) = StepRetrySide1(captureParams, msgHandler, commandRegistrar, statesProvider, stepFinishedHandler, retry)

    /**
     * Takes the same argument list as the side-1 retry builder but builds the separate
     * StepRetrySide2 class.
     */
    override fun buildStepRetrySide2(
        captureParams: CaptureParams?,
        msgHandler: IMsgHandler,
        commandRegistrar: ICommandRegistrar,
        statesProvider: IStatesProvider,
        stepFinishedHandler: StepFinishedHandler,
        retry: IRetry
    ) = StepRetrySide2(captureParams, msgHandler, commandRegistrar, statesProvider, stepFinishedHandler, retry)

    /**
     * Shares the retry builders' argument list, including the nullable captureParams, and builds
     * StepSessionRetry.
     */
    override fun buildStepSessionRetry(
        captureParams: CaptureParams?,
        msgHandler: IMsgHandler,
        commandRegistrar: ICommandRegistrar,
        statesProvider: IStatesProvider,
        stepFinishedHandler: StepFinishedHandler,
        retry: IRetry
    ) = StepSessionRetry(captureParams, msgHandler, commandRegistrar, statesProvider, stepFinishedHandler, retry)

    /**
     * Builds StepCheckFull from the document repository, finish handler, states provider and an
     * optional CisManager, passed in that order.
     */
    override fun buildStepCheckFull(
        captureParams: CaptureParams,
        documentRepository: DocumentRepository,
        stepFinishedHandler: StepFinishedHandler,
        statesProvider: IStatesProvider,
        cisManager: CisManager?
    ) = StepCheckFull(captureParams, documentRepository, stepFinishedHandler, statesProvider, cisManager)

    /**
     * Despite its name, constructs a StepCreateFile, backed by a FileRepository rather than a
     * DocumentRepository.
     */
    override fun buildStepCreateFolder(
        captureParams: CaptureParams,
        fileRepository: FileRepository,
        stepFinishedHandler: StepFinishedHandler,
        statesProvider: IStatesProvider,
        cisManager: CisManager?
    ) = StepCreateFile(captureParams, fileRepository, stepFinishedHandler, statesProvider, cisManager)

    /**
     * Constructs StepCreateFileForAttachment with the same five arguments, in the same order, as
     * buildStepCreateFolder.
     */
    override fun buildStepCreateFolderForAttachment(
        captureParams: CaptureParams,
        fileRepository: FileRepository,
        stepFinishedHandler: StepFinishedHandler,
        statesProvider: IStatesProvider,
        cisManager: CisManager?
    ) = StepCreateFileForAttachment(captureParams, fileRepository, stepFinishedHandler, statesProvider, cisManager)

    /**
     * Builds StepLinkDocument, also backed by the FileRepository, with the same argument shape as
     * the two folder builders above.
     */
    override fun buildStepLinkDocument(
        captureParams: CaptureParams,
        fileRepository: FileRepository,
        stepFinishedHandler: StepFinishedHandler,
        statesProvider: IStatesProvider,
        cisManager: CisManager?
    ) = StepLinkDocument(captureParams, fileRepository, stepFinishedHandler, statesProvider, cisManager)

    /**
     * This is the third builder that returns a StepAddAttachments, with the same argument list as
     * the side-1 and side-2 variants. Each call still creates a new instance.
     */
    override fun buildStepAddAttachments(
        captureParams: CaptureParams,
        fileRepository: FileRepository,
        statesProvider: IStatesProvider,
        stepFinishedHandler: StepFinishedHandler,
        onlineContext: OnlineContext?,
        cisManager: CisManager?,
        sideIndexes: Set<Int>,
        fileReader: IFileReader
    ) = StepAddAttachments(captureParams, fileRepository, statesProvider, stepFinishedHandler, onlineContext, cisManager, sideIndexes, fileReader)
}
