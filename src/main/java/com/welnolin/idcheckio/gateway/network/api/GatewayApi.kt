/*
 * Retrofit routes of the gateway. Each one is a suspend function that returns the parsed body. A
 * non-2xx status raises HttpException, which safeApiCall turns into GenericError. Every route
 * except login puts the realm as its first path segment.
 */
package com.welnolin.idcheckio.gateway.network.api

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
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Routes of the online check gateway; the host follows the SDK environment (BaseUrlInterceptor).
 */
internal interface GatewayApi {

    /**
     * A client-credentials token request sent as form fields, with the realm under auth/.
     * grant_type has a default, so callers pass only the id and the secret.
     */
    @FormUrlEncoded
    @POST("auth/{realm}/token")
    suspend fun login(
        @Path("realm") realm: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("grant_type") grantType: String = "client_credentials"
    ): KeycloakTokenResponse

    /**
     * Sends waitTime unchanged as the wait query value.
     */
    @GET("{realm}/tasks/{taskUid}")
    suspend fun getTask(@Path("realm") realm: String, @Path("taskUid") taskUid: String, @Query("wait") waitTime: Int): TaskResponse

    @POST("{realm}/liveness")
    suspend fun startLiveness(
        @Path("realm") realm: String,
        @Query("folderUid") folderUid: String?,
        @Query("biometricConsent") biometricConsent: Boolean,
        @Query("referenceDocumentUid") referenceDocumentUid: String,
        @Query("disableManualAnalysis") disableManualAnalysis: Boolean
    ): GatewayResponse

    /**
     * Takes the same body as addImage but no documentUid in the path. The reply carries the
     * documentUid that the other document routes need.
     */
    @POST("{realm}/documents")
    suspend fun createDocument(@Path("realm") realm: String, @Body request: AddImageRequest): AddImageResponse

    @POST("{realm}/documents/{documentUid}/images")
    suspend fun addImage(@Path("realm") realm: String, @Path("documentUid") documentUid: String, @Body request: AddImageRequest): AddImageResponse

    /**
     * skipManualDecision goes in the query string, while the liveness fallback flag goes in the
     * JSON body.
     */
    @POST("{realm}/documents/{documentUid}/fast-check")
    suspend fun fastCheck(
        @Path("realm") realm: String,
        @Path("documentUid") documentUid: String,
        @Query("skipManualDecision") skipManualDecision: Boolean,
        @Body request: FastCheckRequest
    ): FastCheckResponse

    @POST("{realm}/documents/{documentUid}/check")
    suspend fun checkFull(
        @Path("realm") realm: String,
        @Path("documentUid") documentUid: String,
        @Query("disableManualAnalysis") disableManualAnalysis: Boolean
    ): GatewayResponse

    /**
     * Returns the raw body; the caller must close it, as DocumentRepository.updateDocument does,
     * or the connection is not released.
     */
    @PATCH("{realm}/documents/{documentUid}")
    suspend fun updateDocument(@Path("realm") realm: String, @Path("documentUid") documentUid: String, @Body request: UpdateDocumentRequest): ResponseBody

    @POST("{realm}/documents/{documentUid}/falcon-token")
    suspend fun getFalconToken(@Path("realm") realm: String, @Path("documentUid") documentUid: String): GatewayResponse

    /**
     * Retrofit turns the query value into a string with toString, so the enum name is sent, for
     * example imagePart=VERSO.
     */
    @POST("{realm}/documents/{documentUid}/videoscan")
    suspend fun startVideoScan(@Path("realm") realm: String, @Path("documentUid") documentUid: String, @Query("imagePart") imagePart: ImagePart): GatewayResponse

    @GET("{realm}/documents/{documentUid}/videoscan")
    suspend fun getVideoScanStatus(@Path("realm") realm: String, @Path("documentUid") documentUid: String): VideoScanStatusResponse

    @POST("{realm}/files")
    suspend fun createFolder(@Path("realm") realm: String): GatewayResponse

    /**
     * Also returns a raw body that the caller must close; FileRepository.linkDocument does so.
     */
    @PUT("{realm}/files/{folderUid}/documents/{documentUid}")
    suspend fun linkDocument(@Path("realm") realm: String, @Path("folderUid") folderUid: String, @Path("documentUid") documentUid: String): ResponseBody

    /**
     * A multipart upload whose single file part is built by FileRepository.addAttachment.
     */
    @Multipart
    @POST("{realm}/files/{folderUid}/attachments")
    suspend fun addAttachment(@Path("realm") realm: String, @Path("folderUid") folderUid: String, @Part file: MultipartBody.Part): GatewayResponse
}
