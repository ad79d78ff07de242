/*
 * Reports the device's motion sensors to the core and streams accelerometer readings while
 * started. On start it sends whether an accelerometer and a gyroscope exist, then registers for
 * the accelerometer at UI rate. Each reading is forwarded as a DeviceMotion message with a Timer
 * timestamp. For a LIVENESS document the brightness service runs between start and disconnect.
 * Without a SensorManager both flags are false and nothing is registered.
 */
package com.welnolin.idcheckio.sdk.module.sensor

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.module.AbstractModule
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.service.brightness.BrightnessService
import com.welnolin.idcheckio.sdk.utils.Timer
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

/**
 * Sends the device's sensors to the core, then the accelerometer's motion while started; during a
 * liveness capture, also the screen brightness (BrightnessService).
 */
class SensorModule(msgHandler: IMsgHandler, activity: Activity) : AbstractModule(msgHandler), SensorEventListener {

    /**
     * The safe cast yields null instead of throwing when the service is missing. Every later use
     * goes through ?.
     */
    private val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val brightnessService = BrightnessService(activity, msgHandler, EnumModule.SENSOR.seqModule)

    override val currentModule: EnumModule
        get() = EnumModule.SENSOR

    override fun startInModule() {
        val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        msgHandler.sendMessage(
            toString(),
            ZmqProtobuf.SensorParameters.newBuilder()
                .setHasAccelerometer(accelerometer != null)
                .setHasGyroscope(sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null)
                .build()
        )
        // Only the accelerometer is listened to; the gyroscope is only reported as present or
        // absent.
        accelerometer?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        // Paired with the same document-type check in disconnectInModule, which stops the service.
        if (captureParams.documentType == DocumentType.LIVENESS) brightnessService.start()
    }

    /**
     * values[0..2] are the accelerometer's x, y and z in m/s². The timestamp comes from Timer, not
     * from event.timestamp, so it shares the clock of the other messages.
     */
    override fun onSensorChanged(event: SensorEvent) {
        msgHandler.sendMessage(
            toString(),
            ZmqProtobuf.DeviceMotion.newBuilder()
                .setX(event.values[0]).setY(event.values[1]).setZ(event.values[2]).setTs(Timer.getTime())
                .build()
        )
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun createInModule() {}

    override fun connectInModule() {}

    override fun disconnectInModule() {
        // Removes this listener from every sensor it was registered for.
        sensorManager?.unregisterListener(this)
        if (captureParams.documentType == DocumentType.LIVENESS) brightnessService.stop()
    }

    override fun destroyInModule() {}
}
