/*
 * Mutable holder of bottom-sheet Tutorial steps, two nullable Int settings and a help-button flag
 * starting true.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.service.view.Tutorial

internal class BottomSheetInfo {

    val bottomSheetSteps = arrayListOf<Tutorial>()

    var bottomSheetIntroText: Int? = null

    var selectedBottomSheetStep: Int? = null

    var shouldBottomSheetNeedHelpButtonDisplayed = true
}
