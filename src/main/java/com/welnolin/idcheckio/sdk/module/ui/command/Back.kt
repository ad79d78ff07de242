/*
 * Builds a Back command for the Falcon flow from an activity, a token and the capture parameters.
 */
package com.welnolin.idcheckio.sdk.module.ui.command

import android.app.Activity
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.EnumExtraParameters
import com.welnolin.idcheckio.sdk.bean.SdkEnvironment
import com.welnolin.idcheckio.sdk.bean.SdkEnvironmentInternal

/**
 * Passes true as the second argument, and turns the SDK_ENVIRONMENT extra parameter into its
 * internal form; the cast throws if that value is not an SdkEnvironment.
 */
fun backInFalconBuilder(activity: Activity, falconToken: String, captureParams: CaptureParams): Back =
        Back(
                activity,
                true,
                falconToken,
                SdkEnvironmentInternal.fromSdkEnvironment(captureParams.getExtraParameterOrDefault(EnumExtraParameters.SDK_ENVIRONMENT) as SdkEnvironment)
        )
