/*
 * Prepares the online capture services before a capture starts. It first gets an access token when
 * no global token and realm are set. Then, by document type, it asks for biometric consent, polls
 * a reference task or starts a liveness session, and finally reports readiness to the
 * ICisListener. Errors and the final result go to the interaction listener, and the spinner,
 * tutorials and NFC flow go through the view model and the view's lifecycle. activate must run
 * before any step that reads captureParams, because that field has no value until then.
 */
package com.welnolin.idcheckio.sdk.manager

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.welnolin.idcheckio.gateway.model.CisStatus
import com.welnolin.idcheckio.gateway.model.response.GatewayResponse
import com.welnolin.idcheckio.gateway.model.response.KeycloakTokenResponse
import com.welnolin.idcheckio.gateway.model.response.TaskResponse
import com.welnolin.idcheckio.gateway.model.response.TaskStatus
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper
import com.welnolin.idcheckio.gateway.network.interceptor.TokenAuthInterceptor
import com.welnolin.idcheckio.gateway.repository.AuthRepository
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumExtraParametersInternal
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.ICisListener
import com.welnolin.idcheckio.sdk.bean.LivenessStatus
import com.welnolin.idcheckio.sdk.bean.OnlineContext
import com.welnolin.idcheckio.sdk.bean.getOnlineConfig
import com.welnolin.idcheckio.sdk.bean.getOrCreateOnlineConfig
import com.welnolin.idcheckio.sdk.component.CIS
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.component.IdcheckioView
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.interfaces.cis.CISEnum
import com.welnolin.idcheckio.sdk.interfaces.cis.CISInterface
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.module.ui.command.Command
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.service.view.Tutorial
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkAction
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkViewModel
import com.welnolin.idcheckio.sdk.utils.exhaustive
import com.welnolin.idcheckio.sdk.utils.isNfcEnabled
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import javax.inject.Inject
import kotlin.properties.Delegates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * CIS Manager
 * On fin de compte, il prend en entrée le contexte d'activité de la SDK
 */
