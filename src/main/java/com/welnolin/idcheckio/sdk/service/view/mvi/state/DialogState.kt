package com.welnolin.idcheckio.sdk.service.view.mvi.state

import com.welnolin.idcheckio.sdk.service.view.mvi.State

/**
 * By default isDialogDisplayed is false and every content field is null. timeout stays null unless
 * a Double is given.
 */
data class DialogState(

    val isDialogDisplayed: Boolean = false,

    val dialogType: DialogType? = null,

    val iconId: String? = null,

    val text: String? = null,

    val buttonLabel: String? = null,

    val timeout: Double? = null,

    val needRedraw: Boolean = false
) : State {

    companion object {
        const val DIALOG_TYPE_INFO = 0
        const val DIALOG_TYPE_WARNING = 1
        const val DIALOG_TYPE_ALERT = 2
    }

}
