/*
 * Maps each SDK log level onto the Android priority of the same name and writes every message
 * through Log.println.
 */
package com.welnolin.idcheckio.sdk.service.log

import android.util.Log
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel

/**
 * The SDK's log, written to the Android log.
 */
object LoggingService {

    @JvmStatic
    @JvmOverloads
    fun writeLog(tag: String, msg: String, level: EnumLogLevel, e: Throwable? = null) {
        val priority = when (level) {
            EnumLogLevel.VERBOSE -> Log.VERBOSE
            EnumLogLevel.DEBUG -> Log.DEBUG
            EnumLogLevel.INFO -> Log.INFO
            EnumLogLevel.WARN -> Log.WARN
            EnumLogLevel.ERROR -> Log.ERROR
        }
        // A throwable's stack trace follows the message on a new line.
        Log.println(priority, tag, if (e == null) msg else msg + "\n" + Log.getStackTraceString(e))
    }
}
