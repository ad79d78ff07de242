package com.welnolin.idcheckio.sdk.service.view.mvi.state

import android.graphics.Bitmap
import com.welnolin.idcheckio.sdk.service.view.TiltingDocumentAnimator
import com.welnolin.idcheckio.sdk.service.view.mvi.State

/**
 * Represent the state of the tilt document animation
 * @param isDisplayed : Boolean
 * @param isFadeout: Boolean
 * @param animationType: AnimationType
 * @param bitmap: Bitmap
 */
data class TiltDocumentAnimationState(
    val isDisplayed: Boolean = false,
    val isFadeout: Boolean = false,
    val animationType: TiltingDocumentAnimator.AnimationType = TiltingDocumentAnimator.AnimationType.AXIS_X,
    val bitmap: Bitmap? = null,
    val isVisible: Boolean = false,
    val fadeOut: Boolean = false,
    val stopAtNextFrame: Boolean = false
) : State
