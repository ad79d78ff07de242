/*
 * Declares document kinds, operation kinds and the callback through which an operation reports
 * either success with data and an optional task uid, or failure with a nullable error.
 */
package com.welnolin.idcheckio.sdk.interfaces.cis

import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg

enum class CISType { ID, CAR_REGISTRATION, LIVENESS, SELFIE, OTHER }

enum class CISEnum { GET_TASK, START_LIVENESS, UNKNOWN }

interface CISInterface {
    fun onCISSuccess(operationType: CISEnum, data: Any?, taskUid: String? = null)
    fun onCISFailed(operationType: CISEnum, error: ErrorMsg?)
}
