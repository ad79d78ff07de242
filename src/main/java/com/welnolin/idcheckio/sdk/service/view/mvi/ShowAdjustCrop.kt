/*
 * Shows the adjust-crop view with the action's mask, the model's primary colour and the given
 * bitmap.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import android.graphics.Bitmap
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState
import com.welnolin.idcheckio.sdk.utils.ViewUtils

internal class ShowAdjustCrop(private val action: SdkAction, private val model: SdkViewModel,
                     private val source: Bitmap) : (SdkState) -> State {

    override fun invoke(state: SdkState): State {
        // Dark mode swaps the button background to the decline colour from ViewUtils. Any other
        // action type makes the cast throw.
        return state.adjustCropState.copy(shouldDisplayAdjustCrop = true,
                mask = (action as SdkAction.ShowAdjustCrop).mask, color = model.primaryColor,
                buttonBackground = if (ViewUtils.isDarkModeActivated(action.context)) ViewUtils.getDeclineColor(action.context) else model.primaryColor,
                source = source)
    }
}
