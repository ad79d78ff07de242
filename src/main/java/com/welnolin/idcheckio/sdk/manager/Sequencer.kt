package com.welnolin.idcheckio.sdk.manager

import com.welnolin.idcheckio.gateway.repository.DocumentRepository
import com.welnolin.idcheckio.gateway.repository.FileRepository
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.manager.steps.IStepFactory
import com.welnolin.idcheckio.sdk.module.nfc.IEmrtdSetup
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.utils.IDeviceCapabilitiesBuilder
import com.welnolin.idcheckio.sdk.utils.IFileReader
import com.welnolin.idcheckio.sdk.utils.IFileUtils
import javax.inject.Inject

/**
 * Drives a capture session through its steps. Only its surface is here (issue 14 writes the step
 * loop): it keeps the session's parameters and its injected collaborators.
 */
internal class Sequencer(
    private val msgHandler: IMsgHandler,
    private val sdkManager: SdkManager,
    private val commandRegistrar: ICommandRegistrar
) {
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

    @Inject
    lateinit var stepFactory: IStepFactory

    @Inject
    lateinit var emrtdSetup: IEmrtdSetup

    /** The parameters of the running session, read when the core's data comes. */
    lateinit var baseCaptureParams: CaptureParams

    init {
        Idcheckio.sdkAppComponent.inject(this)
    }

    fun start(baseParams: CaptureParams) {
        baseCaptureParams = baseParams
        LoggingService.writeLog(TAG, "start: ${baseParams.documentType}", EnumLogLevel.DEBUG)
    }

    fun stop() {
        LoggingService.writeLog(TAG, "stop", EnumLogLevel.DEBUG)
    }

    private companion object {
        const val TAG = "Sequencer"
    }
}
