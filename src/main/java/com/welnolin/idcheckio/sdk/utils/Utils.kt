package com.welnolin.idcheckio.sdk.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.BatteryManager
import android.provider.Settings
import android.webkit.MimeTypeMap
import androidx.constraintlayout.widget.ConstraintLayout
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import java.io.File
import java.io.InputStream

object StringUtils {
    fun containsIgnoreCase(text: String, searched: String): Boolean = text.contains(searched, ignoreCase = true)

    /** Bytes as upper-case hex pairs joined by colons, e.g. "0A:FF". */
    fun byte2HexFormatted(bytes: ByteArray): String = bytes.joinToString(":") { "%02X".format(it) }
}

object IOUtils {
    fun toByteArray(inputStream: InputStream): ByteArray = inputStream.readBytes()
}

object ConfigUtils {
    /** Version of the capture core: here its stand-in (README, Stand-ins). */
    val sdkVersion: String = "stand-in"
}

object ResourcesUtils {
    /** The folder of the core's resources, created when missing. */
    fun getResourcesPath(activity: Activity): String =
        File(activity.filesDir, "idcheckio_resources").apply { mkdirs() }.absolutePath
}

object ImageUtils {
    fun getByteArrayFromUri(context: Context, uri: Uri): ByteArray =
        requireNotNull(context.contentResolver.openInputStream(uri)) { "Cannot open $uri" }.use { it.readBytes() }
}

object Timer {
    /** Time of the messages sent to the core, in ms. */
    fun getTime(): Long = System.currentTimeMillis()
}

object BatteryUtils {
    private const val LOW_BATTERY_PERCENT = 15

    /** Logs a warning when the battery is low: screen flashes may then be dimmed by the system. */
    fun monitorBatteryStatus(context: Context) {
        val status: Intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return
        val level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        if (level >= 0 && scale > 0 && level * 100 / scale <= LOW_BATTERY_PERCENT) {
            LoggingService.writeLog("BatteryUtils", "Battery low: $level/$scale", EnumLogLevel.WARN)
        }
    }
}

/**
 * The extension of the document at [uri], from its type or else from its name; null without uri.
 */
fun extractExtensionFromUri(context: Context, uri: Uri?): String? {
    uri ?: return null
    val fromType = context.contentResolver.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
    return fromType ?: uri.lastPathSegment?.substringAfterLast('.', "")
}

/** Used as `when (...) { }.exhaustive` to make a when statement exhaustive. */
val <T> T.exhaustive: T
    get() = this

fun Context.isNfcEnabled(): Boolean = NfcAdapter.getDefaultAdapter(this)?.isEnabled == true

/** Screen brightness setting, 0 to 255. */
fun Context.getBrightness(): Int = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255)

fun Context.getBrightnessAsFloat(): Float = getBrightness() / 255f

fun Context.getBrightnessMode(): Int =
    Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)

/** Constrains the four sides to the parent. */
fun ConstraintLayout.LayoutParams.allParents() {
    startToStart = ConstraintLayout.LayoutParams.PARENT_ID
    endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
    topToTop = ConstraintLayout.LayoutParams.PARENT_ID
    bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
}
