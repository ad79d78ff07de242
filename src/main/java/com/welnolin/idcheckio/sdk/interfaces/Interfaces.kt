/*
 * Declares the values a capture session hands to the host app: the error kinds and the error
 * message built from them, the interaction kinds passed with an untyped payload to one callback,
 * the init callback and init states, and the UI messages that each group internal messages. The
 * host's interaction callback gets data as Any?, so the receiver has to cast it according to the
 * interaction it was given. The payload classes UIMsg and DataMsg start with an empty command map
 * that is filled after construction.
 */
package com.welnolin.idcheckio.sdk.interfaces

import com.welnolin.idcheckio.sdk.bean.Characteristics
import com.welnolin.idcheckio.sdk.bean.Quad
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.module.ui.command.Command
import com.welnolin.idcheckio.sdk.module.ui.command.IEnumCommand
import java.io.Serializable

enum class IdcheckioError {
    CAMERA_DISCONNECTED, CAMERA_ERROR, NO_CAMERA, NOT_ACTIVATED, ALREADY_RUNNING, INCOMPATIBLE_PARAMETERS,
    MISSING_PERMISSIONS, MISSING_LICENSE_FILE, INVALID_LICENSE_FILE, INTERNAL_ERROR, ALREADY_INITIALIZING,
    NO_INTERNET_ACCESS, ONLINE_ERROR, ACCESS_FORBIDDEN, MISSING_REF_DOCUMENT_UID, INVALID_REF_TASK_STATUS,
    TIMEOUT, UNKNOWN_HOST, NFC_NOT_ACTIVATED, UNSUPPORTED_FILE_EXTENSION, NETWORK_ERROR, NFC_NOT_AVAILABLE,
    NO_CHIP_ON_DOCUMENT, NFC_CANNOT_GENERATE_KEY, VIDEO_SCAN_SESSION_FAILED
}

/**
 * errorCode and message default to null, so ErrorMsg(IdcheckioError.TIMEOUT) carries only the
 * kind; being Serializable, it can be stored with other serializable data such as
 * IdcheckioResult.sessionInfos.
 */
data class ErrorMsg(
    val errorType: IdcheckioError,
    val errorCode: Int? = null,
    val message: String? = null
) : Serializable {
    /**
     * Another name for errorType that reads the same value; it is declared in the body, so it
     * takes no part in the data class's equals, hashCode, copy or toString.
     */
    val type: IdcheckioError get() = errorType
}

enum class IdcheckioInteraction { RESULT, ERROR, UI, DATA, QUAD, UPDATE_CAMERA_LIST }

interface IdcheckioInteractionInterface {
    fun onIdcheckioInteraction(interaction: IdcheckioInteraction, data: Any?)
}

interface IdcheckioCallback {
    /**
     * error is nullable, so a receiver must handle a null error whatever success says.
     */
    fun onInitEnd(success: Boolean, error: ErrorMsg?)
}

/**
 * The Sequencer checks WAITING_FOR_RESTART before starting a session, and restarts the SDK API
 * first when it finds it.
 */
enum class InitStatus { NOT_STARTED, PRELOADING, PRELOAD_DONE, PENDING, SUCCESS, FAILED, STOPPING, WAITING_FOR_RESTART }

/**
 * UI messages given to the host, each standing for the internal messages in [msgs].
 */
enum class IdcheckioUIMsg(vararg val msgs: EnumMsg) {
    /**
     * Each entry takes any number of internal messages, so one host message can stand for several:
     * INVALID_DOCUMENT covers both OCR_SUCCEEDED_WITHOUT_MRZ_DOCUMENT and OCR_CHECKSUM_KO, and
     * CLEAR also covers HIDE_ZOOM.
     */
    WRONG_SIDE(EnumMsg.OCR_SUCCEEDED_WITHOUT_MRZ_THIS_SIDE),
    INVALID_DOCUMENT(EnumMsg.OCR_SUCCEEDED_WITHOUT_MRZ_DOCUMENT, EnumMsg.OCR_CHECKSUM_KO),
    INVALID_DOCTYPE(EnumMsg.OCR_BAD_DOCTYPE),
    CLEAR(EnumMsg.CLEAR, EnumMsg.HIDE_ZOOM),
    PROMPT_SCAN_VERSO_SKIPABLE(EnumMsg.PROMPT_SCAN_VERSO_SKIPABLE),
    PROMPT_SCAN_VERSO_NON_SKIPABLE(EnumMsg.PROMPT_SCAN_VERSO_NON_SKIPABLE),
    SHOW_MANUAL_BUTTON(EnumMsg.SHOW_MANUAL_BUTTON),
    SHOW_FLASH(EnumMsg.SHOW_FLASH),
    PROMPT_RETRY(EnumMsg.PROMPT_RETRY)
}

/** A UI message, with the commands the host may run in answer. */
class UIMsg(val message: IdcheckioUIMsg) {
    /**
     * Keyed by command enum in a hash map, so each key holds one command and a later put for the
     * same key replaces the earlier one.
     */
    val commands: MutableMap<IEnumCommand, Command> = hashMapOf()
}

/** Data to confirm, by field name, with the commands to accept or decline them. */
class DataMsg(val dataFields: Map<String, String>) {
    /**
     * Filled after construction like UIMsg.commands; at most one command per key.
     */
    val commands: MutableMap<IEnumCommand, Command> = hashMapOf()
}

class QuadMsg(val quad: Quad, val isVisible: Boolean)

/**
 * The list is mutable, so a holder of this message can change the cameras it carries.
 */
class AvailableCamerasMsg(val cameras: MutableList<Characteristics>)
