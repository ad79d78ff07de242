package com.welnolin.idcheckio.sdk.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import com.google.protobuf.ByteString
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.EnumExtraParametersInternal
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.handler.IAbstractMsgSender
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Screen of the chip (eMRTD) reading. It tells the session it is ready, or that the device has no
 * NFC, and waits in reader mode for a chip. Once a chip (IsoDep) is found, the session and the core
 * are told they may start (the core gets the session's token). Each APDU list the core sends goes
 * to the chip, off the main thread, and the chip's answers go back to the core in an NFC message
 * (an empty one if the chip is lost). The core's end of the reading (NFC_RESULT or NFC_ERROR), or
 * the session going back (NFC_BACK), closes the screen; back here is NFC_BACK_PRESSED.
 */
class NfcManagerActivity : Activity(), NfcAdapter.ReaderCallback, IAbstractMsgSender {

    private val reader = Executors.newSingleThreadExecutor()

    @Volatile
    private var chip: IsoDep? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (NfcAdapter.getDefaultAdapter(this) == null) {
            Idcheckio.msgHandler.raiseMsg(EnumMsg.NFC_ERROR, null)
            finish()
        } else {
            Idcheckio.msgHandler.registerListenerForMsgList(this, MESSAGES, false)
            Idcheckio.msgHandler.raiseMsg(EnumMsg.NFC_ACTIVITY_READY, null)
        }
    }

    override fun onResume() {
        super.onResume()
        NfcAdapter.getDefaultAdapter(this)?.enableReaderMode(this, this, READER_FLAGS, null)
    }

    override fun onPause() {
        NfcAdapter.getDefaultAdapter(this)?.disableReaderMode(this)
        super.onPause()
    }

    override fun onDestroy() {
        Idcheckio.msgHandler.removeListenerForMsgList(this, MESSAGES)
        reader.shutdown()
        super.onDestroy()
    }

    /** Called off the main thread. A chip lost while connecting is waited for again. */
    override fun onTagDiscovered(tag: Tag) {
        val found = IsoDep.get(tag) ?: return
        try {
            found.connect()
        } catch (e: IOException) {
            return
        }
        chip = found
        @Suppress("DEPRECATION")
        val params = intent.getSerializableExtra(CAPTURE_PARAMS) as CaptureParams
        val token = params.getExtraParameterOrDefault(EnumExtraParametersInternal.TOKEN) as String
        runOnUiThread {
            Idcheckio.msgHandler.raiseMsg(EnumMsg.NFC_READY_TO_START, null)
            Idcheckio.msgHandler.sendMessage(EnumModule.NFC.seqModule, ZmqProtobuf.NFCInitMessage.newBuilder().setToken(token).build())
        }
    }

    override fun onMsg(msg: EnumMsg, data: Any?) {
        if (msg != EnumMsg.NFC_MESSAGE) return finish()
        val apdus = (data as ZmqProtobuf.NFCMessage).apduList
        reader.execute {
            val answers = try {
                apdus.map { ByteString.copyFrom(requireNotNull(chip).transceive(it.toByteArray())) }
            } catch (e: IOException) {
                emptyList()
            }
            Idcheckio.msgHandler.sendMessage(EnumModule.NFC.seqModule, ZmqProtobuf.NFCMessage.newBuilder().addAllApdu(answers).build())
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        Idcheckio.msgHandler.raiseMsg(EnumMsg.NFC_BACK_PRESSED, null)
    }

    companion object {
        private const val CAPTURE_PARAMS = "CAPTURE_PARAMS"
        private const val READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
        private val MESSAGES = listOf(EnumMsg.NFC_MESSAGE, EnumMsg.NFC_RESULT, EnumMsg.NFC_ERROR, EnumMsg.NFC_BACK)

        fun createIntent(context: Context, baseCaptureParams: CaptureParams): Intent =
            Intent(context, NfcManagerActivity::class.java).putExtra(CAPTURE_PARAMS, baseCaptureParams)
    }
}
