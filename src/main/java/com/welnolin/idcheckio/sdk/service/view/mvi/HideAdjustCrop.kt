/*
 * Clears the adjust-crop display flag. The mask, colours and source bitmap stay as they were.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

object HideAdjustCrop : (SdkState) -> State {

    override fun invoke(state: SdkState): State {
        return state.adjustCropState.copy(shouldDisplayAdjustCrop = false)
    }
}
