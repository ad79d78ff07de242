package com.welnolin.idcheckio.gateway.network.helper

import com.welnolin.idcheckio.gateway.model.CisStatus
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

/**
 * Outcome of a gateway call: its value, a connection failure, or an error with its HTTP status
 * (or a CisStatus code) and message.
 */
sealed class ResultWrapper<out T> {
    data class Success<out T>(val value: T) : ResultWrapper<T>()
    object NetworkError : ResultWrapper<Nothing>()
    data class GenericError(val code: Int? = null, val message: String? = null) : ResultWrapper<Nothing>()
}

internal suspend fun <T> safeApiCall(call: suspend () -> T): ResultWrapper<T> = try {
    ResultWrapper.Success(call())
} catch (e: HttpException) {
    ResultWrapper.GenericError(e.code(), e.response()?.errorBody()?.string() ?: e.message())
} catch (e: SocketTimeoutException) {
    ResultWrapper.GenericError(CisStatus.TIMEOUT.errorCode, e.message)
} catch (e: UnknownHostException) {
    ResultWrapper.GenericError(CisStatus.UNKNOWN_HOST.errorCode, e.message)
} catch (e: IOException) {
    ResultWrapper.NetworkError
}
