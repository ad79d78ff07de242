/*
 * User and host actions as objects with a single execute method. Each CoreCommand builds one
 * protobuf message and sends it to the core under the module name given at construction. The other
 * commands act locally on a camera service, the verso listener or the activity. EnumCommand holds
 * the keys of host commands and EnumCommandInternal those of the SDK's own screens. Timestamps are
 * taken with Timer.getTime when execute runs, not when the user acted.
 */
package com.welnolin.idcheckio.sdk.module.ui.command

import android.app.Activity
import com.welnolin.idcheckio.sdk.bean.Quad
import com.welnolin.idcheckio.sdk.bean.SdkEnvironmentInternal
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.module.ui.IScanOrSkipVersoListener
import com.welnolin.idcheckio.sdk.service.camera.CameraService
import com.welnolin.idcheckio.sdk.service.camera.camera1.Camera1Service
import com.welnolin.idcheckio.sdk.service.view.ViewService
import com.welnolin.idcheckio.sdk.utils.Timer
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse

/** An action the user or the host triggers. */
interface Command {
    fun execute()
}

/** Key of a command. */
interface IEnumCommand

/** Commands the host may run. */
enum class EnumCommand : IEnumCommand {
    TakePicture, StopFlash, StartFlash, AcceptResults, DeclineResults, AcceptAdjustCrop, DeclineAdjustCrop, ScanVerso, SkipVerso, ConfirmRetry
}

/** Commands of the SDK's own screens. */
enum class EnumCommandInternal : IEnumCommand {
    StartColors, SkipTutorial, ConfirmDialogClick, EndColors, OneShotFocus, CustomButtonClick, Back
}

/** Sends [message] to the core on [module]. */
abstract class CoreCommand(protected val msgHandler: IMsgHandler, protected val module: String) : Command {
    /**
     * The module string is passed as the sender, so the core sees the message as coming from that
     * module.
     */
    protected fun send(message: Any) = msgHandler.sendMessage(module, message)
}

/** Manual shot. */
class TakePicture(msgHandler: IMsgHandler, module: String) : CoreCommand(msgHandler, module) {
    /**
     * Sends a MANUAL_SHOT UI event stamped at the moment execute runs.
     */
    override fun execute() = send(ZmqProtobuf.UIEvent.newBuilder().setKind(ZmqProtobuf.UIEvent.Kind.MANUAL_SHOT).setTs(Timer.getTime()).build())
}

class AcceptResults(msgHandler: IMsgHandler, module: String) : CoreCommand(msgHandler, module) {
    /**
     * Acceptance and refusal use the same ConfirmResponse message and differ only in the accepted
     * flag.
     */
    override fun execute() = send(ZmqProtobuf.ConfirmResponse.newBuilder().setAccepted(true).build())
}

class DeclineResults(msgHandler: IMsgHandler, module: String) : CoreCommand(msgHandler, module) {
    override fun execute() = send(ZmqProtobuf.ConfirmResponse.newBuilder().setAccepted(false).build())
}

class StartColors(msgHandler: IMsgHandler, module: String) : CoreCommand(msgHandler, module) {
    /**
     * Start and end of the colour display share ShowColorResponse: ended is false here and true in
     * EndColors. Each is stamped.
     */
    override fun execute() = send(ZmqProtobuf.ShowColorResponse.newBuilder().setEnded(false).setTs(Timer.getTime()).build())
}

class EndColors(msgHandler: IMsgHandler, module: String) : CoreCommand(msgHandler, module) {
    override fun execute() = send(ZmqProtobuf.ShowColorResponse.newBuilder().setEnded(true).setTs(Timer.getTime()).build())
}

class SkipTutorial(msgHandler: IMsgHandler, module: String) : CoreCommand(msgHandler, module) {
    override fun execute() = send(ZmqProtobuf.ShowLivenessTutorialResponse.newBuilder().setSkipped(true).build())
}

