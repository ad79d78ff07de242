package com.welnolin.idcheckio.sdk.manager.steps

import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError

/** Callback notified when a [Step] has finished. */
internal interface StepFinishedHandler {

    /**
     * This abstract method is intended to be called by instances of [Step] when their
     * execution is finished.
     *
     * @param nextStepId The step to go to next.
     */
    fun onStepFinished(nextStepId: StepId = StepId.NONE)

    /**
     * This abstract method is intended to be called by instances of [Step] when their
     * execution failed.
     *
     * @param error The error code.
     * @param code The error's code, if it exists.
     * @param message The error's message, if it exists.
     */
    fun onStepFinishedWithError(
        error: IdcheckioError = IdcheckioError.INTERNAL_ERROR,
        code: Int?,
        message: String?
    )

    /**
     * This abstract method is intended to be called by instances of [Step] when their
     * execution failed because of the network.
     *
     * @param error The error's code.
     * @param code The error's code, if it exists.
     * @param message The error's message, if it exists.
     */
    fun onStepFinishedWithNetworkError(
        error: IdcheckioError = IdcheckioError.NETWORK_ERROR,
        code: Int? = null,
        message: String? = null
    )
}
