/*
 * Tells the view whether a popup shows and which one; the defaults mean no popup.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi.state

import com.welnolin.idcheckio.sdk.bean.PopupView
import com.welnolin.idcheckio.sdk.service.view.mvi.State

data class DataViewState(

    val isPopupDisplayed: Boolean = false,

    val popupView: PopupView? = null
) :
    State
