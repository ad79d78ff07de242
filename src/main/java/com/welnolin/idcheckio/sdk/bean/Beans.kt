/*
 * Plain holders that carry capture results and settings between the native core's protobuf
 * messages and the Android side. Quad converts core points into android.graphics.Point, so the
 * rest of the app works in a single point type. The other classes only hold values, with nothing
 * beyond custom toString. ICisListener is the set of callbacks an online flow reports through.
 */
package com.welnolin.idcheckio.sdk.bean

import android.graphics.Point
import com.welnolin.idcheckio.sdk.interfaces.cis.CISType
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.service.camera.CameraType
import com.welnolin.idcheckio.sdk.interfaces.camera.Facing
import com.welnolin.idcheckio.sdk.interfaces.camera.Size
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse

/**
 * A document quadrilateral in view coordinates.
 */
data class Quad(val leftTop: Point, val leftBottom: Point, val rightTop: Point, val rightBottom: Point) {

    /**
     * Copies each core point's x and y into a new android Point through the private toPoint
     * extension.
     */
    constructor(
        leftTop: ZmqProtobufResponse.Point,
        leftBottom: ZmqProtobufResponse.Point,
        rightTop: ZmqProtobufResponse.Point,
        rightBottom: ZmqProtobufResponse.Point
    ) : this(leftTop.toPoint(), leftBottom.toPoint(), rightTop.toPoint(), rightBottom.toPoint())

    /** True when every corner is at the origin. */
    val isEmpty: Boolean
        get() = listOf(leftTop, leftBottom, rightTop, rightBottom).all { it.x == 0 && it.y == 0 }

    /**
     * Writes each corner as plain x,y pairs, so a whole quad logs on one line.
     */
    override fun toString(): String =
        "Quad(leftTop=${leftTop.x},${leftTop.y} leftBottom=${leftBottom.x},${leftBottom.y} " +
            "rightTop=${rightTop.x},${rightTop.y} rightBottom=${rightBottom.x},${rightBottom.y})"

    companion object {
        @JvmStatic
        fun buildEmpty() = Quad(Point(0, 0), Point(0, 0), Point(0, 0), Point(0, 0))
    }
}

private fun ZmqProtobufResponse.Point.toPoint() = Point(x, y)

/** Data of a document the core asks the user to confirm. */
class Data(confirm: ZmqProtobuf.ConfirmRequest?) {
    // Null when the core sent no confirm request; readers must check it.
    val confirmRequest: ZmqProtobuf.ConfirmRequest? = confirm
}

/** Progress of an acquisition, in percent. */
data class Progress(val progression: Int, val show: Boolean)

data class DebugMask(val id: Int, val mask: Quad, val color: Int)

data class CustomUiMessage(
    val hAlign: ZmqProtobuf.UICustomMessage.HorizontalAlign,
    val vAlign: ZmqProtobuf.UICustomMessage.VerticalAlign,
    val idTextView: Int?,
    val text: String,
    val fontSize: Int
)

/** A camera of the device, as offered to the capture. */
class Characteristics(
    val id: String,
    val facing: Facing,
    val hardWareLevel: Int,
    var isEnabled: Boolean = true,
    var captureType: CameraType = CameraType.PREVIEW
) {
    /**
     * Not part of the constructor or of toString, so a logged Characteristics does not show the
     * video size or the fps.
     */
    var videoSize: Size? = null
    var videoFps: Float = 0f

    override fun toString() = "Characteristics(id=$id, facing=$facing, hardWareLevel=$hardWareLevel, isEnabled=$isEnabled)"
}

/** The online context given in SDK 5 and before. */
class CISContext {
    /**
     * Every field starts null and is set one by one, so any of them may still be unset when the
     * object is read.
     */
    var folderUid: String? = null
    var referenceDocUid: String? = null
    var referenceTaskUid: String? = null
    var biometricConsent: Boolean? = null
    var cisType: CISType? = null
}

/**
 * The three outcomes of an online flow: ready with the CaptureParams to capture with, a fatal
 * error, or the final result.
 */
interface ICisListener {
    fun onCisReady(captureParams: CaptureParams)
    fun onFatalError()
    fun onEnd(idcheckioResult: IdcheckioResult)
}
