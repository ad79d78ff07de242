/*
 * Routes protobuf messages between the SDK and named native pipes, in both directions. start
 * copies the module-to-pipe map and launches a MessageReceiver whose callback is processMessage,
 * which parses each incoming ZMQMsg and turns its set case into an EnumMsg passed to raiseMsg.
 * raiseMsg hands the message to every listener registered for that EnumMsg through
 * registerListenerForMsgList or registerListenerForMsgType. Outgoing protobuf objects are wrapped
 * by sendMessage in a ZMQMsg and published on the pipe named by the module, but only while the
 * started flag is set. Previews, native images and video fragments go straight to pipes that also
 * implement SdkPipeWithImagePublisher.
 */
package com.welnolin.idcheckio.sdk.handler

import android.media.Image
import android.media.MediaCodec
import com.welnolin.android.etrace.utils.exceptions.NativeException
import com.welnolin.android.sdkapi.SdkPipe
import com.welnolin.android.sdkapi.SdkPipeWithImagePublisher
import com.welnolin.idcheckio.sdk.bean.Data
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.Progress
import com.welnolin.idcheckio.sdk.bean.Quad
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.bean.message.MsgType
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.task.MessageReceiver
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobuf.ZMQMsg.MsgCase.*
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse
import com.google.protobuf.InvalidProtocolBufferException
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Msg handler component, it has a msgReceiver which receives the messages coming from the pipes.
 * According to the received message type, each message is dispatched to the corresponding list of msgListeners.
 */
class MsgHandler : IMsgHandler {

    /**
     * Created and started by start; stop calls its stop but keeps the reference.
     */
    private var messageReceiver: MessageReceiver? = null
    /**
     * Set by a successful start and cleared first thing in stop; sendMessage publishes only while
     * it is true.
     */
    private val started = AtomicBoolean()
    /**
     * One MsgListeners per message kind, created on first registration for that kind and kept even
     * after its listeners are removed.
     */
    private val listeners: MutableMap<EnumMsg, MsgListeners> = HashMap()

    /**
     * Replaced by a copy of the caller's map on each successful start; every send method looks its
     * pipe up here by module name, and a name with no entry sends nothing.
     */
    var nameToPipe: Map<String, SdkPipe?> = HashMap()

    override fun clearListeners() {
        listeners.clear()
    }

    override fun start(nameToPipe: HashMap<String, SdkPipe>) {
        // The compare-and-set lets only one caller move the flag from false to true, so a second
        // start without an earlier stop only logs and keeps the running receiver and pipes.
        if (!started.compareAndSet(false, true)) {
            LoggingService.writeLog(
                toString(),
                "Already started!",
                EnumLogLevel.DEBUG
            )
            return
        }

        // Copying the map means later changes to the caller's HashMap do not add or remove pipes
        // here.
        this.nameToPipe = HashMap(nameToPipe)
        messageReceiver = MessageReceiver(this.nameToPipe) { processMessage(it) }.apply { start() }
    }

    override fun isStarted(): Boolean {
        return started.get()
    }

    override fun stop() {
        // Clearing the flag before stopping the receiver and closing pipes makes any sendMessage
        // from this point skip publishing.
        started.set(false)
        // Taken once, so each log line in the loop shows the time elapsed since stop began: if the
        // first pipe takes 5 ms and the second 3 ms, the logs read about 5 ms and then 8 ms.
        val time = System.currentTimeMillis()

        messageReceiver?.stop()

        for ((nameKey, sdkPipe) in nameToPipe) {
            LoggingService.writeLog(
                toString(),
                "Closing pipe for $nameKey",
                EnumLogLevel.DEBUG
            )
            //Must close all pipes: a pipe that fails to close does not keep the next ones open.
            try {
                sdkPipe?.close()
            } catch (e: NativeException) {
                LoggingService.writeLog(toString(), "Failed to close the pipe for $nameKey", EnumLogLevel.DEBUG, e)
            }

            LoggingService.writeLog(
                toString(),
                "Cancelling $nameKey in : ${System.currentTimeMillis() - time} ms",
                EnumLogLevel.DEBUG
            )
        }
    }

    override fun registerListenerForMsgType(listener: IAbstractMsgSender, type: MsgType) {
        // All message kinds that EnumMsg.groupBy returns for the type are registered together,
        // always without priority.
        registerListenerForMsgList(listener, EnumMsg.groupBy(type), false)
    }

