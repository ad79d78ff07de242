package com.welnolin.idcheckio.sdk.bean

import java.io.Serializable

/**
 * The document to capture and the parameters of the session. A parameter that was not added reads
 * as the document type's default, else as the parameter's own default.
 */
class CaptureParams : Serializable {

    var documentType: DocumentType = DocumentType.ID

    /** The parameters added, in the order they were added. */
    val parameters: MutableMap<EnumParameters, Any?> = LinkedHashMap()

    private val extraParameters: MutableMap<Enum<*>, Any> = LinkedHashMap()

    fun addParameter(key: EnumParameters, value: Any) {
        parameters[key] = value
    }

    fun addExtraParameter(key: EnumExtraParameters, value: Any) {
        extraParameters[key] = value
    }

    internal fun addExtraParameter(key: EnumExtraParametersInternal, value: Any) {
        extraParameters[key] = value
    }

    fun getParameterOrDefault(key: EnumParameters): Any? =
        if (parameters.containsKey(key)) parameters[key]
        else key.getSpecialDefaultValue(documentType) ?: key.defaultValue

    fun getExtraParameterOrDefault(key: EnumExtraParameters): Any? = extraParameters[key] ?: key.defaultValue

    internal fun getExtraParameterOrDefault(key: EnumExtraParametersInternal): Any? = extraParameters[key] ?: key.defaultValue

    fun isParameterPresent(key: EnumParameters): Boolean = parameters.containsKey(key)

    fun isExtraParameterPresent(key: EnumExtraParameters): Boolean = extraParameters.containsKey(key)

    override fun toString(): String =
        "CaptureParams(documentType=$documentType, parameters=$parameters, extraParameters=${extraParameters.keys})"
}
