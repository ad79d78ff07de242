/*
 * Holds what the Emrtd view shows as one immutable value: an optional tutorial and command, a
 * bottom sheet with progress out of maxProgress, colors, and flags for loading, radar and back
 * confirmation.
 */
package com.welnolin.idcheckio.sdk.service.view.mvi.state

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.module.ui.command.Command
import com.welnolin.idcheckio.sdk.service.view.Tutorial
import com.welnolin.idcheckio.sdk.service.view.mvi.State

/**
 * buttonText and contentText are string resource IDs, while primaryColor and color are packed ARGB
 * ints parsed on each construction that omits them; by default progress is 0 of 10.
 */
data class EmrtdState(

    val displayedTutorial: Tutorial? = null,

    @StringRes
    val buttonText: Int = R.string.idcheckio_sdk_tutorial_nfc_permission_button,

    val commandAction: Command? = null,

    val isContentDisplayed: Boolean = false,

    @StringRes
    val contentText: Int = R.string.idcheckio_sdk_emrtd_waiting_for_detection,

    val isBottomSheetDisplayed: Boolean = false,

    val progress: Int = 0,

    val maxProgress: Int = 10,

    @ColorInt
    val primaryColor: Int = Color.parseColor("#0000DE"),

    val needRedraw: Boolean = false,

    val isLoadingVisible: Boolean = false,
    @ColorInt
    val color: Int = Color.parseColor("#0000DE"),
    val id: Int = 0,
    val totalFiles: Int = 0,
    val currentPosition: Int = 0,
    val canShowRadar: Boolean = false,
    val isQrCode: Boolean = false,
    val showBackConfirmation: Boolean = false
) :
    State
