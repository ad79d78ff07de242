package com.welnolin.idcheckio.sdk.manager.steps

import android.content.Context

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.getCisTypeFrom
import com.welnolin.idcheckio.sdk.interfaces.cis.CISType
import com.welnolin.idcheckio.sdk.manager.CoroutineScopeProvider
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.utils.isNfcEnabled

import java.util.EnumMap
import java.util.EnumSet

/** Simple method to represent an empty EnumMap */
internal fun noModuleRequirements() = EnumMap<EnumModule, ModuleRequirement>(EnumModule::class.java)

/** Helper method to know if a step that uses eMRTD (Electronic Machine Readable Travel Document)
 * chip can be executed
 * eMRTD usage must be enabled & NFC must be available
 */
internal fun canEmrtdStepBeExecuted(statesProvider: IStatesProvider, context: Context) =
    statesProvider.useEmrtd() && context.isNfcEnabled()

/**
 * Attachments are uploaded only when the capture params resolve to the OTHER CIS type.
 * StepAddAttachments uses this as its prerequisite, so every other type skips that step entirely.
 */
internal fun mustUseAddAttachment(captureParams: CaptureParams?): Boolean {
    return captureParams?.getCisTypeFrom() == CISType.OTHER
}

@JvmName("mustUseAddAttachmentOf")
internal fun CaptureParams?.mustUseAddAttachment(): Boolean = mustUseAddAttachment(this)

/**
 * A Step is a self-contained object of High-Level API execution, which uses [IStatesProvider]
 * to access the current states.
 *
 * It is executed through [execute].
 */
internal abstract class Step(
    val captureParams: CaptureParams?
) {
    /**
     * Whether this Step requires pipes.
     */
    open val requirePipes: Boolean = false

    /**
     * Ask this step if its prerequisites are met so it can be executed.
     *
     * @param statesProvider the Engine's IStatesProvider that some Step may use to execute.
     */
    protected open fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider): Boolean = true

    /** [acceptPrerequisiteInSteps], for the sequencers. */
    internal fun acceptPrerequisite(statesProvider: IStatesProvider): Boolean = acceptPrerequisiteInSteps(statesProvider)

    /**
     * Does this Step request an online usage of Idcheckio?
     */
    internal open val requireOnLine: Boolean = false

    /**
     * Does this Step need an extra wait loading screen to be shown?
     */
    internal open val mustShowLoading: Boolean = false

    /**
     * Modules this Step needs (UI, FaceCapture, CIS), with their requirement.
     */
    internal open val moduleRequirements: EnumMap<EnumModule, ModuleRequirement>
        get() = noModuleRequirements()

    /**
     * Does this Step request the activity to change its orientation?
     */
    internal open val orientationRequest: OrientationRequest
        get() = OrientationRequest.DONT_CHANGE

    /** Whether this Step runs the same whichever side is captured. */
    open val sideAgnostic: Boolean = false

    /** The id a retry may go back to. */
    open val stepId: StepId = StepId.NONE

    /** Modules to destroy when leaving this Step. */
    open val outputModuleForceStop: EnumSet<EnumModule> = EnumSet.noneOf(EnumModule::class.java)

    open fun onLeaveStepIfExecuted() {}

    open fun onLeaveStepIfSkipped(statesProvider: IStatesProvider) {}

    open fun onLeaveStepInAllCases() {}

    /**
     * Execute a given step.
     * @param coroutineScopeProvider Provider used to run the step's suspending work
     */
    internal abstract fun execute(coroutineScopeProvider: CoroutineScopeProvider)
}
