/*
 * Describes how the custom message overlay should look as one immutable value: the mask, the
 * message list, the custom button and the background, with each field hidden or empty by default.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi.state

import androidx.annotation.ColorRes
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.CustomUiMessage
import com.welnolin.idcheckio.sdk.service.view.mvi.State

/**
 * copy() is shallow, so a copied state shares the same messageList object; maskColor and
 * backgroundResId hold color resource IDs, not color values.
 */
data class CustomUiMessageState(

    val isCustomUiMessageMaskDisplayed: Boolean = false,

    @ColorRes
    val maskColor: Int = R.color.idcheckio_sdk_liveness_message_mask,

    val isCustomUiMessageLayoutDisplayed: Boolean = false,

    val messageList: MutableList<CustomUiMessage> = mutableListOf(),

    val isCustomButtonVisible: Boolean = false,

    val customButtonText: String = "",

    val customButtonId: Int = 0,

    val shouldClearCustomMessage: Boolean = false,
    val isVisible: Boolean = false,
    val customButtonColor: Int = 0,
    val visibility: Boolean = false,
    val updateList: Boolean = false,
    val shouldUpdateUi: Boolean = false,
    val customMessage: String = "",
    val backgroundResId: Int = R.color.idcheckio_sdk_transparent
) :
    State
