/*
 * Sets a child's vertical bias: 0.1 places it near the top when displayOnTop is set, otherwise 0.8
 * places it near the bottom.
 */
package com.welnolin.idcheckio.sdk.service.view

import androidx.constraintlayout.widget.ConstraintLayout

internal class MessageViewBiasSetter(private val displayOnTop: Boolean) : (ConstraintLayout.LayoutParams) -> Unit {
    override fun invoke(it: ConstraintLayout.LayoutParams) {
        it.verticalBias = if (displayOnTop) 0.1f else 0.8f
    }
}
