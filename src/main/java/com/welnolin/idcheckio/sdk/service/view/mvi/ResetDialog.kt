/*
 * Clears the dialog display flag. The type, icon, text, label and timeout are kept.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

object ResetDialog : (SdkState) -> State {

    override fun invoke(state: SdkState): State {
        return state.dialogState.copy(shouldDisplayDialog = false)
    }
}