internal class CisManager(
  val context: Context,
  onlineContext: OnlineContext,
  viewModel: SdkViewModel?,
  private val idcheckioView: IdcheckioView?
) : CISInterface, LifecycleObserver {

  /**
   * Filled by the injection in init, so it is set before any public method can run; only
   * checkAndGetToken uses it.
   */
  @Inject
  internal lateinit var authRepository: AuthRepository

  init {
    Idcheckio.sdkAppComponent.inject(this)
  }

  /**
   * Every spinner and tutorial dispatch goes through this; when it is null those calls do nothing,
   * and tutorial callbacks never fire.
   */
  var viewModel: SdkViewModel? = viewModel

  /**
   * Null means consent is not known yet. activate seeds it from the online config, the consent
   * dialog sets it, and prepareSdk branches on whether it is null.
   */
  var consent: Boolean? = null
    private set

  /**
   * Changed during the flow: START_LIVENESS fills taskUid and documentUid, an ended or manual task
   * clears referenceTaskUid, and onEnd attaches it to the result.
   */
  internal var onlineContext: OnlineContext = onlineContext

  // Liveness callback
  private var mCallback: ICisListener? = null

  // Result of the IdCheckioProcess to send at the end of the SDK.
  private var idcheckioResult: IdcheckioResult? = null

  // To call Idcheckio Activity
  private var interactionListener: IdcheckioInteractionInterface? = null

  /**
   * Set only in onGetAccessTokenDone; reading it earlier throws IllegalStateException. accessToken
   * reads it only when Idcheckio.accessToken is null.
   */
  private var token: String by Delegates.notNull()

  /**
   * Set in activate; any method that reads it before then throws IllegalStateException.
   */
  private var captureParams: CaptureParams by Delegates.notNull()

  /**
   * Anonymous provider with no overrides; because it is a var, another provider can be assigned
   * before activate launches the login.
   */
  var coroutineScopeProvider: CoroutineScopeProvider = object : CoroutineScopeProvider {}

  /**
   * Held from activateNfc until onResume reports the outcome, then cleared.
   */
  private var nfcEnabledCallback: NfcEnabledCallback? = null
  /**
   * False until the first ON_RESUME after the observer is added; the resume after that one is read
   * as the return from NFC settings.
   */
  private var isNfcWaitingForResume = false

  //region PUBLIC API

  companion object {
    private const val TAG = "CisManager"
    private const val CIS_DEFAULT_WAIT_TIME = 2000
  }

  /**
   * Stores the params, consent and listener, shows the spinner, then continues with either the
   * existing global credentials or a login.
   */
  fun activate(captureParams: CaptureParams, listener: ICisListener) {
    LoggingService.writeLog(TAG, "activate()", EnumLogLevel.DEBUG)
    this.captureParams = captureParams
    this.consent = captureParams.getOnlineConfig()?.biometricConsent
    mCallback = listener
    showLoadingSpinner()
    // Both global values present: no login is needed, and accessToken and realm will read them
    // directly.
    if (Idcheckio.accessToken != null && Idcheckio.realm != null) {
      prepareSdk()
    } else {
      // Login is a suspend call, so it runs through the scope provider; the flow resumes in
      // prepareSdk or onGatewayApiError.
      coroutineScopeProvider.executeSuspended {
        checkAndGetToken()
      }
    }
  }

  fun setInteractionListener(interactionListener: IdcheckioInteractionInterface) {
    this.interactionListener = interactionListener
  }

  private suspend fun checkAndGetToken() {
    // check licence feature before launching the call
    if (!checkLicenceFeature()) {
      // Without usable licence values no network call is made: the error is reported, the spinner
      // hidden and the listener told the failure is fatal.
      notifyError(IdcheckioError.ACCESS_FORBIDDEN, R.string.idcheckio_sdk_error_access_forbidden)
      hideLoadingSpinner()
      mCallback?.onFatalError()
      return
    }

    // The login runs on the IO dispatcher. The !! and getValue calls rely on checkLicenceFeature
    // having confirmed that all three keys are present.
    when (val result = withContext(Dispatchers.IO) {
      Idcheckio.licenceFeatures!!.run {
        authRepository.login(getValue("CLIENT_ID"), getValue("CLIENT_SECRET"))
      }
    }) {
      is ResultWrapper.Success -> {
        onGetAccessTokenDone(result.value)
      }
      is ResultWrapper.NetworkError -> {
        // A network failure has no code, so it is mapped to the NO_CONNECTION code to get the
        // no-internet message.
        onGatewayApiError(CisStatus.NO_CONNECTION.errorCode)
      }
      is ResultWrapper.GenericError -> {
        onGatewayApiError(result.code)
      }
    }
  }

  /**
   * True only when REALM, CLIENT_ID and CLIENT_SECRET all exist and are non-empty. For example, a
   * present but empty CLIENT_SECRET, or no feature map at all, gives false.
   */
  private fun checkLicenceFeature(): Boolean =
    Idcheckio.licenceFeatures.let { features ->
      features?.get("REALM")?.let { realm ->
        realm.isNotEmpty() &&
            (features["CLIENT_ID"]
              ?.let { clientId ->
                clientId.isNotEmpty() &&
                    (features["CLIENT_SECRET"]
                      ?.let { clientSecret -> clientSecret.isNotEmpty() }
                      ?: false)
              }
              ?: false)
      }
        ?: false
    }

  /**
   * Re-entered from the login, both consent buttons and an ended task, so each branch must
   * tolerate repeated calls with updated consent and onlineContext.
   */
  private fun prepareSdk() {
    // Liveness needs a reference document uid, and then either consent or a check of the reference
    // task.
    if (captureParams.documentType == DocumentType.LIVENESS) {

      // check if the doc ref uid is valid
      if (onlineContext.referenceDocUid.isNullOrBlank()) {
        notifyError(
          IdcheckioError.MISSING_REF_DOCUMENT_UID,
          R.string.idcheckio_sdk_error_missing_doc_ref_uid
        )
        // Fatal for liveness: no session is started without the reference document.
        mCallback?.onFatalError()
        return
      }

      // check if the task ref uid is valid
      if (onlineContext.referenceTaskUid.isNullOrBlank()
        || onlineContext.livenessStatus == LivenessStatus.AVAILABLE
      ) {
        // invalid task ref uid
        // we can consider continuing the process

        consent?.let {
          // we just use the result obtained at previous call
          startLiveness(it)
        } ?: run {
          // we have no previous result
          askConsent()
        }
      } else {
        // Reached only when a reference task uid exists and the liveness status is not AVAILABLE;
        // the task's status decides whether to retry, reuse or stop.
        getTask()
      }
    } else if (captureParams.documentType == DocumentType.SELFIE) {
      // Selfie asks only once. After the dialog sets consent, prepareSdk comes back here and takes
      // the startSdk branch.
      if (consent == null) {
        askConsent()
      } else {
        startSdk()
      }
    } else {
      startSdk()
    }
  }

  /**
   * Hides the spinner before handing the params to the listener, since this is the end of
   * preparation.
   */
  private fun startSdk() {
    hideLoadingSpinner()
    mCallback?.onCisReady(captureParams)
  }

  /**
   * Hides the spinner, then cancels through CIS, passing on whether the user aborted.
   */
  fun stop(userAborted: Boolean = false) {
    hideLoadingSpinner()
    CIS.cancelCurrentTask(userAborted)
  }

  /**
   * The dialog cannot be dismissed, so the user must pick a button. For example, a liveness with
   * no task uid: consent null, the dialog opens, tapping auto sets true, and prepareSdk then calls
   * startLiveness(true).
   */
  private fun askConsent() {

    val viewRoot = LayoutInflater.from(context)
      .inflate(R.layout.idcheckio_sdk_liveness_consent_layout, null)

    // Only selfie and liveness get a specific title; other types keep the layout's text.
    when (captureParams.documentType) {
      DocumentType.SELFIE -> {
        viewRoot.findViewById<TextView>(R.id.liveness_consent_title)?.text =
          context.resources.getString(R.string.idcheckio_sdk_selfie_consent_title)
      }
      DocumentType.LIVENESS -> {
        viewRoot.findViewById<TextView>(R.id.liveness_consent_title)?.text =
          context.resources.getString(R.string.idcheckio_sdk_liveness_consent_title)
      }
      else -> {
        // do nothing
      }
    }

    MaterialAlertDialogBuilder(ContextThemeWrapper(context, R.style.AlertDialogCustom))
      .setCancelable(false)
      .setView(viewRoot)
      .setPositiveButton(R.string.idcheckio_sdk_liveness_consent_action_auto) { _, _ ->
        this.consent = true
        prepareSdk()
      }
      .setNegativeButton(R.string.idcheckio_sdk_liveness_consent_action_manual) { _, _ ->
        this.consent = false
        prepareSdk()
      }
      .show()
  }

  /**
   * The !! on referenceDocUid relies on prepareSdk's blank check. The outcome arrives in
   * onCISSuccess as START_LIVENESS, or in onCISFailed.
   */
  private fun startLiveness(biometricConsent: Boolean) {
    LoggingService.writeLog(TAG, "startLiveness()", EnumLogLevel.DEBUG)
    CIS.startLiveness(
      token = accessToken,
      realm = realm,
      biometricConsent = biometricConsent,
      referenceDocumentUid = onlineContext.referenceDocUid!!,
      folderUid = onlineContext.folderUid,
      enableManualAnalysis = captureParams.getOrCreateOnlineConfig().enableManualAnalysis,
      callback = this,
      context = context
    )
  }

  /**
   * The answer comes back in onCISSuccess as GET_TASK, which may call this again while the task is
   * in progress, so together they form a polling loop.
   */
  private fun getTask() {
    LoggingService.writeLog(TAG, "getTask()", EnumLogLevel.DEBUG)
    CIS.getTask(
      token = accessToken,
      realm = realm,
      taskUid = onlineContext.referenceTaskUid!!,
      waitTime = CIS_DEFAULT_WAIT_TIME,
      callback = this,
      context = context
    )
  }

  /**
   * Keeps the result so that onEnd, and a later failed NFC attempt, can add to it.
   */
  fun sendResult(result: IdcheckioResult) {
    idcheckioResult = result
    onEnd()
  }

  //endregion

  //region PRIVATE

  internal val accessToken: String get() = Idcheckio.accessToken ?: token

  /**
   * Falls back to the licence REALM when no global realm is set; requireNotNull throws
   * IllegalArgumentException if there are no licence features.
   */
  internal val realm: String get() = Idcheckio.realm ?: requireNotNull(Idcheckio.licenceFeatures).getValue("REALM")

  /**
   * The interceptor is updated before prepareSdk so later gateway calls carry the new token; the
   * token is also kept for the accessToken fallback.
   */
  private fun onGetAccessTokenDone(response: KeycloakTokenResponse) {
    // update keycloak access token
    TokenAuthInterceptor.updateToken(response.accessToken)

    // continue process
    token = response.accessToken
    prepareSdk()
  }

  private fun onGatewayApiError(errorCode: Int?) {

    // Timeout, unknown host and no connection get localized messages. Any other code, null
    // included, is sent as a generic online error carrying the raw code and no text.
    val msg = when (errorCode) {
      CisStatus.TIMEOUT.errorCode -> ErrorMsg(
        IdcheckioError.TIMEOUT,
        null,
        context.resources.getString(R.string.idcheckio_sdk_error_timeout)
      )
      CisStatus.UNKNOWN_HOST.errorCode -> ErrorMsg(
        IdcheckioError.UNKNOWN_HOST,
        null,
        context.resources.getString(R.string.idcheckio_sdk_error_unknown_host)
      )
      CisStatus.NO_CONNECTION.errorCode -> ErrorMsg(
        IdcheckioError.NO_INTERNET_ACCESS,
        null,
        context.resources.getString(R.string.idcheckio_sdk_error_no_internet_access)
      )
      else -> ErrorMsg(IdcheckioError.ONLINE_ERROR, errorCode, null)
    }
    // Reported as UNKNOWN because the failure came from the login, not from a CIS operation.
    onCISFailed(CISEnum.UNKNOWN, msg)
  }

  /**
   * Sends a typed error with a localized message; nothing is sent if no interaction listener is
   * set.
   */
  private fun notifyError(type: IdcheckioError, errorTextId: Int) {
    interactionListener?.onIdcheckioInteraction(IdcheckioInteraction.ERROR, ErrorMsg(type, null, context.resources.getString(errorTextId)))
  }
  //endregion

  //region CALLBACK
  override fun onCISSuccess(operationType: CISEnum, data: Any?, taskUid: String?) {
    LoggingService.writeLog(TAG, "onCISSuccess($operationType)", EnumLogLevel.DEBUG)
    when (operationType) {
      CISEnum.START_LIVENESS -> {
        // The uids may become null if the cast fails, but the token's !! then throws a
        // NullPointerException instead of starting the SDK.
        val gatewayResponse: GatewayResponse? = data as? GatewayResponse
        onlineContext.taskUid = gatewayResponse?.taskUid
        onlineContext.documentUid = gatewayResponse?.documentUid
        captureParams.addExtraParameter(EnumExtraParametersInternal.TOKEN, gatewayResponse?.token!!)

        startSdk()
      }
      CISEnum.GET_TASK -> {
        val taskResponse = data as? TaskResponse
        if (taskResponse != null) {
          when (taskResponse.status) {
            // A failed reference task ends the flow with an error only; the listener gets no fatal
            // or ready callback.
            TaskStatus.FAILED -> {
              notifyError(
                IdcheckioError.INVALID_REF_TASK_STATUS,
                R.string.idcheckio_sdk_error_invalid_ref_task_status
              )
            }
            // Clearing the reference task makes prepareSdk's next pass take the consent or
            // liveness branch instead of polling again.
            TaskStatus.ENDED, TaskStatus.MANUAL_ANALYSIS_STARTED -> {
              // the linked liveness information is no more available
              onlineContext.referenceTaskUid = null
              prepareSdk()
            }
            TaskStatus.STARTED, TaskStatus.SUBMITTED,
            TaskStatus.LIVENESS_STARTED, TaskStatus.EMRTD_STARTED, TaskStatus.VIDEOSCAN_STARTED -> {
              // Still in progress: poll again with the same wait time.
              getTask()
            }
            else -> {
              // do nothing
            }
          }
        } else {
          // Missing data is only logged; no further step is taken, so the flow stops here.
          LoggingService.writeLog(TAG, "onCISSuccess($operationType) -> data is NULL", EnumLogLevel.WARN)
        }
      }
      CISEnum.UNKNOWN -> {
        // do nothing
      }
    }.exhaustive
  }

  /**
   * Every CIS failure, and each login error through onGatewayApiError, is passed unchanged to the
   * interaction listener.
   */
  override fun onCISFailed(operationType: CISEnum, error: ErrorMsg?) {
    interactionListener?.onIdcheckioInteraction(IdcheckioInteraction.ERROR, error)
  }

  //endregion

  //region UTILS
  fun showLoadingSpinner(show: Boolean) {
    if (show) {
      showLoadingSpinner()
    } else {
      hideLoadingSpinner()
    }
  }

  private fun showLoadingSpinner() {
    viewModel?.apply { dispatch(SdkAction.ShowLoadingView(true)) }
  }

  private fun hideLoadingSpinner() {
    viewModel?.apply { dispatch(SdkAction.HideLoadingView) }
  }

  /**
   * onlineContext is attached so the receiver of the result sees the uids gathered during the
   * flow.
   */
  private fun onEnd() {
    hideLoadingSpinner()
    idcheckioResult?.onlineContext = onlineContext
    interactionListener?.onIdcheckioInteraction(IdcheckioInteraction.RESULT, idcheckioResult)
  }

  /**
   * Shows two screens in turn: NfcPermission, then NfcSettings from its command, and onResult runs
   * only after the second. A null view model means neither screen appears.
   */
  fun showActivateNfcTutorial(onResult: () -> Unit) {
    viewModel?.let { vm ->
      vm.dispatch(
        SdkAction.ShowEmrtdTutorial(
          Tutorial.NfcPermission,
          object : Command {
            override fun execute() {
              viewModel?.dispatch(
                SdkAction.ShowEmrtdTutorial(
                  Tutorial.NfcSettings,
                  object : Command {
                    override fun execute() {
                      onResult()
                    }
                  },
                  R.string.idcheckio_sdk_tutorial_nfc_permission_button
                )
              )
            }
          },
          R.string.idcheckio_sdk_common_next
        )
      )
    }
  }

  /**
   * Shows the eMRTD tutorial, then calls [onResult] when the user goes on.
   */
  fun showEmrtdTutorial(onResult: () -> Unit) {
    LoggingService.writeLog(TAG, "CisManager.dispatchEmrtd", EnumLogLevel.DEBUG)
    // Single-screen version: onResult runs when the user presses start on the eMRTD tutorial.
    viewModel?.let { vm ->
      vm.dispatch(
        SdkAction.ShowEmrtdTutorial(
          Tutorial.Emrtd,
          object : Command {
            override fun execute() {
              onResult()
            }
          },
          R.string.idcheckio_sdk_tutorial_start
        )
      )
    }
  }

  /**
   * Observes the view lifecycle before opening NFC settings, so the outcome can be decided in
   * onResume when the user comes back.
   */
  fun activateNfc(nfcEnabledCallback: NfcEnabledCallback) {
    LoggingService.writeLog(TAG, "CisManager.dispatchEmrtd", EnumLogLevel.DEBUG)
    this.idcheckioView?.lifecycle?.addObserver(this)
    this.nfcEnabledCallback = nfcEnabledCallback
    ContextCompat.startActivity(context, Intent(Settings.ACTION_NFC_SETTINGS), null)
  }

  /**
   * An observer added to a resumed lifecycle gets ON_RESUME right away, so the first call only
   * arms the flag. The next resume is treated as the return from settings.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  fun onResume() {
    // NFC is now on: stop observing and report success once.
    if (isNfcWaitingForResume && context.isNfcEnabled()) {
      isNfcWaitingForResume = false
      this.idcheckioView?.lifecycle?.removeObserver(this)
      // The callback is held until the outcome is given, so it is there on return from the
      // settings screen even when the caller keeps no other reference to it.
      nfcEnabledCallback?.let {
        it.onUserActivatedNfc()
      } ?: throw IllegalArgumentException("The NFC callback is null! Abnormal.")
      nfcEnabledCallback = null
    } else if (isNfcWaitingForResume) {
      // failed to activate NFC
      isNfcWaitingForResume = false
      this.idcheckioView?.lifecycle?.removeObserver(this)
      // NFC is still off: report it, then record NFC_NOT_ACTIVATED in the result's session infos
      // if a result is already held.
      nfcEnabledCallback?.let {
        it.onUserDidNotActivateNfc()
      } ?: throw IllegalArgumentException("The NFC callback is null! Abnormal.")
      nfcEnabledCallback = null
      idcheckioResult?.addErrorMsgToSessionInfos(ErrorMsg(IdcheckioError.NFC_NOT_ACTIVATED, null, null))
    } else {
      // Arming call; the outcome is decided on the next resume.
      isNfcWaitingForResume = true
    }
  }

  //endregion
}
