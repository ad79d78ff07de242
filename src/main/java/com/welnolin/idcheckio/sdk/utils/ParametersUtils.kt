/*
 * Validates a CaptureParams against its document type's profile, the online and analyze flags and
 * the global Idcheckio.isExtractDataNeeded setting, building one combined error message. Direct
 * rule checks append localized strings to errorMsg right away. Profile-based checks collect names
 * into three lists: incompatible, mandatory and forbidden. If everything stays empty the method
 * returns null; otherwise each non-empty list adds its own section, and the text is logged and
 * returned as an INCOMPATIBLE_PARAMETERS ErrorMsg.
 */
package com.welnolin.idcheckio.sdk.utils

import android.content.Context
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.CheckType
import com.welnolin.idcheckio.sdk.bean.DataRequirement
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.EnumParameters
import com.welnolin.idcheckio.sdk.bean.Extraction
import com.welnolin.idcheckio.sdk.bean.IntegrityCheck
import com.welnolin.idcheckio.sdk.bean.OnlineConfig
import com.welnolin.idcheckio.sdk.bean.Orientation
import com.welnolin.idcheckio.sdk.bean.Profile
import com.welnolin.idcheckio.sdk.bean.getCisTypeFrom
import com.welnolin.idcheckio.sdk.bean.getOnlineConfig
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.cis.CISType
import com.welnolin.idcheckio.sdk.service.log.LoggingService

object ParametersUtils {

    /**
     * Check list of parameters according to document profile
     *
     * @param captureParams is the list of parameters to check
     * @param context       application context
     * @return null if parameters are ok, otherwise a error message
     */

