/*
 * Prompts the user to either scan the back of a two-sided document or skip it, and records the
 * choice. execute() registers ScanVerso and SkipVerso commands with the UI module, both bound to
 * this step as the listener, and then raises the prompt message. The prompt is the skippable
 * variant or the non-skippable one, depending on skippablePopUp. Each button callback writes
 * userDecidedToSkipSide2 into the shared states provider and then ends the step. Whenever the step
 * is left, it clears currentlyOnFirstSide.
 */
package com.welnolin.idcheckio.sdk.manager.steps.impl

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.manager.CoroutineScopeProvider
import com.welnolin.idcheckio.sdk.manager.ICommandRegistrar
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.ModuleRequirement
import com.welnolin.idcheckio.sdk.manager.steps.OrientationRequest
import com.welnolin.idcheckio.sdk.manager.steps.Step
import com.welnolin.idcheckio.sdk.manager.steps.StepFinishedHandler
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.ui.IScanOrSkipVersoListener
import com.welnolin.idcheckio.sdk.module.ui.command.EnumCommand
import com.welnolin.idcheckio.sdk.module.ui.command.ScanVerso
import com.welnolin.idcheckio.sdk.module.ui.command.SkipVerso

import java.util.EnumMap

internal class StepShowPopUpScanVersoOrSkip(
    private val msgHandler: IMsgHandler,
    captureParams: CaptureParams,
    private val commandRegistrar: ICommandRegistrar,
    private val skippablePopUp: Boolean,
    private val statesProvider: IStatesProvider,
    private val stepFinishedHandler: StepFinishedHandler
) : Step(captureParams), IScanOrSkipVersoListener {

    /**
     * Both conditions must hold. A one-sided document yields false even when the params ask for a
     * second side, so the prompt is never shown for it.
     */
    override fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider): Boolean =
        !statesProvider.documentIsOneSided && statesProvider.mustScanSecondSideFromParams

    override val requireOnLine = false

    override val requirePipes = false

    override fun execute(coroutineScopeProvider: CoroutineScopeProvider) {
        // Both commands are registered before the prompt is raised, so the UI already has its
        // handlers when the prompt message arrives.
        commandRegistrar.setCommandToUiModule(
            EnumCommand.ScanVerso,
            ScanVerso(this@StepShowPopUpScanVersoOrSkip)
        )
        commandRegistrar.setCommandToUiModule(
            EnumCommand.SkipVerso,
            SkipVerso(this@StepShowPopUpScanVersoOrSkip)
        )
        // No payload is sent; the skippable flag alone selects which prompt the UI receives.
        msgHandler.raiseMsg(
            if (skippablePopUp) EnumMsg.PROMPT_SCAN_VERSO_SKIPABLE
            else EnumMsg.PROMPT_SCAN_VERSO_NON_SKIPABLE,
            null
        )
    }

    override fun onScanVersoButtonClicked() {
        // The decision is stored before onStepFinished() so that whatever runs after this step
        // reads the user's choice.
        statesProvider.userDecidedToSkipSide2 = false
        stepFinishedHandler.onStepFinished()
    }

    override fun onSkipVersoButtonClicked() {
        statesProvider.userDecidedToSkipSide2 = true
        stepFinishedHandler.onStepFinished()
    }

    /**
     * The getter builds a new map on every read; of the four modules it lists, only the UI is
     * required.
     */
    override val moduleRequirements: EnumMap<EnumModule, ModuleRequirement>
        get() = EnumMap<EnumModule, ModuleRequirement>(EnumModule::class.java).apply {
            put(EnumModule.CAMERA, ModuleRequirement.NOT_NEEDED)
            put(EnumModule.SENSOR, ModuleRequirement.NOT_NEEDED)
            put(EnumModule.DEVICE, ModuleRequirement.NOT_NEEDED)
            put(EnumModule.UI, ModuleRequirement.NEEDED)
        }

    override fun onLeaveStepInAllCases() {
        // This runs on every exit, so the first side is marked as done whether the user scanned or
        // skipped.
        statesProvider.currentlyOnFirstSide = false
    }

    override val orientationRequest: OrientationRequest = OrientationRequest.DONT_CHANGE
}
