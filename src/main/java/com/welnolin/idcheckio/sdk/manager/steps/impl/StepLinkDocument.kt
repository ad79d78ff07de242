/*
 * Links a captured document to its folder on the online service as one step of the capture flow.
 * execute reads the document uid, folder uid and access token from the CIS manager, sets the token
 * on TokenAuthInterceptor, and runs the link call on the IO dispatcher. It tells the
 * StepFinishedHandler it is done only when parseOnlineResult yields a non-null result.
 */
package com.welnolin.idcheckio.sdk.manager.steps.impl

import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper
import com.welnolin.idcheckio.gateway.network.interceptor.TokenAuthInterceptor
import com.welnolin.idcheckio.gateway.repository.FileRepository
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.getOnlineConfig
import com.welnolin.idcheckio.sdk.interfaces.cis.CISType
import com.welnolin.idcheckio.sdk.manager.CisManager
import com.welnolin.idcheckio.sdk.manager.CoroutineScopeProvider
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.ModuleRequirement
import com.welnolin.idcheckio.sdk.manager.steps.OrientationRequest
import com.welnolin.idcheckio.sdk.manager.steps.Step
import com.welnolin.idcheckio.sdk.manager.steps.StepFinishedHandler
import com.welnolin.idcheckio.sdk.module.EnumModule
import java.util.EnumMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StepLinkDocument(
	captureParams: CaptureParams,
	private val fileRepository: FileRepository,
	private val stepFinishedHandler: StepFinishedHandler,
	private val statesProvider: IStatesProvider,
	private val cisManager: CisManager?): Step(captureParams) {

	override val requirePipes = false
	override val requireOnLine = true
	override val mustShowLoading = true

	/**
	 * A new map is built on every read, and only the UI module is marked as needed.
	 */
	override val moduleRequirements: EnumMap<EnumModule, ModuleRequirement>
		get() = EnumMap<EnumModule, ModuleRequirement>(EnumModule::class.java).apply { put(EnumModule.UI, ModuleRequirement.NEEDED) }

	/**
	 * A null captureParams leaves the CIS type null, which is not OTHER, so that case alone does
	 * not block the step.
	 */
	override fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider) =
			// Runs only when the online context holds both a document and a folder uid
			cisManager?.onlineContext?.documentUid != null
					&& cisManager.onlineContext.folderUid != null
					&& captureParams?.getOnlineConfig()?.cisType != CISType.OTHER

	override val orientationRequest = OrientationRequest.DONT_CHANGE
	override val sideAgnostic = true

	override fun execute(coroutineScopeProvider: CoroutineScopeProvider) {
		val realm = statesProvider.realm
			?: throw IllegalArgumentException("The Realm is null, which is abnormal.")
		// The local copy of the nullable property lets the compiler treat it as non-null below.
		// Each missing value ends execute with an IllegalArgumentException before any request is
		// made.
		val cisManager = cisManager
			?: throw IllegalArgumentException("The CIS Manager is null, which is abnormal.")
		val onlineContext = cisManager.onlineContext
		val documentUid = onlineContext.documentUid
			?: throw IllegalArgumentException("The Document uid is null, which is abnormal.")
		val folderUid = onlineContext.folderUid
			?: throw IllegalArgumentException("The Folder uid is null, which is abnormal.")
		val accessToken = cisManager.accessToken

		// The token is set before the coroutine starts because the link request runs later on the
		// IO dispatcher.
		TokenAuthInterceptor.updateOneTimeToken(accessToken)
		coroutineScopeProvider.executeSuspended {
			val resultWrapper: ResultWrapper<*> = withContext(Dispatchers.IO) {
				fileRepository.linkDocument(realm, folderUid, documentUid)
			}
			val result = parseOnlineResult(stepFinishedHandler, resultWrapper)
			// On a null parse result the step returns without calling onStepFinished.
			if (result == null)
				return@executeSuspended

			stepFinishedHandler.onStepFinished()
		}
	}
}
