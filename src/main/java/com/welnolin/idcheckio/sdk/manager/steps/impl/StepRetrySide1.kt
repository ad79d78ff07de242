/*
 * Sends the flow back to the side 1 scan when an integrity check is configured, and reports the
 * executed retry to IRetry. StepRetrySide2 reuses all of this with another target.
 */
package com.welnolin.idcheckio.sdk.manager.steps.impl

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.integrityCheck
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.manager.ICommandRegistrar
import com.welnolin.idcheckio.sdk.manager.IRetry
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.StepFinishedHandler
import com.welnolin.idcheckio.sdk.manager.steps.StepId

/** Integrity check retry step, going back to the side 1 scan. */
internal open class StepRetrySide1(
   captureParams: CaptureParams?,
   msgHandler: IMsgHandler,
   commandRegistrar: ICommandRegistrar,
	val statesProvider: IStatesProvider,
	stepFinishedHandler: StepFinishedHandler,
	val retry: IRetry): StepBaseRetry(captureParams, msgHandler, commandRegistrar, statesProvider, stepFinishedHandler, retry) {

	override val gotoStep = StepId.SIDE_1_SCAN

	/**
	 * A null captureParams or integrity check makes this false, so the step is skipped.
	 */
	override fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider) = super.acceptPrerequisiteInSteps(statesProvider) && captureParams?.integrityCheck?.isPresent ?: false

	override fun onLeaveStepIfExecuted() =
			retry.onIntegrityRetryExecuted()

	override fun onLeaveStepIfSkipped(statesProvider: IStatesProvider) {
		if (captureParams?.integrityCheck?.isPresent == true) {
			// Skipping with an integrity check present resets the retry count to 0 before
			// storeQualityIssueIfAny runs.
			statesProvider.alreadyDoneRetries = 0
			storeQualityIssueIfAny()
		}
	}
}
