package com.welnolin.idcheckio.sdk.module

import com.welnolin.idcheckio.sdk.bean.CaptureParams

/**
 * Lifecycle of a module linked to the core.
 */
interface Module {
    fun connect(params: CaptureParams?)
    fun start()
    fun disconnect()
    fun createResources()
    fun destroyResources()
}

/**
 * The modules, in start order; [seqModule] names the module's pipe and the sender of its messages.
 */
enum class EnumModule(val seqModule: String) {
    CAMERA("camera"),
    DEVICE("device"),
    SENSOR("sensor"),
    UI("ui"),
    NETWORK("network"),
    NFC("nfc"),
    CLIENT("client")
}
