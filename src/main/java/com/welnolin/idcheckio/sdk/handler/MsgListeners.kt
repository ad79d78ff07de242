package com.welnolin.idcheckio.sdk.handler

/**
 * Listeners of one message. Priority listeners come first; a listener is kept once.
 */
internal class MsgListeners {
    private val priorityListeners = mutableListOf<IAbstractMsgSender>()
    private val otherListeners = mutableListOf<IAbstractMsgSender>()

    @Synchronized
    fun registerListener(listener: IAbstractMsgSender, wantPriority: Boolean) {
        if (listener in priorityListeners || listener in otherListeners) return
        (if (wantPriority) priorityListeners else otherListeners).add(listener)
    }

    @Synchronized
    fun removeListener(listener: IAbstractMsgSender) {
        priorityListeners.remove(listener)
        otherListeners.remove(listener)
    }

    /**
     * A copy, so listeners may register or leave while the message is dispatched.
     */
    @Synchronized
    fun getListeners(): List<IAbstractMsgSender> = priorityListeners + otherListeners
}