    override fun registerListenerForMsgList(
        listener: IAbstractMsgSender,
        msgList: List<EnumMsg>,
        wantPriority: Boolean
    ) {
        msgList.forEach {
            // Creating the MsgListeners on first use means a later raiseMsg for this kind finds
            // it; wantPriority is passed on to it unchanged.
            if (listeners[it] == null) {
                listeners[it] = MsgListeners()
            }
            listeners[it]?.registerListener(listener, wantPriority)
        }
    }

    override fun removeListenerForMsgList(listener: IAbstractMsgSender, msgList: List<EnumMsg>) {
        msgList.forEach {
            // Kinds that never had a listener are skipped and do not cause an error.
            listeners[it]?.removeListener(listener)
        }
    }

    override fun sendCtrlMsgResponse(
        currentModule: String,
        msg: EnumMsg,
        status: ZmqProtobuf.Response.Status
    ) {
        LoggingService.writeLog(
            TAG,
            "sendCtrlMsgResponse(currentModule=$currentModule, msg=$msg, status=$status",
            EnumLogLevel.DEBUG
        )

        try {
            // Turns the EnumMsg into a Request.Kind by matching constant names, so a message named
            // X is answered as Request.Kind.X; a name with no matching constant makes valueOf
            // throw, and the catch below logs that no response was sent.
            sendResponseZmq(currentModule, status, ZmqProtobuf.Request.Kind.valueOf(msg.name))
        } catch (e: IllegalArgumentException) { // the message has no matching Request.Kind
            LoggingService.writeLog(
                toString(),
                "Unable to send response $status unsupported => $msg",
                EnumLogLevel.INFO
            )
        }
    }

    private fun sendResponseZmq(
        module: String,
        status: ZmqProtobuf.Response.Status?,
        kind: ZmqProtobuf.Request.Kind?
    ) {
        LoggingService.writeLog(
            TAG,
            "sendResponseZmq(currentModule=$module, status=$status, kind=$kind",
            EnumLogLevel.DEBUG
        )
        // The response only carries the request kind and the status; sendMessage then puts it in
        // the response field of a ZMQMsg for the module's pipe.
        val response = ZmqProtobuf.Response.newBuilder()
            .setRequest(kind)
            .setStatus(status)
            .build()
        sendMessage(module, response)
    }

    override fun raiseMsg(enumMsg: EnumMsg, data: Any?) {
        LoggingService.writeLog(TAG, "Raise message => $enumMsg", EnumLogLevel.DEBUG)
        // With no listeners registered for the message, this does nothing.
        listeners[enumMsg]?.getListeners()?.forEach {
            it.onMsg(enumMsg, data)
        }
    }

