/*
 * Defines the liveness step, which is accepted only when the capture parameters' document type is
 * LIVENESS. It forces portrait orientation, needs the camera, sensor, device, UI and network
 * modules and pipes, and does not require being online. Its execute does nothing itself, and
 * leaving the step after it ran clears the custom message.
 */
package com.welnolin.idcheckio.sdk.manager.steps.impl.liveness

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.manager.CoroutineScopeProvider
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.ModuleRequirement
import com.welnolin.idcheckio.sdk.manager.steps.OrientationRequest
import com.welnolin.idcheckio.sdk.manager.steps.Step
import com.welnolin.idcheckio.sdk.module.EnumModule
import java.util.EnumMap

internal open class StepLiveness(captureParams: CaptureParams,
                                 private val msgHandler: IMsgHandler) : Step(captureParams) {

    override val requireOnLine = false
    override val requirePipes: Boolean = true

    override val orientationRequest: OrientationRequest
        get() = OrientationRequest.FORCE_PORTRAIT

    /**
     * The getter builds a new EnumMap on every access, so a caller that changes the returned map
     * does not affect later reads.
     */
    override val moduleRequirements: EnumMap<EnumModule, ModuleRequirement>
        get() = EnumMap<EnumModule, ModuleRequirement>(EnumModule::class.java).apply {
            put(EnumModule.CAMERA, ModuleRequirement.NEEDED)
            put(EnumModule.SENSOR, ModuleRequirement.NEEDED)
            put(EnumModule.DEVICE, ModuleRequirement.NEEDED)
            put(EnumModule.UI, ModuleRequirement.NEEDED)
            put(EnumModule.NETWORK, ModuleRequirement.NEEDED)
        }

    /**
     * When captureParams is null, the safe call gives null, which never equals LIVENESS, so the
     * step is refused.
     */
    override fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider): Boolean
        = captureParams?.documentType == DocumentType.LIVENESS

    override fun execute(coroutineScopeProvider: CoroutineScopeProvider) {
    }

    override fun onLeaveStepIfExecuted() {
        msgHandler.raiseMsg(EnumMsg.CLEAR_CUSTOM_MESSAGE, null)
    }
}
