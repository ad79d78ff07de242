package com.welnolin.idcheckio.sdk.manager.steps.impl.emrtd

import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.handler.IMsgHandler

/**
 * Starts the chip reading when the user leaves the eMRTD tutorial: the UI module starts NFC once it
 * has both START_NFC and NFC_READY_TO_START.
 */
internal class EmrtdProxy(private val msgHandler: IMsgHandler) {
    fun onNfcTutorialStartButtonClick() {
        msgHandler.raiseMsg(EnumMsg.START_NFC, null)
    }
}
