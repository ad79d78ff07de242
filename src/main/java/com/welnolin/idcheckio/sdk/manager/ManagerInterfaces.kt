package com.welnolin.idcheckio.sdk.manager

import android.app.Activity
import com.welnolin.idcheckio.sdk.module.ui.command.Command
import com.welnolin.idcheckio.sdk.module.ui.command.IEnumCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Runs the steps' suspending work; by default on the main thread. */
internal interface CoroutineScopeProvider {
    fun executeSuspended(action: suspend CoroutineScope.() -> Unit) {
        MainScope().launch(Dispatchers.Main, block = action)
    }
}

internal interface ActivityProvider {
    fun provideActivity(): Activity
}

/** Keeps the server session (falcon) token of the capture. */
internal interface FalconTokenStorer {
    fun storeFalconToken(token: String)
}

internal interface ICommandRegistrar {
    fun setCommandToUiModule(enum: IEnumCommand, command: Command)
    fun setBackBehavior(backCommand: Command)
    fun setBackToDefault()
}

/** Told when a retry step sends the capture back. */
internal interface IRetry {
    fun onIntegrityRetryExecuted()
    fun onSessionRetryExecuted()
}

internal interface NfcEnabledCallback {
    fun onUserActivatedNfc()
    fun onUserDidNotActivateNfc()
}