class ConfirmDialogClick(msgHandler: IMsgHandler, module: String) : CoreCommand(msgHandler, module) {
    /**
     * The no-argument form reports success, stamped now, with an empty error message.
     */
    override fun execute() = execute(true, Timer.getTime(), null)

    /**
     * A null errorMessage is sent as "", because protobuf setters reject null.
     */
    fun execute(isStatusOK: Boolean, timestamp: Long, errorMessage: String?) = send(
        ZmqProtobuf.ShowDialogResponse.newBuilder().setOk(isStatusOK).setTs(timestamp).setErrorMessage(errorMessage.orEmpty()).build()
    )
}

class CustomButtonClick(msgHandler: IMsgHandler, module: String) : CoreCommand(msgHandler, module) {
    /**
     * The no-argument form reports button id 0, stamped now.
     */
    override fun execute() = execute(0, Timer.getTime())

    fun execute(id: Int, timestamp: Long) = send(ZmqProtobuf.CustomButtonResponse.newBuilder().setId(id).setTs(timestamp).build())
}

class DeclineAdjustCrop(msgHandler: IMsgHandler, module: String) : CoreCommand(msgHandler, module) {
    override fun execute() = send(ZmqProtobuf.AdjustCropResponse.newBuilder().setAccepted(false).build())
}

/** Accepts the crop, as the core proposed it or as adjusted by the user. */
class AcceptAdjustCrop(msgHandler: IMsgHandler, module: String, val viewService: ViewService) : CoreCommand(msgHandler, module) {
    /**
     * Accepting without a quad sends no crop mask.
     */
    override fun execute() = send(ZmqProtobuf.AdjustCropResponse.newBuilder().setAccepted(true).build())

    /**
     * Corners are copied as given, with no scaling. For example, leftTop (10, 20) becomes Point
     * x=10, y=20.
     */
    fun execute(quad: Quad) = send(
        ZmqProtobuf.AdjustCropResponse.newBuilder().setAccepted(true).setCropMask(
            ZmqProtobufResponse.Mask.newBuilder()
                .setLeftTop(point(quad.leftTop.x, quad.leftTop.y))
                .setLeftBottom(point(quad.leftBottom.x, quad.leftBottom.y))
                .setRightTop(point(quad.rightTop.x, quad.rightTop.y))
                .setRightBottom(point(quad.rightBottom.x, quad.rightBottom.y))
        ).build()
    )

    /**
     * Returns the builder, which the Mask setters accept directly.
     */
    private fun point(x: Int, y: Int) = ZmqProtobufResponse.Point.newBuilder().setX(x).setY(y)
}

/**
 * cameraService is a var, so the flash acts on whichever service is set when execute runs.
 */
class StartFlash(var cameraService: CameraService) : Command {
    override fun execute() = cameraService.startFlash()
}

class StopFlash(var cameraService: CameraService) : Command {
    override fun execute() = cameraService.stopFlash()
}

/** Tap to focus, with Camera1 only. */
class OneShotFocus(private val camera1Service: Camera1Service?) : Command {
    override fun execute() {
        // Does nothing when there is no Camera1Service or no open camera. The focus result is
        // ignored.
        camera1Service?.camera?.autoFocus { _, _ -> }
    }
}

class ScanVerso(private val listener: IScanOrSkipVersoListener) : Command {
    override fun execute() = listener.onScanVersoButtonClicked()
}

class SkipVerso(private val listener: IScanOrSkipVersoListener) : Command {
    override fun execute() = listener.onSkipVersoButtonClicked()
}

/**
 * Leaves the capture screen. During a liveness or a server (falcon) session, [token] is the
 * session's and [environment] its server's.
 */
class Back internal constructor(
    private val activity: Activity,
    val isFalconSession: Boolean,
    val token: String?,
    internal val environment: SdkEnvironmentInternal?
) : Command {
    override fun execute() {
        // onBackPressed must run on the UI thread, so it is posted there and execute can be called
        // from any thread. execute itself does not read isFalconSession, token or environment.
        activity.runOnUiThread { @Suppress("DEPRECATION") activity.onBackPressed() }
    }
}
