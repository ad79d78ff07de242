/*
 * Provides a layout-parameter action that turns off constrained width on a ConstraintLayout child.
 */
package com.welnolin.idcheckio.sdk.service.view

import androidx.constraintlayout.widget.ConstraintLayout

internal object ConstrainedWidthReset: (ConstraintLayout.LayoutParams) -> Unit {
    override fun invoke(it: ConstraintLayout.LayoutParams) {
        it.constrainedWidth = false
    }
}
