/*
 * Thin repositories over GatewayApi, grouped by resource. Each method runs one route inside
 * safeApiCall, so HTTP, timeout, unknown-host and other IO failures come back as a ResultWrapper
 * instead of an exception; any other exception still propagates. All of them get the shared
 * GatewayApi by constructor injection. RepositoryManager instead receives two of them through
 * member injection from SdkAppComponent. Routes that return a raw body close it at once and
 * succeed with Unit.
 */
package com.welnolin.idcheckio.gateway.repository

import com.welnolin.idcheckio.gateway.model.request.document.AddImageRequest
import com.welnolin.idcheckio.gateway.model.request.document.FastCheckRequest
import com.welnolin.idcheckio.gateway.model.request.document.UpdateDocumentRequest
import com.welnolin.idcheckio.gateway.model.response.AddImageResponse
import com.welnolin.idcheckio.gateway.model.response.FastCheckResponse
import com.welnolin.idcheckio.gateway.model.response.GatewayResponse
import com.welnolin.idcheckio.gateway.model.response.ImagePart
import com.welnolin.idcheckio.gateway.model.response.KeycloakTokenResponse
import com.welnolin.idcheckio.gateway.model.response.TaskResponse
import com.welnolin.idcheckio.gateway.model.response.VideoScanStatusResponse
import com.welnolin.idcheckio.gateway.network.api.GatewayApi
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper
import com.welnolin.idcheckio.gateway.network.helper.safeApiCall
import com.welnolin.idcheckio.sdk.component.Idcheckio
import javax.inject.Inject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * When Idcheckio.realm is null and the licence map lacks REALM (or is null and becomes empty),
 * getValue throws NoSuchElementException. safeApiCall catches only HTTP and IO exceptions, so that
 * error reaches the caller.
 */
internal class AuthRepository @Inject constructor(private val api: GatewayApi) {
    /** The realm is the one given by the host, else the licence's. */
    suspend fun login(clientId: String, clientSecret: String): ResultWrapper<KeycloakTokenResponse> =
        safeApiCall { api.login(Idcheckio.realm ?: Idcheckio.licenceFeatures.orEmpty().getValue("REALM"), clientId, clientSecret) }
}

/**
 * Unlike login, the caller supplies the realm for every call here.
 */
internal class DocumentRepository @Inject constructor(private val api: GatewayApi) {

    suspend fun createDocument(realm: String, request: AddImageRequest): ResultWrapper<AddImageResponse> =
        safeApiCall { api.createDocument(realm, request) }

    suspend fun addImageResponse(realm: String, documentUid: String, request: AddImageRequest): ResultWrapper<AddImageResponse> =
        safeApiCall { api.addImage(realm, documentUid, request) }

    suspend fun fastCheck(realm: String, documentUid: String, skipManualDecision: Boolean, request: FastCheckRequest): ResultWrapper<FastCheckResponse> =
        safeApiCall { api.fastCheck(realm, documentUid, skipManualDecision, request) }

    suspend fun checkFull(realm: String, documentUid: String, disableManualAnalysis: Boolean): ResultWrapper<GatewayResponse> =
        safeApiCall { api.checkFull(realm, documentUid, disableManualAnalysis) }

    /**
     * The body is closed inside the lambda, so the connection is freed before the result is
     * wrapped, and success carries only Unit.
     */
    suspend fun updateDocument(realmId: String, documentUid: String, request: UpdateDocumentRequest): ResultWrapper<Unit> =
        safeApiCall { api.updateDocument(realmId, documentUid, request).close() }

    suspend fun getFalconToken(realm: String, documentUid: String): ResultWrapper<GatewayResponse> =
        safeApiCall { api.getFalconToken(realm, documentUid) }

    suspend fun startVideoScan(realm: String, documentUid: String, imagePart: ImagePart): ResultWrapper<GatewayResponse> =
        safeApiCall { api.startVideoScan(realm, documentUid, imagePart) }

    suspend fun getVideoScanStatus(realm: String, documentUid: String): ResultWrapper<VideoScanStatusResponse> =
        safeApiCall { api.getVideoScanStatus(realm, documentUid) }
}

internal class FileRepository @Inject constructor(private val api: GatewayApi) {

    suspend fun createFolder(realm: String): ResultWrapper<GatewayResponse> = safeApiCall { api.createFolder(realm) }

    suspend fun linkDocument(realm: String, folderUid: String, documentUid: String): ResultWrapper<Unit> =
        safeApiCall { api.linkDocument(realm, folderUid, documentUid).close() }

    suspend fun addAttachment(realm: String, folderUid: String, documentByteArray: ByteArray, filename: String): ResultWrapper<GatewayResponse> =
        safeApiCall {
            // The bytes are labelled image/jpeg whatever they hold, and they are sent under the
            // form field name file with the given filename. Building the part inside the lambda
            // keeps any failure within safeApiCall's handling.
            val part = MultipartBody.Part.createFormData("file", filename, documentByteArray.toRequestBody("image/jpeg".toMediaType()))
            api.addAttachment(realm, folderUid, part)
        }
}

internal class TaskRepository @Inject constructor(private val api: GatewayApi) {
    suspend fun getTask(realm: String, taskUid: String, waitTime: Int): ResultWrapper<TaskResponse> =
        safeApiCall { api.getTask(realm, taskUid, waitTime) }
}

internal class LivenessRepository @Inject constructor(private val api: GatewayApi) {
    suspend fun startLiveness(
        realm: String,
        folderUid: String?,
        biometricConsent: Boolean,
        referenceDocumentUid: String,
        disableManualAnalysis: Boolean
    ): ResultWrapper<GatewayResponse> =
        safeApiCall { api.startLiveness(realm, folderUid, biometricConsent, referenceDocumentUid, disableManualAnalysis) }
}

/**
 * The repositories used by the CIS helper, filled by member injection.
 */
internal class RepositoryManager {
    /**
     * Set by SdkAppComponent.inject(RepositoryManager). Reading it before that call throws
     * UninitializedPropertyAccessException; the same applies to livenessRepository.
     */
    @Inject
    lateinit var taskRepository: TaskRepository

    @Inject
    lateinit var livenessRepository: LivenessRepository
}
