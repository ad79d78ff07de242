package com.welnolin.idcheckio.sdk.handler

import com.welnolin.idcheckio.sdk.bean.message.EnumMsg

/**
 * Receives the messages it registered for in the [IMsgHandler].
 */
interface IAbstractMsgSender {
    fun onMsg(msg: EnumMsg, data: Any?)
}
