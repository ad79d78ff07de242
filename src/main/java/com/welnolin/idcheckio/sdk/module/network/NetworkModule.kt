/*
 * Runs the HTTP requests the core sends as NETWORK_REQUEST messages and answers each with a
 * Network message carrying the same request id. Connect registers for NETWORK messages and
 * disconnect removes the listener. Requests are accepted only while the module is started. Each
 * request runs on one background thread with OkHttp, so requests are handled one at a time in
 * arrival order.
 */
package com.welnolin.idcheckio.sdk.module.network

import com.google.protobuf.ByteString
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.bean.message.MsgType
import com.welnolin.idcheckio.sdk.handler.IAbstractMsgSender
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.module.AbstractModule
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import java.io.IOException
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Carries out the HTTP requests the core asks for and answers each with its status and body.
 */
class NetworkModule(msgHandler: IMsgHandler) : AbstractModule(msgHandler), IAbstractMsgSender {

    private val client = OkHttpClient()
    /**
     * A single thread keeps network calls off the message thread and serialises them.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override val currentModule: EnumModule
        get() = EnumModule.NETWORK

    override fun connectInModule() {
        msgHandler.registerListenerForMsgType(this, MsgType.NETWORK)
    }

    override fun disconnectInModule() {
        msgHandler.removeListenerForMsgList(this, EnumMsg.groupBy(MsgType.NETWORK))
    }

    override fun onMsg(msg: EnumMsg, data: Any?) {
        // Other messages, and requests that arrive before start, get no reply at all. The cast
        // expects a NetworkRequest payload; any other type throws ClassCastException on the
        // caller's thread.
        if (msg == EnumMsg.NETWORK_REQUEST && isStarted) {
            val request = data as ZmqProtobuf.NetworkRequest
            executor.execute { answer(request) }
        }
    }

    private fun answer(request: ZmqProtobuf.NetworkRequest) {
        val reply = ZmqProtobuf.NetworkMessage.newBuilder().setRequestId(request.requestId)
        try {
            // GET and an empty method send no body, because OkHttp rejects a body on GET. Every
            // other method sends the request's body bytes, which may be empty. An empty method is
            // sent as GET.
            val body = if (request.method == "GET" || request.method.isEmpty()) null else request.body.toByteArray().toRequestBody()
            // use closes the response once its body is read. Non-2xx codes are not treated as
            // errors; their status and body are passed through.
            client.newCall(Request.Builder().url(request.url).method(request.method.ifEmpty { "GET" }, body).build()).execute().use {
                reply.setStatus(it.code).setBody(ByteString.copyFrom(it.body.bytes()))
            }
        } catch (e: IOException) {
            LoggingService.writeLog(toString(), "Request ${request.requestId} failed", EnumLogLevel.INFO, e)
            reply.setStatus(-1)
        }
        // Sent both after a response and after an IOException, so the core gets one reply per
        // answered request.
        msgHandler.sendMessage(toString(), ZmqProtobuf.Network.newBuilder().setMsg(reply).build())
    }

    override fun startInModule() {}

    override fun createInModule() {}

    override fun destroyInModule() {}
}
