package com.welnolin.idcheckio.sdk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import java.io.File

object DeviceUtils {

    fun getModelName(): String =
        if (Build.MODEL.startsWith(Build.MANUFACTURER, ignoreCase = true)) Build.MODEL else "${Build.MANUFACTURER} ${Build.MODEL}"

    /** The IMEI, or null when the app may not read it (always from Android 10). */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getIMEI(context: Context): String? = try {
        @Suppress("DEPRECATION")
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.deviceId
    } catch (e: SecurityException) {
        null
    }

    /** The processor description of /proc/cpuinfo, empty when it can't be read. */
    fun readCPUinfo(): String = try {
        File("/proc/cpuinfo").readText()
    } catch (e: Exception) {
        ""
    }

    fun getSdkVersion(): String = Build.VERSION.SDK_INT.toString()

    /** The device description sent to the core. */
    fun getDeviceParameters(context: Context): ZmqProtobuf.DeviceParameters.Builder {
        val metrics = context.resources.displayMetrics
        return ZmqProtobuf.DeviceParameters.newBuilder()
            .setModel(Build.MODEL)
            .setManufacturer(Build.MANUFACTURER)
            .setSdkVersion(Build.VERSION.SDK_INT)
            .setDensity(metrics.density)
            .setScreenWidth(metrics.widthPixels)
            .setScreenHeight(metrics.heightPixels)
    }
}
