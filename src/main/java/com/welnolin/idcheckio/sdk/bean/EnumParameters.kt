/*
 * Lists the capture parameters with their fallback values, plus the two cases where a document
 * type replaces the fallback.
 */
package com.welnolin.idcheckio.sdk.bean

enum class EnumParameters(val defaultValue: Any?) {
    ORIENTATION(Orientation.PORTRAIT),
    CONFIRM_TYPE(ConfirmationType.DATA_OR_PICTURE),
    USE_HD(false),
    INTEGRITY_CHECK(IntegrityCheck.none()),
    SCAN_BOTH_SIDES(Forceable.DISABLED),
    SIDE_1_EXTRACTION(Extraction()),
    SIDE_2_EXTRACTION(Extraction()),
    /**
     * Has no default, so getOnlineConfig yields null until getOrCreateOnlineConfig adds a config.
     */
    ONLINE_CONFIG(null);

    /**
     * The default that a document type sets in place of [defaultValue], or null.
     */
    fun getSpecialDefaultValue(documentType: DocumentType): Any? = when {
        // For example, an ID with no SCAN_BOTH_SIDES added reads ENABLED, while a
        // VEHICLE_REGISTRATION reads the plain default, DISABLED.
        this == SCAN_BOTH_SIDES && documentType == DocumentType.ID -> Forceable.ENABLED
        this == CONFIRM_TYPE && documentType == DocumentType.LIVENESS -> ConfirmationType.NONE
        else -> null
    }
}
