package com.welnolin.idcheckio.sdk

/** Build facts of the SDK (AGP would generate this class). */
object BuildConfig {
    const val BUILD_TYPE = "release"
    const val DEBUG = false
}
