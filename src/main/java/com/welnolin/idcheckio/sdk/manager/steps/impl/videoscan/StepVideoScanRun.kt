package com.welnolin.idcheckio.sdk.manager.steps.impl.videoscan

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.manager.ICommandRegistrar
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.ModuleRequirement
import com.welnolin.idcheckio.sdk.manager.steps.OrientationRequest
import com.welnolin.idcheckio.sdk.manager.steps.impl.StepScanSide1
import com.welnolin.idcheckio.sdk.module.EnumModule
import java.util.EnumMap
import java.util.EnumSet

/**
 * Execute the Videoscan.
 *
 * @property commandRegistrar The registrar whose back behavior is reset when leaving the step.
 * @property msgHandler The message handler to report events.
 *
 * @constructor Sole constructor of the class.
 *
 * @param captureParams The capture parameters used to configure the process.
 */
internal open class StepVideoScanRun(captureParams: CaptureParams,
                                     private val commandRegistrar: ICommandRegistrar,
                                     private val msgHandler: IMsgHandler
) : StepScanSide1(captureParams, msgHandler) {

    /**
     * Modules required by the Videoscan, the camera being restarted.
     */
    override val moduleRequirements: EnumMap<EnumModule, ModuleRequirement> =
            EnumMap<EnumModule, ModuleRequirement>(EnumModule::class.java).apply {
                // The camera is restarted, not just kept, on entering this step. Other modules
                // only need to be available.
                put(EnumModule.CAMERA, ModuleRequirement.FORCE_RESTART)
                put(EnumModule.SENSOR, ModuleRequirement.NEEDED)
                put(EnumModule.DEVICE, ModuleRequirement.NEEDED)
                put(EnumModule.UI, ModuleRequirement.NEEDED)
                put(EnumModule.NETWORK, ModuleRequirement.NEEDED)
            }
    /**
     * The camera is stopped when this step is left.
     */
    override val outputModuleForceStop: EnumSet<EnumModule> = EnumSet.of(EnumModule.CAMERA)
    override val orientationRequest: OrientationRequest
        get() = OrientationRequest.FORCE_PORTRAIT

    /**
     * Requires both video scan enabled in captureParams and an AVAILABLE status from the states
     * provider.
     */
    override fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider): Boolean
            = isVideoScanUsed(captureParams, statesProvider)

    override fun onLeaveStepIfExecuted() {
        // Undoes the back behavior installed by StepVideoScanStart once the scan has run.
        commandRegistrar.setBackToDefault()
        msgHandler.raiseMsg(EnumMsg.CLEAR_CUSTOM_MESSAGE, null)
    }
}