    fun checkParameters(captureParams: CaptureParams, context: Context, isOnline: Boolean, isAnalyze: Boolean = false): ErrorMsg? {
        // The profile decides which parameters may differ from their defaults and which extra
        // parameters must or must not be present.
        val profile: Profile = captureParams.documentType.profile
        val incompatible = ArrayList<Pair<String, String>>()
        val mandatory = ArrayList<String>()
        val forbidden = ArrayList<String>()
        var errorMsg = ""
        // getParameterOrDefault yields the default Extraction for unset sides, so only an
        // explicitly enabled codeline on either side triggers this error; a value that is not an
        // Extraction makes the cast throw.
        if (!Idcheckio.isExtractDataNeeded &&
            ((captureParams.getParameterOrDefault(EnumParameters.SIDE_1_EXTRACTION) as Extraction).codeline != DataRequirement.DISABLED ||
            (captureParams.getParameterOrDefault(EnumParameters.SIDE_2_EXTRACTION) as Extraction).codeline != DataRequirement.DISABLED)) {
            errorMsg += context.resources.getString(R.string.idcheckio_sdk_error_param_extraction_not_activated)
        }
        // In analyze mode a LIVENESS or SELFIE document is reported in the forbidden section,
        // while any integrity check other than none() is reported immediately in errorMsg.
        if (isAnalyze) {
            // Liveness and selfie can't be analyzed
            val forbiddenDocumentTypes = DocumentType.values().filter {
                it == DocumentType.LIVENESS || it == DocumentType.SELFIE
            }
            if (forbiddenDocumentTypes.contains(captureParams.documentType)) {
                forbidden.add(captureParams.documentType.name)
            }

            if (captureParams.getParameterOrDefault(EnumParameters.INTEGRITY_CHECK) != IntegrityCheck.none()) {
                errorMsg += context.resources.getString(R.string.idcheckio_sdk_error_forbidden_parameters_in_analyze_mode) +
                        EnumParameters.INTEGRITY_CHECK
            }
        }
        // Recorded as a pair so the incompatible section prints it as ORIENTATION(AUTOMATIC).
        if (captureParams.documentType == DocumentType.LIVENESS) {
            if (captureParams.getParameterOrDefault(EnumParameters.ORIENTATION) == Orientation.AUTOMATIC) {
                // Automatic orientation is incompatible with liveness
                incompatible.add(Pair("ORIENTATION", "AUTOMATIC"))
            }
        }

        // Liveness is only accepted when online.
        if (!isOnline && captureParams.documentType == DocumentType.LIVENESS) {
            errorMsg += context.resources.getString(R.string.idcheckio_sdk_error_liveness_offline)
        }

        // Online capture needs a CIS type that can be derived from the parameters.
        if (isOnline && captureParams.getCisTypeFrom() == null) {
            errorMsg += context.resources.getString(R.string.idcheckio_sdk_error_missing_cis_type)
        }

        //Only IDs can be a reference document
        (captureParams.getParameterOrDefault(EnumParameters.ONLINE_CONFIG) as? OnlineConfig)?.let { config ->
            val cisType = captureParams.documentType.cisType
            // Both checks run only when the ONLINE_CONFIG value is an OnlineConfig, because the
            // safe cast skips the block for any other value.
            if (config.isReferenceDocument && cisType != CISType.ID) {
                errorMsg += context.resources.getString(R.string.idcheckio_sdk_error_only_ids_can_be_reference_docs)
            }

            // CHECK_FAST is limited to ID and CAR_REGISTRATION; the message ends with the type
            // name, for example checkType(CHECK_FAST).
            if (config.checkType == CheckType.CHECK_FAST && cisType != CISType.ID && cisType != CISType.CAR_REGISTRATION) {
                errorMsg += context.resources.getString(R.string.idcheckio_sdk_params_incompatible) + " checkType(" +
                        captureParams.getOnlineConfig()?.checkType?.name + ')'
            }
        }

        for (entry in captureParams.parameters.entries) {
            // A document-type-specific default takes precedence over the parameter's generic
            // default.
            var profileDefault = entry.key.getSpecialDefaultValue(captureParams.documentType)
            if (profileDefault == null) {
                profileDefault = entry.key.defaultValue
            }
            // Only values that differ from the default are checked, so a parameter left at its
            // default passes even when the profile does not list it.
            if (profileDefault != entry.value) {
                if (!profile.isPresent(entry.key)) {
                    incompatible.add(Pair(entry.key.toString(), entry.value.toString()))
                }
            }
        }

        // Each mandatory extra parameter the profile lists but the params lack goes into the
        // mandatory section.
        for (extraParamsMand in profile.extraParamsMandatory) {
            if (!captureParams.isExtraParameterPresent(extraParamsMand)) {
                mandatory.add(extraParamsMand.toString())
            }
        }

        // Each forbidden extra parameter that is present goes into the forbidden section.
        for (extraParamsForb in profile.extraParamsForbidden) {
            if (captureParams.isExtraParameterPresent(extraParamsForb)) {
                forbidden.add(extraParamsForb.toString())
            }
        }
        // isBlank treats whitespace-only text as no error; returning null signals the parameters
        // are valid.
        if (incompatible.isEmpty() && mandatory.isEmpty() && forbidden.isEmpty() && errorMsg.isBlank()) {
            return null
        }

        if (incompatible.isNotEmpty()) {
            // A newline is added only when text already precedes the section, for example
            // "…incompatible ORIENTATION(AUTOMATIC)\n…mandatory X".
            if (errorMsg.isNotBlank()) errorMsg += "\n"
            errorMsg += context.resources.getString(R.string.idcheckio_sdk_params_incompatible)
            for (pair in incompatible) {
                errorMsg += " " + pair.first + "(" + pair.second + ")"
            }
        }

        if (mandatory.isNotEmpty()) {
            if (errorMsg.isNotBlank()) errorMsg += "\n"
            errorMsg += context.resources.getString(R.string.idcheckio_sdk_params_mandatory)
            for (param in mandatory) {
                errorMsg += " $param"
            }
        }

        if (forbidden.isNotEmpty()) {
            if (errorMsg.isNotBlank()) errorMsg += "\n"
            errorMsg += context.resources.getString(R.string.idcheckio_sdk_params_forbidden)
            for (param in forbidden) {
                errorMsg += " $param"
            }
        }

        val TAG = ParametersUtils::class.java.simpleName
        // Every failed validation is logged at ERROR level before being returned.
        LoggingService.writeLog(TAG, "checkParameters : error occurred : $errorMsg", EnumLogLevel.ERROR)

        return ErrorMsg(IdcheckioError.INCOMPATIBLE_PARAMETERS, null, errorMsg)
    }
}