    override fun sendMessage(currentModule: String, msg: Any) {
        val builder = ZmqProtobuf.ZMQMsg.newBuilder()
        // Each supported type fills its own field of the ZMQMsg oneof; any other type throws
        // before anything is serialised or sent, and nothing here catches that.
        when (msg) {
            is ZmqProtobuf.DeviceParameters -> builder.deviceParameters = msg
            is ZmqProtobuf.DeviceMotion -> builder.deviceMotion = msg
            is ZmqProtobuf.Response -> builder.response = msg
            is ZmqProtobuf.UIParameters -> builder.uiParameters = msg
            is ZmqProtobuf.CameraParameters -> builder.cameraParameters = msg
            is ZmqProtobuf.Measurement -> builder.measurement = msg
            is ZmqProtobuf.Network -> builder.network = msg
            is ZmqProtobuf.Configuration -> builder.configuration = msg
            is ZmqProtobuf.CustomButtonResponse -> builder.customButtonResponse = msg
            is ZmqProtobuf.StopAudioVideoCaptureResponse -> builder.setStopAVResponse(msg)
            is ZmqProtobuf.StartAudioVideoCaptureResponse -> builder.setStartAVResponse(msg)
            is ZmqProtobuf.SensorParameters -> builder.sensorParameters = msg
            is ZmqProtobuf.ViewSize -> builder.viewSize = msg
            is ZmqProtobuf.UIEvent -> builder.uievent = msg
            is ZmqProtobuf.Request -> builder.request = msg
            is ZmqProtobuf.ShowColorResponse -> builder.showColorResponse = msg
            is ZmqProtobuf.ConfirmResponse -> builder.confirmResponse = msg
            is ZmqProtobuf.CameraResponse -> builder.cameraResponse = msg
            is ZmqProtobufResponse.Image -> builder.hdShooting = msg
            is ZmqProtobuf.AdjustCropResponse -> builder.adjustCropResponse = msg
            is ZmqProtobuf.ShowLivenessTutorialResponse -> builder.tutorialResponse = msg
            is ZmqProtobuf.ShowDialogResponse -> builder.dialogResponse = msg
            is ZmqProtobufResponse.Mask -> builder.docTargetMask = msg
            is ZmqProtobuf.UIProgressBar -> builder.docAcquisitionProgress = msg
            is ZmqProtobuf.NFCMessage -> builder.nfcMessage = msg
            is ZmqProtobuf.NFCInitMessage -> builder.nfcInitMessage = msg
            else -> throw Exception("Unsupported message yet : $msg")
        }
        // Serialisation happens before the started check, so the bytes are built even when the
        // handler is stopped and the message is then dropped.
        val toSend = builder.build().toByteArray()
        // Audio-video stop responses and HD images are logged by class name only, because their
        // contents are big.
        when (msg) {
            is ZmqProtobuf.StopAudioVideoCaptureResponse,
            is ZmqProtobufResponse.Image ->
                LoggingService.writeLog(
                    TAG,
                    "Send a big message (not shown) ${msg.javaClass.name}",
                    EnumLogLevel.DEBUG
                )
            else -> {
                // Device motion is logged at VERBOSE, every other message at DEBUG.
                LoggingService.writeLog(
                    TAG,
                    "Send $msg",
                    if (msg is ZmqProtobuf.DeviceMotion) EnumLogLevel.VERBOSE else EnumLogLevel.DEBUG
                )
            }
        }
        if (started.get()) {
            try {
                val pipe = nameToPipe[currentModule]
                // The module name is used both to pick the pipe and as the name passed to publish;
                // with no pipe under that name the message is silently dropped.
                pipe?.publish(currentModule, toSend)
            } catch (e: NativeException) {
                LoggingService.writeLog(
                    TAG,
                    "The following message couldn't be send : ${msg.javaClass.name}",
                    EnumLogLevel.INFO,
                    e
                )
            }
        }
    }

    override fun sendPreview(
        module: String,
        byteArray: ByteArray,
        width: Int,
        height: Int,
        format: ZmqProtobufResponse.eImageFormat.ImageFormat,
        ts: Long
    ) {
        // Unlike sendMessage, this method and the other two image and video senders do not check
        // the started flag.
        LoggingService.writeLog(TAG, "sendPreview()", EnumLogLevel.DEBUG)
        try {
            // Size, capture timestamp and pixel format travel as a separate serialised
            // ImageMetadata next to the raw bytes.
            val metaData = ZmqProtobuf.ImageMetadata.newBuilder()
                .setWidth(width)
                .setHeight(height)
                .setCaptureTs(ts)
                .setFormat(format)
                .build()

            // The safe cast yields null for a pipe that cannot publish images, and then nothing is
            // sent and nothing is logged.
            val sdkPipeWithImagePublisher: SdkPipeWithImagePublisher? =
                nameToPipe[module] as? SdkPipeWithImagePublisher
            sdkPipeWithImagePublisher?.publishImageOwned(module, byteArray, metaData.toByteArray())
        } catch (e: NativeException) {
            LoggingService.writeLog(
                TAG,
                "The preview couldn't be sent.",
                EnumLogLevel.INFO,
                e
            )
        }
    }

    override fun sendNativePreview(module: String, image: Image) {
        LoggingService.writeLog(TAG, "sendNativePreview()", EnumLogLevel.DEBUG)
        try {
            val sdkPipeWithImagePublisher: SdkPipeWithImagePublisher? =
                nameToPipe[module] as? SdkPipeWithImagePublisher
            // The Image is handed to the pipe as it is, with no ImageMetadata built here.
            sdkPipeWithImagePublisher?.publishNativeImage(
                module,
                image
            )
        } catch (e: NativeException) {
            LoggingService.writeLog(
                TAG,
                "The native preview couldn't be sent.",
                EnumLogLevel.INFO,
                e
            )
        }
    }

