/*
 * Tests check how MsgHandler and ClientModule deliver SDK messages to the host's
 * IdcheckioInteractionInterface callback. The first test registers listeners and then starts the
 * handler on a UI SdkPipe. It delivers two serialized ZMQMsg payloads and polls until both
 * callbacks arrive. Then it stops the handler and checks their order, their payloads and that the
 * pipe was closed. The second test registers all UI listeners, removes them, and then raises
 * messages straight on the handler, expecting the callback never to run.
 */
package com.welnolin.idcheckio.sdk

import android.os.Looper
import com.welnolin.android.sdkapi.ComponentType
import com.welnolin.android.sdkapi.SdkPipe
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.handler.MsgHandler
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioUIMsg
import com.welnolin.idcheckio.sdk.interfaces.QuadMsg
import com.welnolin.idcheckio.sdk.module.client.ClientModule
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MsgHandlerTest {

    /**
     * Returns the Point builder unbuilt, since the Mask setters below accept builders.
     */
    private fun point(x: Int, y: Int) = ZmqProtobufResponse.Point.newBuilder().setX(x).setY(y)

    @Test
    fun coreMessagesOnThePipeReachTheClientModule() {
        // Keeps each callback's interaction and data in arrival order, so the later index checks
        // rely on the crop being delivered before the UI message.
        val received = mutableListOf<Pair<IdcheckioInteraction, Any?>>()
        val handler = MsgHandler()
        val client = ClientModule(handler, object : IdcheckioInteractionInterface {
            override fun onIdcheckioInteraction(interaction: IdcheckioInteraction, data: Any?) {
                received += interaction to data
            }
        })
        // Both listeners are registered before start, so no delivered message can arrive ahead of
        // its listener.
        client.registerListener(EnumMsg.QUAD, false)
        client.registerUiListener(listOf(IdcheckioUIMsg.INVALID_DOCTYPE), false)
        val pipe = SdkPipe(ComponentType.UI)
        // The handler only gets the pipe under the "ui" key, which is where the messages below are
        // delivered.
        handler.start(hashMapOf("ui" to pipe))
        try {
            val mask = ZmqProtobufResponse.Mask.newBuilder()
                .setLeftTop(point(10, 20)).setLeftBottom(point(10, 80)).setRightTop(point(90, 20)).setRightBottom(point(90, 80))
            // Mask corners are leftTop (10,20), leftBottom (10,80), rightTop (90,20) and
            // rightBottom (90,80), and the flattened list asserted later must repeat them in this
            // order.
            pipe.deliver(ZmqProtobuf.ZMQMsg.newBuilder().setCrop(ZmqProtobuf.CropMask.newBuilder().setMask(mask)).build().toByteArray())
            // The UI message kind reaches the host by name: OCR_BAD_DOCTYPE is INVALID_DOCTYPE.
            pipe.deliver(
                ZmqProtobuf.ZMQMsg.newBuilder()
                    .setUiMessage(ZmqProtobuf.UIMessage.newBuilder().setKind(ZmqProtobuf.UIMessage.Kind.OCR_BAD_DOCTYPE)).build().toByteArray()
            )
            // Polls at most 300 rounds of 10 ms, about three seconds, and stops early once both
            // callbacks are in. Each round idles the Robolectric main looper so that tasks queued
            // there run on this thread. On timeout, the size assertion reports the shortfall.
            var tries = 0
            while (received.size < 2 && tries++ < 300) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
        } finally {
            // Stopping in finally keeps a failed delivery from leaving the handler running, and
            // the pipe is expected to be closed by this call.
            handler.stop()
        }

        assertEquals(2, received.size)
        val (interaction, quadMsg) = received[0]
        assertEquals(IdcheckioInteraction.QUAD, interaction)
        // The crop arrives as a QuadMsg that is expected to be visible.
        val quad = (quadMsg as QuadMsg).quad
        assertTrue(quadMsg.isVisible)
        assertEquals(listOf(10, 20, 10, 80, 90, 20, 90, 80), listOf(quad.leftTop, quad.leftBottom, quad.rightTop, quad.rightBottom).flatMap { listOf(it.x, it.y) })
        // A UI message comes through as the UI interaction, with the IdcheckioUIMsg value as its
        // data.
        assertEquals(IdcheckioInteraction.UI to IdcheckioUIMsg.INVALID_DOCTYPE, received[1])
        assertTrue(pipe.isClosed)
    }

    @Test
    fun removedUiListenersHearNoMoreOfTheirMessages() {
        val received = mutableListOf<Any?>()
        val handler = MsgHandler()
        val client = ClientModule(handler, object : IdcheckioInteractionInterface {
            override fun onIdcheckioInteraction(interaction: IdcheckioInteraction, data: Any?) {
                received += data
            }
        })
        // As the SdkManager registers and removes the UI interaction.
        client.registerUiListener(IdcheckioUIMsg.values().toList(), false)
        client.removeListener(IdcheckioUIMsg.values().toList())
        // Messages are raised directly, without start or a pipe, and neither one may reach the
        // callback.
        handler.raiseMsg(EnumMsg.OCR_CHECKSUM_KO, null)
        handler.raiseMsg(EnumMsg.HIDE_ZOOM, null)
        assertEquals(emptyList<Any?>(), received)
    }
}
