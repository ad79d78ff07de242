/*
 * Shows the hexagone face at the given translation and scale, always setting the same drawable and
 * colour values.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi

import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.service.view.mvi.state.SdkState

class ShowHexagoneFace(private val translationX: Float, private val translationY: Float, private val scale: Float) : (SdkState) -> State {

    override fun invoke(state: SdkState): State {
        // Translation and scale are stored exactly as passed, with no clamping.
        return state.hexagoneFaceState.copy(
                shouldDisplayHexagoneFace = true, translationX = translationX, translationY = translationY,
                scale = scale,
                hexagoneFaceResId = R.drawable.idcheckio_sdk_hexagone_face, hexagoneFaceColorResId = 40L)
    }
}
