/*
 * Describes a dialog as one immutable value: whether it shows, its texts, icon and buttons, and an
 * optional timeout, with every text field nullable and null by default.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi.state

import com.welnolin.idcheckio.sdk.service.view.mvi.State

data class DialogState(

    val isDialogDisplayed: Boolean = false,

    val dialogType: DialogType? = null,

    val iconId: String? = null,

    val text: String? = null,

    val buttonLabel: String? = null,

    val timeout: Double? = null,

    val needRedraw: Boolean = false,

    val isVisible: Boolean = false,
    val title: String? = null,
    val message: String? = null,
    val documentErrorCode: String? = null,
    val button1Text: String? = null,
    val button2Text: String? = null,
    val isQuitConfirmationVisible: Boolean = false,
    val shouldDisplayDialog: Boolean = false,
    val icon: String? = null,
    val buttonText: String? = null
) : State {

    /**
     * These Int codes are separate from the dialogType field, which is typed DialogType, so
     * nothing in this class links the two.
     */
    companion object {
        const val DIALOG_TYPE_INFO = 0
        const val DIALOG_TYPE_WARNING = 1
        const val DIALOG_TYPE_ALERT = 2
    }

}
