/*
 * Describes each tutorial page as a fixed object, or an Emrtd instance, holding a title resource,
 * how its content shows, whether the round mask is drawn, and optional message and advice
 * resources. Step maps the core's tutorial codes to entries with a category, and fromCode turns a
 * code into a Step.
 */
package com.welnolin.idcheckio.sdk.service.view

import androidx.annotation.StringRes
import com.welnolin.idcheckio.sdk.R

/**
 * Pages of the liveness, video scan and chip reading tutorials. No page has a picture or a video
 * yet ([resId] is null): the pages show their title.
 */
sealed class Tutorial(
    @StringRes val titleId: Int?,
    val contentType: ContentType = ContentType.IMAGE,
    val circularMaskVisible: Boolean = false,
    val resId: Int? = null,
    @StringRes val messageId: Int? = null,
    val advicesIds: List<Int> = emptyList()
) {
    /**
     * True once any advice id is given; no page declared here passes one, so it is false for each
     * of them.
     */
    val adviceVisible: Boolean get() = advicesIds.isNotEmpty()

    /**
     * IMAGE unless a page says otherwise; only the Error pages here use ERROR_MESSAGE, and none
     * uses VIDEO.
     */
    enum class ContentType { VIDEO, IMAGE, ERROR_MESSAGE }

    enum class StepCategory { LIVENESS, LIVENESS_ERROR, EMRTD }

    /** Steps named by the core's tutorial ids, e.g. "face+colors" (a code is the name in lower case, with '-' for '_'). */
    enum class Step(val stepCategory: StepCategory) {
        FACE(StepCategory.LIVENESS),
        COLORS(StepCategory.LIVENESS),
        SMILE(StepCategory.LIVENESS),
        MOTION(StepCategory.LIVENESS),
        SPEECH(StepCategory.LIVENESS),
        DOC(StepCategory.LIVENESS),
        VIDEO_ID_SCAN(StepCategory.LIVENESS),
        MOTION_ERROR_GENERIC(StepCategory.LIVENESS_ERROR),
        MOTION_ERROR_TOO_FAST(StepCategory.LIVENESS_ERROR),
        MOTION_ERROR_TOO_SLOW(StepCategory.LIVENESS_ERROR),
        MOTION_ERROR_NO_FACE(StepCategory.LIVENESS_ERROR),
        FACEMATCH_ERROR_TOO_MANY_FACES(StepCategory.LIVENESS_ERROR),
        EMRTD_MOVE_SLOWLY(StepCategory.EMRTD),
        EMRTD_KEEP_PHONE_ON_DOC(StepCategory.EMRTD);

        /**
         * fromCode trims, upper-cases and turns '-' into '_' before valueOf: "
         * motion-error-too-fast" becomes MOTION_ERROR_TOO_FAST. A '+' is kept, so a combined code
         * must be split first or the call throws.
         */
        companion object {
            /** @throws IllegalArgumentException when no step has this code */
            fun fromCode(code: String): Step = valueOf(code.trim().uppercase().replace('-', '_'))
        }
    }

    /**
     * These five pages draw the circular mask and keep the default IMAGE content.
     */
    object Face : Tutorial(R.string.idcheckio_sdk_tutorial_face, circularMaskVisible = true)
    object Colors : Tutorial(R.string.idcheckio_sdk_tutorial_colors, circularMaskVisible = true)
    object Smile : Tutorial(R.string.idcheckio_sdk_tutorial_smile, circularMaskVisible = true)
    object Motion : Tutorial(R.string.idcheckio_sdk_tutorial_motion, circularMaskVisible = true)
    object Speech : Tutorial(R.string.idcheckio_sdk_tutorial_speech, circularMaskVisible = true)
    object VideoScanDoc : Tutorial(R.string.idcheckio_sdk_tutorial_video_scan_doc)
    object VideoScanVideo : Tutorial(R.string.idcheckio_sdk_tutorial_video_scan_video)
    /**
     * Each Active and Inactive pair passes the same title and type, so the two differ only as
     * objects; code telling them apart must check which object it has.
     */
    object ErrorCenterFaceActive : Tutorial(R.string.idcheckio_sdk_tutorial_center_face, ContentType.ERROR_MESSAGE)
    object ErrorCenterFaceInactive : Tutorial(R.string.idcheckio_sdk_tutorial_center_face, ContentType.ERROR_MESSAGE)
    object ErrorTurnRightActive : Tutorial(R.string.idcheckio_sdk_tutorial_turn_right, ContentType.ERROR_MESSAGE)
    object ErrorTurnRightInactive : Tutorial(R.string.idcheckio_sdk_tutorial_turn_right, ContentType.ERROR_MESSAGE)
    object ErrorTurtleActive : Tutorial(R.string.idcheckio_sdk_tutorial_slow_down, ContentType.ERROR_MESSAGE)
    object ErrorTurtleInactive : Tutorial(R.string.idcheckio_sdk_tutorial_slow_down, ContentType.ERROR_MESSAGE)
    /**
     * ErrorEyeInactive has no Active twin, and ErrorTooManyFacesActive has no Inactive one.
     */
    object ErrorEyeInactive : Tutorial(R.string.idcheckio_sdk_tutorial_look_at_screen, ContentType.ERROR_MESSAGE)
    object ErrorTooManyFacesActive : Tutorial(R.string.idcheckio_sdk_tutorial_one_face, ContentType.ERROR_MESSAGE)
    object ErrorMoveSlowlyActive : Tutorial(R.string.idcheckio_sdk_tutorial_move_slowly, ContentType.ERROR_MESSAGE)
    object ErrorMoveSlowlyInactive : Tutorial(R.string.idcheckio_sdk_tutorial_move_slowly, ContentType.ERROR_MESSAGE)
    object ErrorKeepPhoneOnDocActive : Tutorial(R.string.idcheckio_sdk_tutorial_keep_phone_on_doc, ContentType.ERROR_MESSAGE)
    object ErrorKeepPhoneOnDocInactive : Tutorial(R.string.idcheckio_sdk_tutorial_keep_phone_on_doc, ContentType.ERROR_MESSAGE)
    /**
     * The NFC pages take every default: IMAGE content, no mask, no message and no advice.
     */
    object NfcPermission : Tutorial(R.string.idcheckio_sdk_tutorial_nfc_permission)
    object NfcSettings : Tutorial(R.string.idcheckio_sdk_tutorial_nfc_settings)

    /**
     * The chip reading tutorial; [isSkipNotVisible] hides its skip button. `Tutorial.Emrtd` alone
     * is the page with the skip button hidden.
     */
    class Emrtd(val isSkipNotVisible: Boolean) : Tutorial(R.string.idcheckio_sdk_tutorial_emrtd) {
        // The companion is itself a Tutorial but not an Emrtd, so it has no isSkipNotVisible and
        // an `is Emrtd` check on it is false; code reading the flag must handle it on its own.
        companion object : Tutorial(R.string.idcheckio_sdk_tutorial_emrtd)
    }
}
