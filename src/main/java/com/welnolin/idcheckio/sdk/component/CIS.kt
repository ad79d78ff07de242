/*
 * CIS is a singleton coroutine scope that sends two gateway requests, task fetch and liveness
 * start, and reports each outcome to one caller-supplied CISInterface. Each request sets the
 * one-time token on TokenAuthInterceptor, stores the callback, then launches a coroutine on the
 * main dispatcher. That coroutine maps the repository's ResultWrapper to onCisSuccess,
 * onNetworkError or onGenericError, which all end at the stored callback. The callback is shared
 * state: a newer request replaces it and cancelCurrentTask clears it, so later results go to the
 * newest callback or are dropped.
 */
package com.welnolin.idcheckio.sdk.component

import android.content.Context
import com.welnolin.idcheckio.gateway.model.CisStatus
import com.welnolin.idcheckio.gateway.model.response.GatewayResponse
import com.welnolin.idcheckio.gateway.model.response.TaskResponse
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper
import com.welnolin.idcheckio.gateway.network.interceptor.TokenAuthInterceptor
import com.welnolin.idcheckio.gateway.repository.RepositoryManager
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.cis.CISEnum
import com.welnolin.idcheckio.sdk.interfaces.cis.CISInterface
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.utils.exhaustive
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Interface used to communicate with the CIS API
 */
object CIS : CoroutineScope {

    private const val TAG = "CIS"

    /**
     * Set by reinitJob in init before any launch can happen; coroutineContext reads it on every
     * launch, so replacing it affects only coroutines launched afterwards.
     */
    private lateinit var job: Job

    private val emrtdInterceptorHolder = EmrtdInterceptorHolder()
    /**
     * Only one callback is held, so if a second request starts before the first finishes, both
     * results are delivered to the second request's callback.
     */
    private var callback: CISInterface? = null

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    internal val repositoryManager = RepositoryManager()

    init {
        // Injection runs once, when the object is first accessed, so the repositories are ready
        // before any request launches.
        Idcheckio.sdkAppComponent.inject(repositoryManager)
        Idcheckio.sdkAppComponent.inject(emrtdInterceptorHolder)

        reinitJob()
    }

    /**
     * ACTIONS
     */
    fun getTask(
            token: String,
            realm: String,
            taskUid: String,
            waitTime: Int,
            callback: CISInterface,
            context: Context
            ) {
        LoggingService.writeLog(TAG, "getTask", EnumLogLevel.DEBUG)
        // Set before launching so the request made inside the coroutine is sent after the new
        // token is stored.
        TokenAuthInterceptor.updateOneTimeToken(token)

        // NOTE: Keep reference to the original callback
        this.callback = callback
        launch {
            val result = repositoryManager.taskRepository.getTask(realm, taskUid, waitTime)
            // Using the when as an expression with exhaustive makes the compiler require a branch
            // for every ResultWrapper subtype.
            when (result) {
                is ResultWrapper.Success -> onCisSuccess(CISEnum.GET_TASK, result.value)
                is ResultWrapper.NetworkError -> onNetworkError(CISEnum.GET_TASK, context)
                is ResultWrapper.GenericError -> onGenericError(CISEnum.GET_TASK, result)
            }.exhaustive
        }
    }

    fun startLiveness(
            token: String,
            realm: String,
            biometricConsent: Boolean,
            referenceDocumentUid: String,
            folderUid: String?,
            enableManualAnalysis: Boolean,
            callback: CISInterface,
            context: Context) {
        LoggingService.writeLog(TAG, "startLiveness", EnumLogLevel.DEBUG)

        TokenAuthInterceptor.updateOneTimeToken(token)

        // NOTE: Keep reference to the original callback
        this.callback = callback
        launch {
            val result =
                    repositoryManager.livenessRepository.startLiveness(
                            realm, folderUid, biometricConsent, referenceDocumentUid, !enableManualAnalysis)
            when (result) {
                is ResultWrapper.Success -> onCisSuccess(CISEnum.START_LIVENESS, result.value)
                is ResultWrapper.NetworkError -> onNetworkError(CISEnum.START_LIVENESS, context)
                is ResultWrapper.GenericError -> onGenericError(CISEnum.START_LIVENESS, result)
            }.exhaustive
        }
    }

    private fun reinitJob() {
        job = Job()
    }

    /**
     * Utils
     */
    internal fun onNetworkError(operationType: CISEnum, context: Context) {
        // Network failures carry the NO_CONNECTION code and a localized message, so a Context is
        // needed only on this path.
        onCisFailed(
                operationType,
                ErrorMsg(
                        IdcheckioError.NO_INTERNET_ACCESS,
                        CisStatus.NO_CONNECTION.errorCode,
                        context.resources.getString(R.string.idcheckio_sdk_error_no_internet_access)))
    }

    internal fun onGenericError(operationType: CISEnum, result: ResultWrapper.GenericError) {
        onCisFailed(
                operationType, ErrorMsg(IdcheckioError.ONLINE_ERROR, result.code, result.message))
    }

    internal fun onCisSuccess(operationType: CISEnum, data: Any?) {
        // Returns without effect when cancelCurrentTask has already cleared the callback.
        val currentCallback = callback ?: return
        when (operationType) {
            CISEnum.GET_TASK -> {
                // The safe cast yields null rather than throwing when data is not a TaskResponse,
                // so the callback may receive null.
                val taskResponse = data as? TaskResponse
                currentCallback.onCISSuccess(CISEnum.GET_TASK, taskResponse)
            }
            CISEnum.START_LIVENESS -> {
                val livenessResponse = data as? GatewayResponse
                currentCallback.onCISSuccess(CISEnum.START_LIVENESS, livenessResponse)
            }
            // UNKNOWN is never produced by this object's requests and is ignored.
            CISEnum.UNKNOWN -> {}
        }.exhaustive
    }

    private fun onCisFailed(operationType: CISEnum, error: ErrorMsg) {
        val currentCallback = callback ?: return
        when (operationType) {
            CISEnum.GET_TASK, CISEnum.START_LIVENESS ->
                    currentCallback.onCISFailed(operationType, error)
            CISEnum.UNKNOWN -> {}
        }.exhaustive
    }

    fun cancelCurrentTask(userAborted: Boolean = false) {
        LoggingService.writeLog(TAG, "cancelCurrentTask : userAborted=$userAborted", EnumLogLevel.DEBUG)
        if (userAborted) {
            // A cancelled Job cannot start new coroutines, so it is replaced right after
            // cancelling. Without userAborted, a running request keeps going, but its result is
            // dropped because the callback is cleared below.
            if (job.isActive) {
                LoggingService.writeLog(TAG, "userAborted = true -> cancel current (active) job ($job)", EnumLogLevel.WARN)
                job.cancel()
                reinitJob()
            }
        }
        // Cleared in both cases, which stops delivery of any result that is still pending.
        callback = null
    }
}
