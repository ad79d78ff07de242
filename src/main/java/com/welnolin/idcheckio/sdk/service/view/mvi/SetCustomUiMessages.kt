/*
 * Stores a new custom UI message list, showing the message and requesting a list update only when
 * isEmpty is false.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.bean.CustomUiMessage
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

class SetCustomUiMessages(private val isEmpty: Boolean, private val messageList: List<CustomUiMessage>) : (SdkState) -> State {

    override fun invoke(state: SdkState): State {
        return state.customUiMessageState.copy(visibility = !isEmpty,
                updateList = !isEmpty, messageList = messageList.toMutableList())
    }
}
