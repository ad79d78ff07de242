/*
 * Sets the custom UI message background to transparent, undoing the mask colour set by
 * MaskCustomUiMessage.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

object TransparentCustomUiMessage: (SdkState) -> State {

    override fun invoke(state: SdkState): State {
        return state.customUiMessageState.copy(backgroundResId = R.color.idcheckio_sdk_transparent)
    }
}
