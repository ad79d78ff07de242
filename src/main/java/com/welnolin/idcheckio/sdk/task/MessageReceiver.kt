package com.welnolin.idcheckio.sdk.task

import android.os.Handler
import android.os.Looper
import com.welnolin.android.etrace.utils.exceptions.NativeException
import com.welnolin.android.sdkapi.SdkPipe
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reads the frames of every pipe on its own thread and hands them, in arrival order, to
 * [onMessage] on the main thread, where the modules and the view model live.
 */
internal class MessageReceiver(
    private val nameToPipe: Map<String, SdkPipe?>,
    private val onMessage: (IMsgHandler.MsgWithMetadata) -> Unit
) {
    private val running = AtomicBoolean()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var thread: Thread? = null

    fun start() {
        if (!running.compareAndSet(false, true)) return
        thread = Thread({ readLoop() }, TAG).apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Returns once the reading thread has ended, so the pipes can be closed after it.
     */
    fun stop() {
        running.set(false)
        thread?.join(JOIN_TIMEOUT_MS)
        thread = null
    }

    private fun readLoop() {
        val pipes = nameToPipe.values.filterNotNull()
        while (running.get()) {
            if (pipes.isEmpty()) {
                Thread.sleep(POLL_TIMEOUT_MS)
                continue
            }
            for (pipe in pipes) {
                val frame = try {
                    pipe.receive(POLL_TIMEOUT_MS)
                } catch (e: NativeException) {
                    LoggingService.writeLog(TAG, "Failed to read a pipe", EnumLogLevel.INFO, e)
                    null
                } ?: continue
                val message = IMsgHandler.MsgWithMetadata(frame.data, frame.sent)
                mainHandler.post { deliver(message) }
            }
        }
    }

    private fun deliver(message: IMsgHandler.MsgWithMetadata) {
        if (!running.get()) return
        try {
            onMessage(message)
        } catch (e: RuntimeException) {
            LoggingService.writeLog(TAG, "A listener failed on a message", EnumLogLevel.ERROR, e)
        }
    }

    private companion object {
        const val TAG = "MessageReceiver"
        const val POLL_TIMEOUT_MS = 20L
        const val JOIN_TIMEOUT_MS = 1000L
    }
}
