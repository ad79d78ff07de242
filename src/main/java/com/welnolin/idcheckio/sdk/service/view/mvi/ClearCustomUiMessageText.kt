/*
 * Hides the custom UI message, clears its text and blanks every listed message.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.bean.CustomUiMessage
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

object ClearCustomUiMessageText : (SdkState) -> State {

    override fun invoke(state: SdkState): State {
        val updatedList = ArrayList<CustomUiMessage>()
        state.customUiMessageState.messageList.forEach {
            // Entries are copied with empty text rather than removed, so the list keeps its length
            // and other fields.
            updatedList.add(it.copy(text = ""))
        }
        return state.customUiMessageState.copy(visibility = false, updateList = false,
                messageList = updatedList, shouldUpdateUi = false, customMessage = "")
    }
}
