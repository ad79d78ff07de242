/*
 * A fixed list of banner messages. Each entry pairs a string resource id with a flag that puts the
 * banner at the top of the screen when true. The first twelve entries show at the bottom and the
 * thirty after them all show at the top, so the list splits into one bottom block followed by one
 * top block.
 */
package com.welnolin.idcheckio.sdk.service.view

import androidx.annotation.StringRes
import com.welnolin.idcheckio.sdk.R

/**
 * Messages of the capture screen's banner, with their text and whether they show at the top
 * (the face and video checks keep the bottom free) or the bottom.
 */
enum class EnumMessageView(@StringRes val messageId: Int, val displayOnTop: Boolean) {
    /**
     * Every entry from here through FALCON_NETWORK_ABORTED_TOKEN passes false, so the banner sits
     * at the bottom for all of them.
     */
    DISPLAY_MOTION(R.string.idcheckio_sdk_msg_display_motion, false),
    DISPLAY_MRZ(R.string.idcheckio_sdk_msg_display_mrz, false),
    DISPLAY_APPERTURE(R.string.idcheckio_sdk_msg_display_apperture, false),
    SHOW_ZOOM(R.string.idcheckio_sdk_msg_show_zoom, false),
    IMAGE_BLUR(R.string.idcheckio_sdk_msg_image_blur, false),
    IMAGE_GLARE(R.string.idcheckio_sdk_msg_image_glare, false),
    REJECTED_DOCUMENT(R.string.idcheckio_sdk_msg_rejected_document, false),
    OCR_SUCCEEDED_WITHOUT_MRZ_DOCUMENT(R.string.idcheckio_sdk_msg_ocr_succeeded_without_mrz_document, false),
    OCR_SUCCEEDED_WITHOUT_MRZ_THIS_SIDE(R.string.idcheckio_sdk_msg_ocr_succeeded_without_mrz_this_side, false),
    /**
     * The three FALCON_NETWORK_ entries keep the bottom position like the entries before them.
     */
    FALCON_NETWORK_RECO_LATER_GENERIC(R.string.idcheckio_sdk_msg_falcon_network_reco_later_generic, false),
    FALCON_NETWORK_RECO_LATER_SATURATED(R.string.idcheckio_sdk_msg_falcon_network_reco_later_saturated, false),
    FALCON_NETWORK_ABORTED_TOKEN(R.string.idcheckio_sdk_msg_falcon_network_aborted_token, false),
    /**
     * From here to the end every entry passes true: the LIVENESS_QA_ entries and then the
     * VIDEOIDSCAN_ ones all share the top position.
     */
    LIVENESS_QA_ACQUIRING_DATA(R.string.idcheckio_sdk_msg_liveness_qa_acquiring_data, true),
    LIVENESS_QA_TOO_BLUR(R.string.idcheckio_sdk_msg_liveness_qa_too_blur, true),
    LIVENESS_QA_WRONG_EXPOSURE(R.string.idcheckio_sdk_msg_liveness_qa_wrong_exposure, true),
    LIVENESS_QA_EXPOSURE_SIDE(R.string.idcheckio_sdk_msg_liveness_qa_exposure_side, true),
    LIVENESS_QA_ROLLING_INTENSITY(R.string.idcheckio_sdk_msg_liveness_qa_rolling_intensity, true),
    LIVENESS_QA_FACE_DETECTION(R.string.idcheckio_sdk_msg_liveness_qa_face_detection, true),
    LIVENESS_QA_TOO_MANY_FACES(R.string.idcheckio_sdk_msg_liveness_qa_too_many_faces, true),
    LIVENESS_QA_FACE_TOO_SMALL(R.string.idcheckio_sdk_msg_liveness_qa_face_too_small, true),
    LIVENESS_QA_FACE_TOO_BIG(R.string.idcheckio_sdk_msg_liveness_qa_face_too_big, true),
    LIVENESS_QA_NOT_CENTERED(R.string.idcheckio_sdk_msg_liveness_qa_not_centered, true),
    LIVENESS_QA_MOTION(R.string.idcheckio_sdk_msg_liveness_qa_motion, true),
    /**
     * Each entry points at a string resource of its own; no two entries share a messageId, so a
     * message can be traced back to exactly one entry.
     */
    LIVENESS_QA_MOTION_ABORT_TOOBIG(R.string.idcheckio_sdk_msg_liveness_qa_motion_abort_toobig, true),
    LIVENESS_QA_MOTION_ABORT_LOSTFACE(R.string.idcheckio_sdk_msg_liveness_qa_motion_abort_lostface, true),
    LIVENESS_QA_MOTION_ABORT_TOOBLURY(R.string.idcheckio_sdk_msg_liveness_qa_motion_abort_tooblury, true),
    LIVENESS_QA_MOTION_ABORT_TRANSLATE(R.string.idcheckio_sdk_msg_liveness_qa_motion_abort_translate, true),
    LIVENESS_QA_MOTION_TURN_HEAD_RIGHT(R.string.idcheckio_sdk_msg_liveness_qa_motion_turn_head_right, true),
    LIVENESS_QA_MOTION_TURN_HEAD_BACK(R.string.idcheckio_sdk_msg_liveness_qa_motion_turn_head_back, true),
    LIVENESS_QA_SECURE_WAIT(R.string.idcheckio_sdk_msg_liveness_qa_secure_wait, true),
    LIVENESS_QA_ENV_TOO_BRIGHT(R.string.idcheckio_sdk_msg_liveness_qa_env_too_bright, true),
    LIVENESS_QA_SCREEN_BRIGHTNESS_TOO_LOW(R.string.idcheckio_sdk_msg_liveness_qa_screen_brightness_too_low, true),
    /**
     * messageId is a resource id, not text: whoever shows the banner looks the string up, in the
     * current locale.
     */
    VIDEOIDSCAN_DOCUMENT_NOT_FOUND(R.string.idcheckio_sdk_msg_videoidscan_document_not_found, true),
    VIDEOIDSCAN_GET_DOCUMENT_CENTERED(R.string.idcheckio_sdk_msg_videoidscan_get_document_centered, true),
    VIDEOIDSCAN_GET_DOCUMENT_CLOSER(R.string.idcheckio_sdk_msg_videoidscan_get_document_closer, true),
    VIDEOIDSCAN_GET_DOCUMENT_FURTHER(R.string.idcheckio_sdk_msg_videoidscan_get_document_further, true),
    VIDEOIDSCAN_TILT_DOCUMENT_HORIZONTALLY(R.string.idcheckio_sdk_msg_videoidscan_tilt_document_horizontally, true),
    VIDEOIDSCAN_TILT_DOCUMENT_VERTICALLY(R.string.idcheckio_sdk_msg_videoidscan_tilt_document_vertically, true),
    VIDEOIDSCAN_RECORD_PENDING(R.string.idcheckio_sdk_msg_videoidscan_record_pending, true),
    VIDEOIDSCAN_DOCUMENT_LOST(R.string.idcheckio_sdk_msg_videoidscan_document_lost, true),
    VIDEOIDSCAN_PUT_FACE_IN_TARGET(R.string.idcheckio_sdk_msg_videoidscan_put_face_in_target, true),
    VIDEOIDSCAN_HOLD_POSITION(R.string.idcheckio_sdk_msg_videoidscan_hold_position, true)
}
