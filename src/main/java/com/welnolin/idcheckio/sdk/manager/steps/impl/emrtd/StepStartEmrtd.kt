/*
 * Runs the step that starts reading a document's chip over NFC, and records an error in the
 * session infos when the step is skipped. On execute it checks that the CIS manager, capture
 * parameters and document UID are present, subscribes to three NFC messages and shows the
 * tutorial. It then requests a token for the document from the gateway. A returned token is stored
 * and used to build the back-button behavior, then the NFC manager is started; network or server
 * errors end the step through the finish handler. onLeaveStepIfExecuted undoes the listeners and
 * back behavior set in execute, so the two calls pair up.
 */
package com.welnolin.idcheckio.sdk.manager.steps.impl.emrtd

import android.content.Context
import androidx.annotation.StringRes
import com.welnolin.idcheckio.gateway.model.response.EmrtdStatus
import com.welnolin.idcheckio.gateway.model.response.GatewayResponse
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper
import com.welnolin.idcheckio.gateway.network.interceptor.TokenAuthInterceptor
import com.welnolin.idcheckio.gateway.repository.DocumentRepository
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.handler.IAbstractMsgSender
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.manager.ActivityProvider
import com.welnolin.idcheckio.sdk.manager.CisManager
import com.welnolin.idcheckio.sdk.manager.CoroutineScopeProvider
import com.welnolin.idcheckio.sdk.manager.FalconTokenStorer
import com.welnolin.idcheckio.sdk.manager.ICommandRegistrar
import com.welnolin.idcheckio.sdk.manager.SdkManager
import com.welnolin.idcheckio.sdk.manager.states.IStatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.ModuleRequirement
import com.welnolin.idcheckio.sdk.manager.steps.OrientationRequest
import com.welnolin.idcheckio.sdk.manager.steps.Step
import com.welnolin.idcheckio.sdk.manager.steps.StepFinishedHandler
import com.welnolin.idcheckio.sdk.manager.steps.canEmrtdStepBeExecuted
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.nfc.IEmrtdSetup
import com.welnolin.idcheckio.sdk.module.ui.command.backInFalconBuilder
import com.welnolin.idcheckio.sdk.utils.exhaustive
import java.util.EnumMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StepStartEmrtd(
        captureParams: CaptureParams,
        private val context: Context,
        private val messageSender: IAbstractMsgSender,
        private val cisManager: CisManager?,
        private val documentRepository: DocumentRepository,
        private val falconTokenStorer: FalconTokenStorer,
        private val stepFinishedHandler: StepFinishedHandler,
        private val sdkManager: SdkManager,
        private val emrtdProxy: EmrtdProxy,
        private val commandRegistrar: ICommandRegistrar,
        private val activityProvider: ActivityProvider,
        private val msgHandler: IMsgHandler,
        private val emrtdSetup: IEmrtdSetup
) : Step(captureParams) {

    override val requireOnLine = true
    override val requirePipes = true
    override val sideAgnostic = true
    override val mustShowLoading = true
    override val orientationRequest = OrientationRequest.FORCE_PORTRAIT
    /**
     * NETWORK and UI are marked NEEDED while CAMERA is marked FORCE_DESTROY; the map holds no
     * entry for any other module.
     */
    override val moduleRequirements: EnumMap<EnumModule, ModuleRequirement> =
            EnumMap<EnumModule, ModuleRequirement>(EnumModule::class.java).apply {
                this[EnumModule.NETWORK] = ModuleRequirement.NEEDED
                this[EnumModule.UI] = ModuleRequirement.NEEDED
                this[EnumModule.CAMERA] = ModuleRequirement.FORCE_DESTROY
            }

    /**
     * The eligibility decision is delegated entirely to canEmrtdStepBeExecuted, which also needs
     * the Android context.
     */
    override fun acceptPrerequisiteInSteps(statesProvider: IStatesProvider): Boolean {
        return canEmrtdStepBeExecuted(statesProvider, context)
    }

    /**
     * UNAVAILABLE and DEVICE_BLACKLISTED both map to the same NFC_NOT_AVAILABLE error, so the
     * session infos cannot tell these two causes apart.
     */
    override fun onLeaveStepIfSkipped(statesProvider: IStatesProvider) {
        when (statesProvider.emrtdStatus) {
            EmrtdStatus.UNAVAILABLE, EmrtdStatus.DEVICE_BLACKLISTED -> addErrorMessageToSessionInfos(
                    statesProvider,
                    IdcheckioError.NFC_NOT_AVAILABLE,
                    R.string.idcheckio_sdk_error_nfc_not_available
            )
            EmrtdStatus.NO_CHIP_ON_DOCUMENT -> addErrorMessageToSessionInfos(
                    statesProvider,
                    IdcheckioError.NO_CHIP_ON_DOCUMENT,
                    R.string.idcheckio_sdk_error_no_chip_on_document
            )
            EmrtdStatus.CANNOT_GENERATE_KEY -> addErrorMessageToSessionInfos(
                    statesProvider,
                    IdcheckioError.NFC_CANNOT_GENERATE_KEY,
                    R.string.idcheckio_sdk_error_cannot_generate_key
            )
            // An AVAILABLE or null status adds no error; null is listed so the when stays
            // exhaustive over the nullable status.
            EmrtdStatus.AVAILABLE, null -> Unit
        }.exhaustive
    }

    /**
     * Overwritten at the start of every execute call.
     */
    private var coroutineScopeProvider: CoroutineScopeProvider? = null

    override fun execute(coroutineScopeProvider: CoroutineScopeProvider) {

        this.coroutineScopeProvider = coroutineScopeProvider

        // All three checks throw before any listener is registered or the tutorial is shown, so a
        // failure here leaves nothing to undo.
        if (cisManager == null) {
            throw IllegalArgumentException("The CIS Manager is null, abnormal.")
        }
        if (this.captureParams == null) {
            throw IllegalArgumentException("The Capture Parameters are null, abnormal.")
        }
        // Copied to a local so the null check smart-casts it to non-null inside the coroutine
        // below.
        val docUid = cisManager.onlineContext.documentUid
        if (docUid == null) {
            throw IllegalArgumentException("The Document UID is null, abnormal.")
        }

        // The same three messages are removed again in onLeaveStepIfExecuted; adding a message
        // here means adding it there too.
        msgHandler.registerListenerForMsgList(
                messageSender,
                listOf(
                        EnumMsg.NFC_ACTIVITY_READY,
                        EnumMsg.NFC_ERROR,
                        EnumMsg.NFC_RESULT
                ),
                false
        )
        // The tutorial's start button forwards to the proxy, and the token request below starts
        // without waiting for that click.
        cisManager.showEmrtdTutorial {
            emrtdProxy.onNfcTutorialStartButtonClick()
        }
        val accessToken: String = cisManager.accessToken
        val realm: String = cisManager.realm
        // The CIS access token is set on the interceptor as a one-time token before the gateway
        // request is made.
        TokenAuthInterceptor.updateOneTimeToken(accessToken)
        coroutineScopeProvider.executeSuspended {
            // The request runs on Dispatchers.IO, and its result is then matched back in the
            // provider's coroutine.
            when (val resultWrapper: ResultWrapper<GatewayResponse> = withContext(Dispatchers.IO) {
                documentRepository.getFalconToken(realm, docUid)
            }) {
                is ResultWrapper.Success -> {
                    (resultWrapper.value.token
                            ?: throw IllegalArgumentException("Token from server is null, abnormal.")).also {
                        falconTokenStorer.storeFalconToken(it)
                        // The back behavior is built from the current activity, the new token and
                        // the capture parameters, and stays active until onLeaveStepIfExecuted
                        // resets it.
                        commandRegistrar.setBackBehavior(
                                backInFalconBuilder(
                                        activityProvider.provideActivity(),
                                        it,
                                        captureParams
                                )
                        )
                    }
                    // Runs only after the token is stored and the back behavior is set, so both
                    // are in place before NFC reading begins.
                    sdkManager.startNfcManager()
                }
                is ResultWrapper.NetworkError -> stepFinishedHandler.onStepFinishedWithNetworkError()
                is ResultWrapper.GenericError -> stepFinishedHandler.onStepFinishedWithError(
                        code = resultWrapper.code,
                        message = resultWrapper.message
                )
            }
        }
    }

    /**
     * Restores the default back behavior, removes the NFC listeners registered in execute, and
     * raises CLEAR_CUSTOM_MESSAGE with no payload.
     */
    override fun onLeaveStepIfExecuted() {
        commandRegistrar.setBackToDefault()
        msgHandler.removeListenerForMsgList(
                messageSender,
                listOf(
                        EnumMsg.NFC_ACTIVITY_READY,
                        EnumMsg.NFC_ERROR,
                        EnumMsg.NFC_RESULT
                )
        )
        msgHandler.raiseMsg(
                EnumMsg.CLEAR_CUSTOM_MESSAGE,
                null
        )
    }

    /**
     * Adds nothing when latestIdcheckioResult is null; otherwise the string resource is resolved
     * with this step's context.
     */
    private fun addErrorMessageToSessionInfos(statesProvider: IStatesProvider, errorType: IdcheckioError, @StringRes messageId: Int) {
        statesProvider.latestIdcheckioResult?.addErrorMsgToSessionInfos(
                ErrorMsg(
                        errorType = errorType,
                        message = context.getString(messageId)
                )
        )
    }
}
