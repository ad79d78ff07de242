package com.welnolin.idcheckio.sdk.bean

import com.welnolin.idcheckio.sdk.interfaces.cis.CISType

import java.io.Serializable

/**
 * The online configuration.
 *
 * @property isReferenceDocument Define if the capture is a reference
 * @property cisType Type of the CIS
 * @property checkType Type of the check
 * @property folderUid The uid of the folder that contains the check
 * @property enableManualAnalysis Whether manual analysis is enabled
 * @property biometricConsent Whether the user consents to biometric data extraction
 */
class OnlineConfig(
        var isReferenceDocument : Boolean = false,
        var checkType: CheckType = CheckType.CHECK_FULL,
        var cisType: CISType? = null,
        var folderUid: String? = null,
        var biometricConsent: Boolean? = null,
        var enableManualAnalysis: Boolean = false
): Serializable {
    /**
     * Not a constructor parameter, so it starts false and is set from inside the module. It takes
     * part in equals and hashCode but is left out of toString.
     */
    internal var isIpsSession = false

    /**
     * Compares the same seven fields that hashCode mixes; a field added to one must be added to
     * the other. The javaClass check means a subclass instance never equals an OnlineConfig.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OnlineConfig

        if (isReferenceDocument != other.isReferenceDocument) return false
        if (checkType != other.checkType) return false
        if (cisType != other.cisType) return false
        if (folderUid != other.folderUid) return false
        if (enableManualAnalysis != other.enableManualAnalysis) return false
        if (isIpsSession != other.isIpsSession) return false
        if (biometricConsent != other.biometricConsent) return false

        return true
    }

    /**
     * Null nullable fields contribute 0, so a null cisType and a cisType whose hash is 0 hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = isReferenceDocument.hashCode()
        result = 31 * result + checkType.hashCode()
        result = 31 * result + (cisType?.hashCode() ?: 0)
        result = 31 * result + (folderUid?.hashCode() ?: 0)
        result = 31 * result + enableManualAnalysis.hashCode()
        result = 31 * result + isIpsSession.hashCode()
        result = 31 * result + (biometricConsent?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "OnlineConfig(isReferenceDocument=$isReferenceDocument, checkType=$checkType, cisType=$cisType, folderUid=$folderUid, enableManualAnalysis=$enableManualAnalysis, biometricConsent=$biometricConsent)"
    }
}
