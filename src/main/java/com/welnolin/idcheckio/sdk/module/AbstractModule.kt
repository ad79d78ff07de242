/*
 * Tracks a module's lifecycle with three flags and turns repeated or out-of-order calls into
 * no-ops before handing each real transition to a subclass hook. connect must come before start,
 * and start creates resources itself. disconnect clears the started flag, and destroyResources
 * disconnects first.
 */
package com.welnolin.idcheckio.sdk.module

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.handler.IMsgHandler

import java.io.IOException

abstract class AbstractModule(protected val msgHandler: IMsgHandler) : Module {

    /**
     * Set only when connect receives non-null params; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var captureParams: CaptureParams

    /**
     * Indicates if module is started or not
     */
    var isStarted = false
        private set

    private var connected = false
    private var resourcesCreated = false

    final override fun start() {
        if (isStarted) return

        // Throws IllegalArgumentException when start comes before connect.
        require(connected) { "Module started, but must be connected first!" }

        createResources()
        isStarted = true
        startInModule()
    }

    final override fun connect(params: CaptureParams?) {
        if (params != null) {
            captureParams = params
        }

        // Params are stored before this check, so a repeated connect still replaces them without
        // calling connectInModule again.
        if (connected) return

        connected = true
        connectInModule()
    }

    final override fun disconnect() {
        if (!connected) return

        connected = false
        isStarted = false
        disconnectInModule()
    }

    final override fun createResources() {
        if (resourcesCreated) return
        resourcesCreated = true
        createInModule()
    }

    final override fun destroyResources() {
        // Runs even when no resources exist, so a module is always disconnected after this call.
        disconnect()
        if (!resourcesCreated) return

        resourcesCreated = false
        destroyInModule()
    }

    override fun toString(): String {
        return currentModule.seqModule
    }

    abstract val currentModule: EnumModule

    /**
     * Start this module, must be override
     * @throws IOException if an IO issue occurs
     */
    @Throws(IOException::class)
    protected abstract fun startInModule()

    protected abstract fun createInModule()

    protected abstract fun connectInModule()

    protected abstract fun disconnectInModule()

    protected abstract fun destroyInModule()
}
