package com.welnolin.idcheckio.gateway.model

/**
 * Local codes for failures that have no HTTP status, compared with ResultWrapper.GenericError.code.
 */
enum class CisStatus(val errorCode: Int) {
    NO_CONNECTION(-1),
    TIMEOUT(-2),
    UNKNOWN_HOST(-3)
}
