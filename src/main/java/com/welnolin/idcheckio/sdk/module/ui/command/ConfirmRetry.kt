/*
 * A command whose execution reports a single dialog button click to the listener it holds.
 */
package com.welnolin.idcheckio.sdk.module.ui.command

import com.welnolin.idcheckio.sdk.module.ui.IDialogButtonClickedListener

class ConfirmRetry(private val listener : IDialogButtonClickedListener) : Command {
    override fun execute() {
        listener.onDialogButtonClicked()
    }
}
