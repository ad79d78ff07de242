package com.welnolin.idcheckio.sdk.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's stored values: the installation id and what the licence module stores.
 */
object StorageUtils {

    const val PHONE_INSTALLATION_UID = "PHONE_INSTALLATION_UID"
    private const val PREFERENCES = "idcheckio_sdk"

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun getStringParameter(context: Context, key: String, defaultValue: String): String? =
        preferences(context).getString(key, defaultValue)

    fun setStringParameter(context: Context, key: String, value: String) {
        preferences(context).edit().putString(key, value).apply()
    }

    /** True when the licence module has stored values of a former activation. */
    fun checkLocalInstanceExists(context: Context): Boolean =
        preferences(context).all.keys.any { it != PHONE_INSTALLATION_UID }

    /** Drops what the licence module stored; the installation id stays. */
    fun clearLocalLicense(context: Context) {
        val editor = preferences(context).edit()
        preferences(context).all.keys.filter { it != PHONE_INSTALLATION_UID }.forEach { editor.remove(it) }
        editor.apply()
    }
}
