package com.welnolin.idcheckio.sdk.service.view.mvi.state

import android.graphics.Color
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.Tutorial
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkAction
import com.welnolin.idcheckio.sdk.service.view.mvi.State

/** Represent the state of the tutorial
 * @param isLivenessTutorialDisplayed: Boolean
 * @param isBottomSheetDisplayed: Boolean
 * @param arrayTutorial: ArrayList<Tutorial>
 * @param arrayBottomSheetTutorial: ArrayList<Tutorial>
 * @param selectedBottomSheetStep: Int?
 * @param isBottomSheetNeedHelpButtonDisplayed: Boolean
 * @param bottomSheetIntroText: Int?
 * @param actualPage: Int
 * @param isSkipButtonHidden: Boolean
 * @param nextButtonAction: SdkAction
 * @param buttonColor: Int
 * @param nextButtonText: Int
 * @param needRedraw: Boolean
 */
data class TutorialState(
    val isLivenessTutorialDisplayed: Boolean = false,
    val isBottomSheetDisplayed: Boolean = false,
    val arrayTutorial: ArrayList<Tutorial> = arrayListOf(),
    val arrayBottomSheetTutorial: List<Tutorial> = arrayListOf(),
    val selectedBottomSheetStep: Int? = null,
    val isBottomSheetNeedHelpButtonDisplayed: Boolean = true,
    val bottomSheetIntroText: Int? = null,
    val actualPage: Int = 0,
    val isSkipButtonHidden: Boolean = false,
    val nextButtonAction: SdkAction = SdkAction.NextPage,
    val buttonColor: Int = Color.parseColor("#0000de"),
    val nextButtonText: Int = R.string.idcheckio_sdk_common_next,
    val needRedraw: Boolean = false,
    val currentIndex: Int = 0,
    val tutorialList: MutableList<Tutorial> = mutableListOf(),
    val bottomSheetStep: Tutorial? = null,
    val selectedArrayBottomSheetTutorialStep: Int? = null,
    val color: Int = Color.parseColor("#0000de"),
    val shouldNotNeedHelpButtonDisplayed: Boolean = false,
    val bottomSheetSteps: MutableList<Tutorial> = mutableListOf(),
    val isQrCode: Boolean = false,
    val shouldDisplayTutorialLiveness: Boolean = false,
    val shouldUpdateTutorial: Boolean = false,
    val isLastPage: Boolean = false,
    val tutorialAction: SdkAction = SdkAction.NextPage,
    val buttonText: Int = R.string.idcheckio_sdk_common_next,
    val primaryColor: Int = Color.parseColor("#0000de"),
    val shouldBottomSheetNeedHelpButtonDisplayed: Boolean = true
) : State
