/*
 * Integrity check retry that inherits every prerequisite and leave hook of StepRetrySide1,
 * including the IRetry notice and the retry count reset.
 */
package com.welnolin.idcheckio.sdk.manager.steps.impl

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.manager.ICommandRegistrar
import com.welnolin.idcheckio.sdk.manager.IRetry
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.StepFinishedHandler
import com.welnolin.idcheckio.sdk.manager.steps.StepId

internal class StepRetrySide2(
   captureParams: CaptureParams?,
   msgHandler: IMsgHandler,
   commandRegistrar: ICommandRegistrar,
   statesProvider: IStatesProvider,
   stepFinishedHandler: StepFinishedHandler,
   retry: IRetry): StepRetrySide1(captureParams, msgHandler, commandRegistrar, statesProvider, stepFinishedHandler, retry) {

	/**
	 * Only the target changes, so a retry here returns to the side 2 scan.
	 */
	override val gotoStep = StepId.SIDE_2_SCAN
}
