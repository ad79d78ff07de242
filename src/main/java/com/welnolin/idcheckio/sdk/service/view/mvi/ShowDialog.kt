/*
 * Displays a dialog of the given type, copying the icon, text, button label and timeout from the
 * dialogData of a ShowDialog action.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.mvi.state.DialogType
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

class ShowDialog(private val dialogTypeValue: DialogType, private val action: SdkAction) : (SdkState) -> State {

    override fun invoke(state: SdkState): State {
        // The cast throws ClassCastException if the action is any other SdkAction.
        return state.dialogState.copy(shouldDisplayDialog = true,
                dialogType = dialogTypeValue,
                icon = (action as SdkAction.ShowDialog).dialogData.icon,
                text = action.dialogData.text,
                buttonText = action.dialogData.buttonLabel,
                timeout = action.dialogData.timeout)
    }
}
