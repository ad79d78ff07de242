/*
 * Measures the screen brightness while a capture runs and forces the window to full brightness.
 * start backs up the system brightness setting and mode, then schedules a timer tick every 500 ms.
 * Each tick, on the UI thread, reads the window's brightness override or else the system value.
 * When that value changes, the tick sends it to the message handler as a Measurement for the
 * module, then sets the window override to 1.0. stop cancels the timer, puts the window override
 * back from the backup and clears all state, so start and stop are meant to alternate.
 */
package com.welnolin.idcheckio.sdk.service.brightness

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.provider.Settings
import android.view.WindowManager
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.utils.getBrightness
import com.welnolin.idcheckio.sdk.utils.getBrightnessAsFloat
import com.welnolin.idcheckio.sdk.utils.getBrightnessMode
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import java.util.Timer
import java.util.TimerTask

class BrightnessService(val mContext: Context, val msgHandler: IMsgHandler, val module: String) {

    companion object {
        private const val TAG = "BrightnessService"
    }

    /**
     * A new timer is created on each start, and stop cancels it and sets it back to null.
     */
    private var timer: Timer? = null

    /**
     * Filled by backupSettings in start and read by restoreSettings in stop; null until the first
     * backup and again after stop.
     */
    private var previousSettingsBrightness: Int? = null
    private var previousSettingsMode: Int? = null

    /**
     * Checked both before scheduling and inside each tick, so a tick already posted to the UI
     * thread after stop neither sends a value nor overrides the window.
     */
    private var isStarted = false

    // Last brightness value sent, to avoid sending the same value again
    private var lastBrightness: Float? = null

    /**
     * The backup must come before isStarted is set, because startService only schedules the timer
     * when isStarted is true.
     */
    fun start() {
        backupSettings()
        isStarted = true
        startService()
    }

    /**
     * The backups are cleared after the restore, so the next start takes a fresh backup.
     */
    fun stop() {
        LoggingService.writeLog(TAG, "Stopping brightness service", EnumLogLevel.DEBUG)

        timer?.cancel()
        timer = null

        restoreSettings()
        isStarted = false
        lastBrightness = null
        previousSettingsBrightness = null
        previousSettingsMode = null
    }

    /**
     * Unwraps the ContextWrapper chain through baseContext until it finds an Activity. It returns
     * null for a null context, or for a chain that ends in a non-wrapper context.
     */
    fun getActivity(context: Context?): Activity? {
        if (context == null) {
            return null
        } else if (context is ContextWrapper) {
            return if (context is Activity) {
                context
            } else {
                getActivity(context.baseContext)
            }
        }
        return null
    }

    private fun startService() {
        if (isStarted) {
            timer = Timer()
            // Timer ticks run on a background thread with no initial delay, so window work is
            // posted with runOnUiThread. A tick does nothing when no activity is found.
            timer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    val activity = getActivity(mContext)
                    activity?.runOnUiThread {
                        val window = activity.window
                        var currentBrightness: Float
                        val attributes = window?.attributes
                        // Missing window attributes, or a negative screenBrightness (the window
                        // has no override), fall back to the system value from
                        // getBrightnessAsFloat.
                        if (attributes?.screenBrightness == null) {
                            currentBrightness = mContext.getBrightnessAsFloat()
                            LoggingService.writeLog(TAG, "startService: attributes?.screenBrightness == null (currentBrightness=" + currentBrightness + ")", EnumLogLevel.DEBUG)
                        } else if (attributes.screenBrightness < 0f) {
                            currentBrightness = mContext.getBrightnessAsFloat()
                            LoggingService.writeLog(TAG, "startService: attributes.screenBrightness < 0f (currentBrightness=" + currentBrightness + ")", EnumLogLevel.DEBUG)
                        } else {
                            currentBrightness =
                                    attributes.screenBrightness
                            LoggingService.writeLog(TAG, "startService: attributes.screenBrightness is ACTIVE (currentBrightness=" + currentBrightness + ")", EnumLogLevel.DEBUG)
                        }

                        if (isStarted) {
                            // The first tick after start always sends, because lastBrightness
                            // starts as null. Since the window is then set to 1.0, later ticks
                            // read 1.0. For a system value of 0.4, the ticks send 0.4, then 1.0
                            // once, then nothing more.
                            if (currentBrightness != lastBrightness) {
                                LoggingService.writeLog(TAG, "startService: Brightness updated, sending new value : " + currentBrightness + " (lastBrightness=" + lastBrightness.toString() + ")", EnumLogLevel.DEBUG)
                                msgHandler.sendMessage(module, ZmqProtobuf.Measurement.newBuilder().setScreenBrightness(currentBrightness).build())
                                lastBrightness = currentBrightness
                            }
                            // The attributes object must be assigned back to the window for the
                            // new override to take effect.
                            attributes?.screenBrightness = 1.0f
                            window?.attributes = attributes
                        }
                    }
                }
            }, 0, 500)
        } else {
            LoggingService.writeLog(TAG, "startService: Service is stopped", EnumLogLevel.DEBUG)
        }
    }

    /**
     * Stores the system setting value and mode, which restoreSettings uses; only the window
     * override is changed later, not these settings.
     */
    private fun backupSettings() {
        previousSettingsBrightness = mContext.getBrightness()
        previousSettingsMode = mContext.getBrightnessMode()
        LoggingService.writeLog(TAG, "backupSettings: brightness=" + previousSettingsBrightness + " mode=" + previousSettingsMode, EnumLogLevel.DEBUG)
    }

    private fun restoreSettings() {
        LoggingService.writeLog(TAG, "restoreSettings : brightness=" + previousSettingsBrightness + " mode=" + previousSettingsMode, EnumLogLevel.DEBUG)
        val activity = getActivity(mContext)
        val attributes = activity?.window?.attributes
        // In automatic mode the window follows the system setting again. Otherwise the backed-up
        // setting on a 0..255 scale becomes 0..1 for the window, e.g. 128 gives about 0.502. With
        // no backup, 1.0 is used.
        attributes?.screenBrightness =
                if (previousSettingsMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                else previousSettingsBrightness?.let {
                    (it / 255.0).toFloat()
                } ?: 1.0f
        // The attributes must be reassigned to apply the restored value; with no activity found,
        // nothing is restored.
        getActivity(mContext)?.window?.attributes = attributes
    }

}
