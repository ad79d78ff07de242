/*
 * Side 2 scan step that reuses every requirement and prerequisite of StepScanSide1, so LIVENESS
 * documents skip it too.
 */
package com.welnolin.idcheckio.sdk.manager.steps.impl

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.manager.steps.StepId

internal class StepScanSide2(
   captureParams: CaptureParams,
   msgHandler: IMsgHandler
): StepScanSide1(captureParams, msgHandler) {

	override val stepId = StepId.SIDE_2_SCAN
}
