/*
 * Tests check ParametersUtils.checkParameters, which returns null for a valid CaptureParams and
 * otherwise an error whose message has one line per broken rule, built from string resources. Each
 * test sets the static Idcheckio.isExtractDataNeeded flag before its checks, because the
 * extraction rule reads it and its value carries over between tests.
 */
package com.welnolin.idcheckio.sdk

import android.content.Context
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.DataRequirement
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumExtraParameters
import com.welnolin.idcheckio.sdk.bean.EnumParameters
import com.welnolin.idcheckio.sdk.bean.Extraction
import com.welnolin.idcheckio.sdk.bean.Forceable
import com.welnolin.idcheckio.sdk.bean.IntegrityCheck
import com.welnolin.idcheckio.sdk.bean.OnlineConfig
import com.welnolin.idcheckio.sdk.bean.Orientation
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.utils.ParametersUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ParametersUtilsTest {

    /**
     * Robolectric's application context is passed to the checks and also loads the expected
     * strings, so both sides resolve to the same text.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun text(id: Int) = context.getString(id)

    /**
     * Sets the document type first, then adds each key/value pair through addParameter in the
     * given order.
     */
    private fun params(type: DocumentType, vararg parameters: Pair<EnumParameters, Any>) = CaptureParams().apply {
        documentType = type
        parameters.forEach { (key, value) -> addParameter(key, value) }
    }

    @Test
    fun defaultsPassAndEachRuleReportsItsProblem() {
        Idcheckio.isExtractDataNeeded = true
        // A bare ID document with extraction allowed and no extra parameters is expected to raise
        // no error.
        assertNull(ParametersUtils.checkParameters(params(DocumentType.ID), context, isOnline = false))

        // Liveness: offline, automatic orientation, a parameter outside its profile, a forbidden extra.
        val liveness = params(DocumentType.LIVENESS, EnumParameters.ORIENTATION to Orientation.AUTOMATIC, EnumParameters.USE_HD to true)
        // ADJUST_CROP is an extra parameter, and it is reported on its own "forbidden" line rather
        // than with the incompatible ones.
        liveness.addExtraParameter(EnumExtraParameters.ADJUST_CROP, true)
        val error = ParametersUtils.checkParameters(liveness, context, isOnline = false)!!
        // All three problems come back as a single error of type INCOMPATIBLE_PARAMETERS.
        assertEquals(IdcheckioError.INCOMPATIBLE_PARAMETERS, error.type)
        // Lines are joined by "\n" with no trailing newline, in the order offline, incompatible,
        // forbidden. Each incompatible parameter is written as NAME(value) after a space, in the
        // order added, so ORIENTATION to AUTOMATIC becomes " ORIENTATION(AUTOMATIC)".
        assertEquals(
            text(R.string.idcheckio_sdk_error_liveness_offline) + "\n" +
                text(R.string.idcheckio_sdk_params_incompatible) + " ORIENTATION(AUTOMATIC) USE_HD(true)\n" +
                text(R.string.idcheckio_sdk_params_forbidden) + " ADJUST_CROP",
            error.message
        )

        // A parameter set to its default is never reported, even outside the profile.
        assertNull(ParametersUtils.checkParameters(params(DocumentType.A4, EnumParameters.SCAN_BOTH_SIDES to Forceable.DISABLED), context, isOnline = true))
    }

    @Test
    fun extractionOnlineConfigAndAnalyzeRules() {
        // With extraction switched off, a SIDE_1_EXTRACTION parameter must produce the
        // not-activated text and nothing else, since the whole message is compared.
        Idcheckio.isExtractDataNeeded = false
        val extraction = params(DocumentType.ID, EnumParameters.SIDE_1_EXTRACTION to Extraction(DataRequirement.ANY))
        assertEquals(
            text(R.string.idcheckio_sdk_error_param_extraction_not_activated),
            ParametersUtils.checkParameters(extraction, context, isOnline = false)?.message
        )

        // Extraction is allowed again so the next checks cannot fail on that rule.
        Idcheckio.isExtractDataNeeded = true
        // Marking an A4 document as a reference document online yields only the "only IDs"
        // message.
        val reference = params(DocumentType.A4, EnumParameters.ONLINE_CONFIG to OnlineConfig(isReferenceDocument = true))
        assertEquals(
            text(R.string.idcheckio_sdk_error_only_ids_can_be_reference_docs),
            ParametersUtils.checkParameters(reference, context, isOnline = true)?.message
        )

        val analyzed = params(DocumentType.SELFIE, EnumParameters.INTEGRITY_CHECK to IntegrityCheck(readEmrtd = true))
        // In analyze mode the first line is followed directly by the parameter name with no space.
        // The incompatible line prints the IntegrityCheck through its toString, and SELFIE itself
        // is listed as forbidden.
        assertEquals(
            text(R.string.idcheckio_sdk_error_forbidden_parameters_in_analyze_mode) + "INTEGRITY_CHECK\n" +
                text(R.string.idcheckio_sdk_params_incompatible) + " INTEGRITY_CHECK(" + IntegrityCheck(readEmrtd = true) + ")\n" +
                text(R.string.idcheckio_sdk_params_forbidden) + " SELFIE",
            ParametersUtils.checkParameters(analyzed, context, isOnline = false, isAnalyze = true)?.message
        )
    }
}
