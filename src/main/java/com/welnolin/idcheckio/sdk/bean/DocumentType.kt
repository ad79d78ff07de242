/*
 * Ties each document type to the parameters it accepts and to its online check type. Profile
 * answers whether a parameter applies to a type and lists the extra parameters that type requires
 * or refuses. CaptureParams reads documentType to choose per-type defaults and, through
 * getCisTypeFrom, falls back to cisType here.
 */
package com.welnolin.idcheckio.sdk.bean

import com.welnolin.idcheckio.sdk.bean.EnumParameters.CONFIRM_TYPE
import com.welnolin.idcheckio.sdk.bean.EnumParameters.ONLINE_CONFIG
import com.welnolin.idcheckio.sdk.bean.EnumParameters.ORIENTATION
import com.welnolin.idcheckio.sdk.bean.EnumParameters.SCAN_BOTH_SIDES
import com.welnolin.idcheckio.sdk.bean.EnumParameters.SIDE_1_EXTRACTION
import com.welnolin.idcheckio.sdk.bean.EnumParameters.SIDE_2_EXTRACTION
import com.welnolin.idcheckio.sdk.bean.EnumParameters.USE_HD
import com.welnolin.idcheckio.sdk.interfaces.cis.CISType

/**
 * The parameters a document type accepts, and the extra parameters it needs or refuses.
 */
class Profile(
    private val parameters: Set<EnumParameters>,
    val extraParamsMandatory: Set<EnumExtraParameters> = emptySet(),
    val extraParamsForbidden: Set<EnumExtraParameters> = emptySet()
) {
    fun isPresent(parameter: EnumParameters): Boolean = parameter in parameters
}

/**
 * One profile is shared by A4, PHOTO and BANK_CHECK. Since all three also use CISType.OTHER, these
 * values treat them alike.
 */
private val picture = Profile(setOf(ORIENTATION, CONFIRM_TYPE, USE_HD, ONLINE_CONFIG))

enum class DocumentType(val profile: Profile, val cisType: CISType?) {
    // ID accepts every EnumParameters value, and it is the only type that accepts INTEGRITY_CHECK.
    ID(Profile(EnumParameters.values().toSet()), CISType.ID),
    VEHICLE_REGISTRATION(
        Profile(setOf(ORIENTATION, CONFIRM_TYPE, USE_HD, SCAN_BOTH_SIDES, SIDE_1_EXTRACTION, SIDE_2_EXTRACTION, ONLINE_CONFIG)),
        CISType.CAR_REGISTRATION
    ),
    LIVENESS(
        Profile(setOf(ORIENTATION, CONFIRM_TYPE, ONLINE_CONFIG), extraParamsForbidden = setOf(EnumExtraParameters.ADJUST_CROP)),
        CISType.LIVENESS
    ),
    SELFIE(Profile(setOf(ORIENTATION, CONFIRM_TYPE, ONLINE_CONFIG)), CISType.SELFIE),
    A4(picture, CISType.OTHER),
    PHOTO(picture, CISType.OTHER),
    BANK_CHECK(picture, CISType.OTHER)
}
