/*
 * Session retry for CHECK_FAST online checks that have no integrity check, sending the flow back
 * to the side 1 scan. Before the retry it marks the state as being on the first side, and when
 * executed it reports a session retry to IRetry.
 */
package com.welnolin.idcheckio.sdk.manager.steps.impl

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.CheckType
import com.welnolin.idcheckio.sdk.bean.integrityCheck
import com.welnolin.idcheckio.sdk.bean.getOnlineConfig
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.manager.ICommandRegistrar
import com.welnolin.idcheckio.sdk.manager.IRetry
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.StepFinishedHandler
import com.welnolin.idcheckio.sdk.manager.steps.StepId

/** An IDcheck Session retry step, that uses one of the session retry. */
internal class StepSessionRetry(
   captureParams: CaptureParams?,
   msgHandler: IMsgHandler,
   commandRegistrar: ICommandRegistrar,
   private val statesProvider: IStatesProvider,
   stepFinishedHandler: StepFinishedHandler,
	val retry: IRetry
): StepBaseRetry(captureParams, msgHandler, commandRegistrar, statesProvider, stepFinishedHandler, retry) {

	override val sideAgnostic = true
	override val gotoStep = StepId.SIDE_1_SCAN

	/**
	 * A null captureParams makes both comparisons false, so the step is skipped.
	 */
	override fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider) =
			super.acceptPrerequisiteInSteps(statesProvider)
			&& captureParams?.integrityCheck?.isAbsent == true
			&& captureParams?.getOnlineConfig()?.checkType == CheckType.CHECK_FAST

	override fun onRetryIsGoingToBePerformed() {
		// Keeps the state in line with gotoStep, which is the side 1 scan whichever side failed.
		statesProvider.currentlyOnFirstSide = true
	}

	override fun onLeaveStepIfExecuted() {
		retry.onSessionRetryExecuted()
	}

	override fun onLeaveStepIfSkipped(statesProvider: IStatesProvider) {
		// This check is the reverse of the one in StepRetrySide1. A null captureParams or
		// integrity check leaves the retry count untouched.
		if (captureParams?.integrityCheck?.isPresent == false) {
			statesProvider.alreadyDoneRetries = 0
			storeQualityIssueIfAny() }
	}
}
