/*
 * Has the same effect as HideAdjustCrop: only the adjust-crop display flag is cleared in the
 * returned copy.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

object ResetAdjustCrop : (SdkState) -> State {

    override fun invoke(state: SdkState): State {
        return state.adjustCropState.copy(shouldDisplayAdjustCrop = false)
    }
}
