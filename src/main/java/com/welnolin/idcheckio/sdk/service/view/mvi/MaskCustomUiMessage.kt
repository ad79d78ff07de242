/*
 * Sets the custom UI message background to the liveness mask colour. TransparentCustomUiMessage
 * sets it back to transparent.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

object MaskCustomUiMessage: (SdkState) -> State {

    override fun invoke(state: SdkState): State {
        return state.customUiMessageState.copy(backgroundResId = R.color.idcheckio_sdk_liveness_message_mask)
    }
}
