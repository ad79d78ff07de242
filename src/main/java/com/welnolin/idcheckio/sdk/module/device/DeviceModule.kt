/*
 * On start, reports the device and the UI language to the core. It sends two messages under the
 * module's toString name: first the device parameters DeviceUtils builds from the activity, then
 * UIParameters carrying the default locale. Every other lifecycle hook does nothing.
 */
package com.welnolin.idcheckio.sdk.module.device

import android.app.Activity
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.module.AbstractModule
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.utils.DeviceUtils
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import java.util.Locale

/**
 * Tells the core about the device and the language of the screens when it starts.
 */
class DeviceModule(msgHandler: IMsgHandler, private val activity: Activity) : AbstractModule(msgHandler) {

    override val currentModule: EnumModule
        get() = EnumModule.DEVICE

    override fun startInModule() {
        msgHandler.sendMessage(toString(), DeviceUtils.getDeviceParameters(activity).build())
        // Locale.toString gives forms such as "en_US", with an underscore, not a BCP 47 tag.
        msgHandler.sendMessage(toString(), ZmqProtobuf.UIParameters.newBuilder().setLanguage(Locale.getDefault().toString()).build())
    }

    override fun createInModule() {}

    override fun connectInModule() {}

    override fun disconnectInModule() {}

    override fun destroyInModule() {}
}
