package com.welnolin.idcheckio.sdk.bean

enum class EnumLogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }

enum class Orientation { PORTRAIT, LANDSCAPE, AUTOMATIC }

enum class ConfirmationType { NONE, DATA_OR_PICTURE, CROPPED_PICTURE }

/**
 * Whether a parameter is off, on, or on with no way for the user to skip it.
 */
enum class Forceable { DISABLED, ENABLED, FORCED }

enum class FeedbackLevel { ALL, GUIDE, NONE }

enum class FileSize { ONE_MEGA_BYTE, TWO_MEGA_BYTES, THREE_MEGA_BYTES }

/**
 * Languages of the SDK screens; the name is the language code given to the Locale.
 */
@Suppress("EnumEntryName")
enum class Language { fr, en, de, es, it, nl, pt }

/**
 * The names are those of ZmqProtobuf.Extraction.DataRequirement.
 */
enum class DataRequirement { DISABLED, ANY, DECODED, VALID }

/**
 * The names are those of ZmqProtobuf.eActivable.Activable.
 */
enum class FaceDetection { DISABLED, ENABLED }

enum class CheckType { CHECK_FULL, CHECK_FAST }

enum class LivenessStatus { AVAILABLE, UNAVAILABLE }

/**
 * The names are a subset of SdkEnvironmentInternal's.
 */
enum class SdkEnvironment { DEMO, PREPROD, PROD }

enum class AutoFocusStatus { FAIL, IN_PROGRESS, SUCCESS, BLOCK, UNAVAILABLE, STOPPED }

enum class EnumInternalError(val code: Int) {
    LICENSE_SERVER_ERROR(1001),
    SEQUENCER_START_FAILED(1002)
}

enum class EnumExtraParameters(val defaultValue: Any?) {
    LANGUAGE(null),
    MANUAL_BUTTON_TIMER(null),
    FEEDBACK_LEVEL(FeedbackLevel.ALL),
    ADJUST_CROP(false),
    MAX_PICTURE_FILESIZE(null),
    CONFIRM_ABORT(false),
    SDK_ENVIRONMENT(SdkEnvironment.PROD)
}

internal enum class EnumExtraParametersInternal(val defaultValue: Any?) {
    TOKEN(null)
}
