/*
 * Base for steps that offer the user a retry of the capture. It decides from the shared
 * IStatesProvider whether a retry is warranted, counts the retry, asks the UI module to show a
 * confirmation, and hands control to the subclass's gotoStep once the dialog button is clicked.
 * execute writes the retry counter and clears the latest result in the shared state.
 * storeQualityIssueIfAny folds security-check and fast-check outcomes into documentQualityStatus.
 * Subclasses choose the target step and may hook onRetryIsGoingToBePerformed, which runs just
 * before the step finishes.
 */
package com.welnolin.idcheckio.sdk.manager.steps.impl

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.CheckType
import com.welnolin.idcheckio.sdk.bean.LivenessStatus
import com.welnolin.idcheckio.sdk.bean.getOnlineConfig
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.interfaces.result.ImageQualityStatus
import com.welnolin.idcheckio.sdk.manager.CoroutineScopeProvider
import com.welnolin.idcheckio.sdk.manager.ICommandRegistrar
import com.welnolin.idcheckio.sdk.manager.IRetry
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.ModuleRequirement
import com.welnolin.idcheckio.sdk.manager.steps.OrientationRequest
import com.welnolin.idcheckio.sdk.manager.steps.Step
import com.welnolin.idcheckio.sdk.manager.steps.StepFinishedHandler
import com.welnolin.idcheckio.sdk.manager.steps.StepId
import com.welnolin.idcheckio.sdk.manager.steps.impl.securityCheck.SecurityCheckManager
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.ui.IDialogButtonClickedListener
import com.welnolin.idcheckio.sdk.module.ui.command.ConfirmRetry
import com.welnolin.idcheckio.sdk.module.ui.command.EnumCommand
import java.util.EnumMap

internal abstract class StepBaseRetry(
    captureParams: CaptureParams?,
    private val msgHandler: IMsgHandler,
    private val commandRegistrar: ICommandRegistrar,
    private val statesProvider: IStatesProvider,
    private val stepFinishedHandler: StepFinishedHandler,
    private val retry: IRetry
): Step(captureParams), IDialogButtonClickedListener {

    companion object {
        /**
         * The limit is compared with alreadyDoneRetries before execute increments it, so counts 0
         * and 1 pass and at most two retries are offered while the counter isn't reset.
         */
        private const val MAX_RETRIES_ALLOWED = 2
    }

    override val requireOnLine: Boolean = false

    override val requirePipes: Boolean = false

    override val moduleRequirements: EnumMap<EnumModule, ModuleRequirement> =
            EnumMap<EnumModule, ModuleRequirement>(EnumModule::class.java).apply{
                put(EnumModule.UI, ModuleRequirement.NEEDED)
            }

    override val orientationRequest: OrientationRequest
        get() = OrientationRequest.DONT_CHANGE

    /**
     * This is the step passed to stepFinishedHandler once the user confirms the retry.
     */
    abstract val gotoStep: StepId

    override fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider): Boolean {
        // The result is true when any retry reason holds and the retry budget isn't spent. The
        // reasons are a fast check that is explicitly false (null doesn't count), errors recorded
        // for the current side, liveness unavailable with a CHECK_FAST online config, or an eMRTD
        // status eligible for retry.
        return (statesProvider.isFastCheckQualityOk == false || hasSideSecurityError() ||
                (statesProvider.bioLivenessStatus == LivenessStatus.UNAVAILABLE &&
                        captureParams?.getOnlineConfig()?.checkType == CheckType.CHECK_FAST) ||
                statesProvider.emrtdStatus?.isEligibleToRetry() == true)
                && statesProvider.alreadyDoneRetries < MAX_RETRIES_ALLOWED
    }

    override fun execute(coroutineScopeProvider: CoroutineScopeProvider) {
        statesProvider.latestIdcheckioResult = null
        // The retry is counted as soon as the prompt is raised, so it counts toward the limit
        // before the user answers.
        statesProvider.alreadyDoneRetries += 1
        // This step is registered as the command's listener before the prompt is raised, so the
        // button click reaches onDialogButtonClicked.
        commandRegistrar.setCommandToUiModule(EnumCommand.ConfirmRetry, ConfirmRetry(this))
        msgHandler.raiseMsg(EnumMsg.PROMPT_RETRY, null)
    }

    /**
     * Store if a quality issue has been found during the current step
     * A fast check quality value on False is stored as a quality issue,
     * but in case of a failed security check it's gonna be stored as a truncated document
     */
    protected fun storeQualityIssueIfAny() {
        // No need to check further
        if (ImageQualityStatus.TRUNCATED_DOCUMENT == statesProvider.documentQualityStatus) return

        // A security error on the current side outranks any fast-check result and is stored as
        // TRUNCATED_DOCUMENT, which the early return above then keeps from being overwritten.
        val secManager = SecurityCheckManager()
        val errorFound = secManager.isErrorFound(statesProvider.sideIndexToSecurityCheckErrors, statesProvider.currentSideIndex)
        if (errorFound) {
            statesProvider.documentQualityStatus = ImageQualityStatus.TRUNCATED_DOCUMENT
            return
        }

        val fastCheckQualityOk = statesProvider.isFastCheckQualityOk
        // A null fast check leaves the status untouched. QUALITY_ISSUE is also kept once set, so a
        // false result followed by a true one still yields QUALITY_ISSUE.
        if (fastCheckQualityOk != null) {
            if (ImageQualityStatus.QUALITY_ISSUE != statesProvider.documentQualityStatus) {
                statesProvider.documentQualityStatus = if (fastCheckQualityOk) {
                    ImageQualityStatus.STATUS_OK
                } else {
                    ImageQualityStatus.QUALITY_ISSUE
                }
            }
        }
    }

    /**
     * Subclasses can use this hook, which is called from onDialogButtonClicked before control
     * moves to gotoStep.
     */
    protected open fun onRetryIsGoingToBePerformed() {}

    private fun hasSideSecurityError(): Boolean {
        // A missing map entry and an empty error list both count as no error.
        return (statesProvider.sideIndexToSecurityCheckErrors[statesProvider.currentSideIndex]?.isNotEmpty()) == true
    }

    override fun onDialogButtonClicked() {
        // The hook runs first, so any subclass work is done before control moves to gotoStep.
        onRetryIsGoingToBePerformed()
        stepFinishedHandler.onStepFinished(gotoStep)
    }
}
