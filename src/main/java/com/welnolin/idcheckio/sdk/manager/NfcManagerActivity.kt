package com.welnolin.idcheckio.sdk.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.component.Idcheckio

/**
 * Screen of the chip (eMRTD) reading. Only its start is here (issue 14 writes the reading): it
 * tells the session it is ready, or that the device has no NFC.
 */
class NfcManagerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (NfcAdapter.getDefaultAdapter(this) == null) {
            Idcheckio.msgHandler.raiseMsg(EnumMsg.NFC_ERROR, null)
            finish()
        } else {
            Idcheckio.msgHandler.raiseMsg(EnumMsg.NFC_ACTIVITY_READY, null)
        }
    }

    companion object {
        private const val CAPTURE_PARAMS = "CAPTURE_PARAMS"

        fun createIntent(context: Context, baseCaptureParams: CaptureParams): Intent =
            Intent(context, NfcManagerActivity::class.java).putExtra(CAPTURE_PARAMS, baseCaptureParams)
    }
}
