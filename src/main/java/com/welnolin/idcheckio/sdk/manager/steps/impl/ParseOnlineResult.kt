package com.welnolin.idcheckio.sdk.manager.steps.impl

import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper
import com.welnolin.idcheckio.sdk.manager.steps.StepFinishedHandler

/**
 * The value of a successful call; on failure the step ends with the network or server error and
 * null is returned.
 */
internal fun <T> parseOnlineResult(stepFinishedHandler: StepFinishedHandler, result: ResultWrapper<T>): T? = when (result) {
    is ResultWrapper.Success -> result.value
    is ResultWrapper.NetworkError -> {
        stepFinishedHandler.onStepFinishedWithNetworkError()
        null
    }
    is ResultWrapper.GenericError -> {
        stepFinishedHandler.onStepFinishedWithError(code = result.code, message = result.message)
        null
    }
}
