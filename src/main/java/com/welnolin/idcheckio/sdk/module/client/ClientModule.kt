/*
 * Bridges the internal message bus to the SDK client. It registers itself on msgHandler for chosen
 * internal messages and turns each one it receives into an IdcheckioInteraction callback on
 * sdkInteractionInterface. Quad messages become QUAD interactions and DATA is passed through. Some
 * OCR results map to fixed UI messages, and any other UI-type message is matched to IdcheckioUIMsg
 * by name. Its lifecycle hooks only log on connect.
 */
package com.welnolin.idcheckio.sdk.module.client

import com.welnolin.idcheckio.sdk.bean.Data
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.Quad
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.bean.message.MsgType
import com.welnolin.idcheckio.sdk.handler.IAbstractMsgSender
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioUIMsg
import com.welnolin.idcheckio.sdk.interfaces.QuadMsg
import com.welnolin.idcheckio.sdk.module.AbstractModule
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.Module
import com.welnolin.idcheckio.sdk.service.log.LoggingService

class ClientModule(
   msgHandler: IMsgHandler,
   private val sdkInteractionInterface: IdcheckioInteractionInterface
) : AbstractModule(msgHandler), Module, IAbstractMsgSender {
   /**
    * The base class toString returns this value's seqModule.
    */
   override val currentModule: EnumModule
      get() = EnumModule.CLIENT

   override fun createInModule() {
   }

   init {
      // Logs at construction, before any connect.
      LoggingService.writeLog(
         "ClientModule",
         "Create Client Module",
         EnumLogLevel.INFO
      )
   }

   override fun connectInModule() {
      LoggingService.writeLog(
         "ClientModule",
         "Init Client Module",
         EnumLogLevel.INFO
      )
   }


   override fun startInModule() {
   }

   override fun disconnectInModule() {
   }

   override fun destroyInModule() {
   }

   override fun onMsg(msg: EnumMsg, data: Any?) {

      LoggingService.writeLog(
         "ClientModule",
         "Receive Msg => $msg",
         EnumLogLevel.DEBUG
      )

      when (msg) {
         EnumMsg.QUAD -> manageReceivedQuad(data)
         EnumMsg.HIDE_MASK -> manageHideMask()
         // Because of the safe cast, data that is not a Data is sent as null instead of throwing.
         EnumMsg.DATA -> sdkInteractionInterface.onIdcheckioInteraction(
            IdcheckioInteraction.DATA,
            data as? Data
         )
         EnumMsg.OCR_SUCCEEDED_WITHOUT_MRZ_THIS_SIDE -> sdkInteractionInterface.onIdcheckioInteraction(
            IdcheckioInteraction.UI,
            IdcheckioUIMsg.WRONG_SIDE
         )

         EnumMsg.OCR_SUCCEEDED_WITHOUT_MRZ_DOCUMENT -> sdkInteractionInterface.onIdcheckioInteraction(
            IdcheckioInteraction.UI,
            IdcheckioUIMsg.INVALID_DOCUMENT
         )
         EnumMsg.OCR_BAD_DOCTYPE -> sdkInteractionInterface.onIdcheckioInteraction(
            IdcheckioInteraction.UI,
            IdcheckioUIMsg.INVALID_DOCTYPE
         )
         // A failed checksum reaches the client as the same INVALID_DOCUMENT as a document with no
         // MRZ.
         EnumMsg.OCR_CHECKSUM_KO -> sdkInteractionInterface.onIdcheckioInteraction(
            IdcheckioInteraction.UI,
            IdcheckioUIMsg.INVALID_DOCUMENT
         )
         EnumMsg.HIDE_ZOOM -> sdkInteractionInterface.onIdcheckioInteraction(
            IdcheckioInteraction.UI,
            IdcheckioUIMsg.CLEAR
         )
         else -> if (msg.msgType == MsgType.UI) {
            // Here msg is a UI message with no case above. valueOf matches it by identical
            // constant name, and a name with no IdcheckioUIMsg constant throws
            // IllegalArgumentException, which is only logged as a warning. Non-UI messages without
            // a case are dropped after the debug log.
            try {
               sdkInteractionInterface.onIdcheckioInteraction(
                  IdcheckioInteraction.UI,
                  IdcheckioUIMsg.valueOf(msg.toString())
               )
            } catch (e: IllegalArgumentException) {
               LoggingService.writeLog(
                  "ClientModule",
                  "The following message can't be return to the client : $msg",
                  EnumLogLevel.WARN
               )
            }
         }
      }
   }

   /**
    * Add a new listener for the message
    *
    * @param enumMsg the message to listen
    */
   fun registerListener(enumMsg: EnumMsg, override: Boolean) {
      // The override flag is passed straight to msgHandler, which decides what it does to existing
      // listeners.
      msgHandler.registerListenerForMsgList(this, listOf(enumMsg), override)
   }

   /**
    * Add a new listener for the message
    *
    * @param listClientMsg the message to listen
    */
   fun registerUiListener(listClientMsg: List<IdcheckioUIMsg>?, override: Boolean) {
      // A null list registers nothing.
      if (listClientMsg == null) return
      for (idcheckioUIMsg in listClientMsg) {
         // One client UI message may stand for several internal messages, and each entry's
         // messages are registered as one batch.
         val list = idcheckioUIMsg.msgs.toList()
         msgHandler.registerListenerForMsgList(this, list, override)
      }
   }

   /**
    * Remove the listener for the message
    *
    * @param enumMsg the message to listen
    */
   fun removeListener(enumMsg: EnumMsg) {
      msgHandler.removeListenerForMsgList(this, listOf(enumMsg))
   }

   /**
    * Remove the listeners for the messages
    *
    * @param listClientMsg the messages to stop listening to
    */
   fun removeListener(listClientMsg: List<IdcheckioUIMsg>?) {
      if (listClientMsg == null) return
      // Each entry stands for all the internal messages of its msgs list, as registerUiListener
      // registered them.
      val list = listClientMsg.flatMap { idcheckioUIMsg ->
         idcheckioUIMsg.msgs.toList()
      }
      // Unlike registration, all entries are removed in a single call.
      msgHandler.removeListenerForMsgList(this, list)
   }

   private fun manageReceivedQuad(data: Any?) {
      // Non-Quad data and empty quads are dropped, so a QUAD message never reaches the client with
      // an empty quad.
      if (data !is Quad) return

      if (data.isEmpty) return

      // The flag is true here and false in manageHideMask; these are the only two ways this class
      // builds a QuadMsg.
      val msg = QuadMsg(data, true)
      sdkInteractionInterface.onIdcheckioInteraction(
         IdcheckioInteraction.QUAD,
         msg
      )
   }

   private fun manageHideMask() {
      // HIDE_MASK reaches the client as a QUAD interaction carrying an empty quad, not as a UI
      // message.
      val quad = Quad.buildEmpty()
      val msg = QuadMsg(quad, false)
      sdkInteractionInterface.onIdcheckioInteraction(
         IdcheckioInteraction.QUAD,
         msg
      )
   }
}
