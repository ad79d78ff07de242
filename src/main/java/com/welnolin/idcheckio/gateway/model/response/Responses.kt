/*
 * Gson bodies of the gateway replies. Gson fills fields by reflection, so a missing JSON key
 * leaves a field null, and an enum name it does not know also becomes null; callers must check
 * every field. The status enums carry the small predicates the polling and retry logic relies on.
 */
package com.welnolin.idcheckio.gateway.model.response

import com.google.gson.annotations.SerializedName

class GatewayResponse(
    val taskUid: String? = null,
    val documentUid: String? = null,
    val folderUid: String? = null,
    val token: String? = null
)

/**
 * Gson reads the JSON key access_token here, not the Kotlin name accessToken. A reply without that
 * key still leaves the field null despite its non-null type.
 */
class KeycloakTokenResponse(@SerializedName("access_token") val accessToken: String)

enum class TaskStatus {
    STARTED, SUBMITTED, LIVENESS_STARTED, EMRTD_STARTED, VIDEOSCAN_STARTED, MANUAL_ANALYSIS_STARTED, ENDED, FAILED
}

class TaskResponse(val status: TaskStatus?)

enum class ImagePart { RECTO, VERSO, OTHER }

enum class LivenessReadiness { READY, NOT_READY }

enum class VideoScanStatus { AVAILABLE, UNAVAILABLE }

enum class EmrtdStatus {
    AVAILABLE, UNAVAILABLE, DEVICE_BLACKLISTED, NO_CHIP_ON_DOCUMENT, CANNOT_GENERATE_KEY;

    /** The chip key comes from the codeline: a new capture may read it right. */
    fun isEligibleToRetry(): Boolean = this == CANNOT_GENERATE_KEY
}

class AddImageResponse(
    val documentUid: String? = null,
    val taskUid: String? = null,
    val imageParts: List<ImagePart>? = null,
    val qualityOk: Boolean? = null,
    val livenessReadiness: LivenessReadiness? = null,
    val emrtdStatus: EmrtdStatus? = null,
    val videoScanStatus: VideoScanStatus? = null,
    val securityCheckErrors: List<Int>? = null
)

class FastCheckResponse(
    val taskUid: String?,
    val qualityOk: Boolean?,
    val livenessReadiness: LivenessReadiness?,
    val securityCheckErrors: List<Int>?
)

enum class VideoScanSessionStatus {
    PENDING, PROCESSING, OK, FAILED;

    fun isOk(): Boolean = this == OK

    /**
     * PENDING and PROCESSING mean polling goes on; OK is success, and FAILED is final because it
     * satisfies neither predicate.
     */
    fun canContinueChecking(): Boolean = this == PENDING || this == PROCESSING
}

class VideoScanStatusResponse(
    val sessionRectoStatus: VideoScanSessionStatus?,
    val sessionVersoStatus: VideoScanSessionStatus?
)
