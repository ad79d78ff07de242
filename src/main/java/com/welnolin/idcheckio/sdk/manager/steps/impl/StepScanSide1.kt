/*
 * Declares the side 1 scan step. It needs the camera, sensor, device and UI modules and the pipes,
 * works offline, and forces the orientation from the parameters. execute does no work of its own,
 * and StepScanSide2 inherits everything except the step id.
 */
package com.welnolin.idcheckio.sdk.manager.steps.impl

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.manager.CoroutineScopeProvider
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.ModuleRequirement
import com.welnolin.idcheckio.sdk.manager.steps.OrientationRequest
import com.welnolin.idcheckio.sdk.manager.steps.Step
import com.welnolin.idcheckio.sdk.manager.steps.StepId
import com.welnolin.idcheckio.sdk.module.EnumModule
import java.util.EnumMap

internal open class StepScanSide1(
   captureParams: CaptureParams,
   private val msgHandler: IMsgHandler
): Step(captureParams) {

	override val stepId = StepId.SIDE_1_SCAN
	override val requireOnLine = false
	override val requirePipes = true
	override val orientationRequest = OrientationRequest.FORCE_FROM_PARAMETER

	/**
	 * A fresh map is built on every read.
	 */
	override val moduleRequirements: EnumMap<EnumModule, ModuleRequirement>
		get() = EnumMap<EnumModule, ModuleRequirement>(EnumModule::class.java).apply {
			put(EnumModule.CAMERA, ModuleRequirement.NEEDED)
			put(EnumModule.SENSOR, ModuleRequirement.NEEDED)
			put(EnumModule.DEVICE, ModuleRequirement.NEEDED)
			put(EnumModule.UI, ModuleRequirement.NEEDED)
		}

	/**
	 * Every document type except LIVENESS takes this step. A null captureParams gives null, which
	 * is not LIVENESS, so the step still runs.
	 */
	override fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider) =
		(captureParams?.documentType) != DocumentType.LIVENESS

	override fun execute(coroutineScopeProvider: CoroutineScopeProvider) { }
}