    override fun sendVideoFragment(
        module: String,
        videoActionId: Int,
        byteBuf: ByteBuffer,
        bufferInfo: MediaCodec.BufferInfo
    ) {
        LoggingService.writeLog(TAG, "sendVideoFragment(${bufferInfo.flags})", EnumLogLevel.DEBUG)
        try {
            val sdkPipeWithImagePublisher: SdkPipeWithImagePublisher? =
                nameToPipe[module] as? SdkPipeWithImagePublisher

            // The three booleans are read from the MediaCodec flag bits: flags equal to
            // BUFFER_FLAG_KEY_FRAME or BUFFER_FLAG_END_OF_STREAM give key frame true, end of
            // stream true and codec config false.
            sdkPipeWithImagePublisher?.publishVideoFragment(
                module,
                videoActionId,
                byteBuf,
                bufferInfo.offset,
                bufferInfo.size,
                bufferInfo.presentationTimeUs,
                (bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0,
                (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0,
                (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
        } catch (e: NativeException) {
            LoggingService.writeLog(
                TAG,
                "The video fragment couldn't be sent.",
                EnumLogLevel.INFO,
                e
            )
        }
    }

    /**
     * Treat a Message, called by the MessageReceiver @see MessageReceiver
     * @param message - the received message
     */
    fun processMessage(message: IMsgHandler.MsgWithMetadata) {
        try {
            // Malformed bytes make parseFrom throw InvalidProtocolBufferException, which the first
            // catch logs, so a bad message is dropped and later ones are still handled.
            val msg = ZmqProtobuf.ZMQMsg.parseFrom(message.data)
            LoggingService.writeLog(
                TAG,
                "Received message => ${msg.msgCase} with timestamp : ${message.sent}",
                EnumLogLevel.DEBUG
            )

            when (msg.msgCase) {
                // CROP and DEFAULTCROPMASK both raise QUAD, so their listeners cannot tell the two
                // apart; corners always go to Quad in the order left-top, left-bottom, right-top,
                // right-bottom.
                CROP -> raiseMsg(
                    EnumMsg.QUAD, Quad(
                        msg.crop.mask.leftTop,
                        msg.crop.mask.leftBottom,
                        msg.crop.mask.rightTop,
                        msg.crop.mask.rightBottom
                    )
                )
                // The debug mask uses the same corner order but is raised as DEBUG_QUAD, so it
                // reaches different listeners.
                DEBUGCROPMASK -> raiseMsg(
                    EnumMsg.DEBUG_QUAD, Quad(
                        msg.debugCropMask.mask.leftTop,
                        msg.debugCropMask.mask.leftBottom,
                        msg.debugCropMask.mask.rightTop,
                        msg.debugCropMask.mask.rightBottom
                    )
                )
                DEFAULTCROPMASK -> raiseMsg(
                    EnumMsg.QUAD, Quad(
                        msg.defaultCropMask.leftTop,
                        msg.defaultCropMask.leftBottom,
                        msg.defaultCropMask.rightTop,
                        msg.defaultCropMask.rightBottom
                    )
                )
                CONFIRM -> raiseMsg(EnumMsg.DATA, Data(msg.confirm))
                PROCESSINGRESULT -> raiseMsg(EnumMsg.PROCESSING_RESULT, msg.processingResult)
                UICUSTOM -> raiseMsg(EnumMsg.CUSTOM_MESSAGE, msg.uiCustom)
                CUSTOMBUTTON -> raiseMsg(EnumMsg.CUSTOM_BUTTON, msg.customButton)
                SHOWCOLORSEQ -> raiseMsg(EnumMsg.COLOR, msg.showColorSeq)
                FACE -> raiseMsg(EnumMsg.FACE_LOCATION, msg.face)
                CAMERAVIEWTRANSFORM -> raiseMsg(
                    EnumMsg.CAMERA_VIEW_TRANSFORM,
                    msg.cameraViewTransform
                )
                ADJUSTCROPREQUEST -> raiseMsg(EnumMsg.ADJUST_CROP, msg.adjustCropRequest)
                TUTORIAL -> raiseMsg(EnumMsg.LIVENESS_TUTORIAL, msg.tutorial)
                DIALOG -> raiseMsg(EnumMsg.DIALOG, msg.dialog)
                // The kind is matched to EnumMsg by constant name and raised with no data; a kind
                // name missing from EnumMsg throws IllegalArgumentException, handled by the second
                // catch.
                UIMESSAGE -> raiseMsg(EnumMsg.valueOf(msg.uiMessage.kind.name), null)
                SHOWDEBUG -> {
                    when {
                        // Text is tested first, so a debug message that has both text and a mask
                        // is raised only as DEBUG_TEXT.
                        msg.showDebug.hasText() -> raiseMsg(
                            EnumMsg.DEBUG_TEXT,
                            msg.showDebug.text
                        )
                        msg.showDebug.hasMask() -> raiseMsg(
                            EnumMsg.DEBUG_MASK,
                            msg.showDebug.mask
                        )
                        else -> LoggingService.writeLog(
                            TAG,
                            "Received an unset show debug message.",
                            EnumLogLevel.DEBUG
                        )
                    }
                }
                UIPROGRESSBAR -> {
                    // The show flag picks display or hide, and the infinite flag is passed along
                    // in both cases.
                    if (msg.uiProgressBar.show) {
                        raiseMsg(EnumMsg.DISPLAY_PROGRESS_BAR, msg.uiProgressBar.infinite)
                    } else {
                        raiseMsg(EnumMsg.HIDE_PROGRESS_BAR, msg.uiProgressBar.infinite)
                    }
                }
                CAMERAREQUEST -> raiseMsg(EnumMsg.CAMERA_REQUEST, msg.cameraRequest)
                STARTAV -> raiseMsg(EnumMsg.START_VIDEO, msg.startAV)
                STOPAV -> raiseMsg(EnumMsg.STOP_VIDEO, msg.stopAV)
                // The network message holds its own oneof; each case goes to a different EnumMsg
                // and an unset case is only logged.
                NETWORK -> when (msg.network.msgOrEvtCase) {
                    ZmqProtobuf.Network.MsgOrEvtCase.MSG -> raiseMsg(
                        EnumMsg.NETWORK_MESSAGE,
                        msg.network.msg
                    )
                    ZmqProtobuf.Network.MsgOrEvtCase.EVENT -> raiseMsg(
                        EnumMsg.NETWORK_EVENT,
                        msg.network.event
                    )
                    ZmqProtobuf.Network.MsgOrEvtCase.REQUEST -> raiseMsg(
                        EnumMsg.NETWORK_REQUEST,
                        msg.network.request
                    )
                    else -> LoggingService.writeLog(
                        TAG,
                        "Received an unset network message.",
                        EnumLogLevel.DEBUG
                    )
                }
                NFCMESSAGE -> {
                    // An NFC message with at least one APDU is raised as NFC_MESSAGE; an empty
                    // APDU list raises the same object as NFC_ERROR.
                    if(msg.nfcMessage.apduList.isNotEmpty()) {
                        raiseMsg(EnumMsg.NFC_MESSAGE, msg.nfcMessage)
                    } else {
                        raiseMsg(EnumMsg.NFC_ERROR, msg.nfcMessage)
                    }

                }
                NFCRESULT -> raiseMsg(EnumMsg.NFC_RESULT, msg.nfcResult)
                // Same name matching as UIMESSAGE: Request.Kind.X is raised as EnumMsg.X with no
                // data.
                REQUEST -> raiseMsg(EnumMsg.valueOf(msg.request.kind.name), null)
                // Progression and visibility are packed into a Progress before they reach
                // listeners.
                DOCACQUISITIONPROGRESS -> raiseMsg(EnumMsg.VIDEOIDSCAN_DOC_ACQUISITION_PROGRESS, Progress(msg.docAcquisitionProgress.progression, msg.docAcquisitionProgress.show))
                // A ZMQMsg with no field set is logged at VERBOSE only; cases not listed above are
                // logged with their content and ignored.
                MSG_NOT_SET -> LoggingService.writeLog(TAG, "Empty message", EnumLogLevel.VERBOSE)
                else -> LoggingService.writeLog(TAG, "Message not used : $msg", EnumLogLevel.DEBUG)
            }
        } catch (e: InvalidProtocolBufferException) {
            LoggingService.writeLog(
                TAG,
                "An exception occurred during message processing.",
                EnumLogLevel.INFO,
                e
            )
        } catch (e: IllegalArgumentException) {
            // Catches any IllegalArgumentException thrown in the try block, including one thrown
            // by a listener during raiseMsg, and logs it with the same message; exceptions of
            // other types leave processMessage.
            LoggingService.writeLog(
                TAG,
                "Failed to retrieve EnumCtrlMsg from Request.Kind.",
                EnumLogLevel.INFO,
                e
            )
        }
    }

    companion object {
        private const val TAG = "MsgHandler"
    }
}
