package com.welnolin.idcheckio.sdk.interfaces.result

import com.welnolin.idcheckio.sdk.bean.OnlineContext
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import java.io.Serializable

enum class ImageQualityStatus { STATUS_OK, QUALITY_ISSUE, TRUNCATED_DOCUMENT }

/** The files of one captured side. */
data class ImageResult(val source: String?, val cropped: String?, val face: String?) : Serializable

/**
 * The outcome of a capture or an analysis: the side images, the document class and the data read.
 */
class IdcheckioResult(
    val documentType: String?,
    val images: List<ImageResult>,
    val documentFields: Map<String, String> = emptyMap()
) : Serializable {
    var onlineContext: OnlineContext? = null
    var sessionInfos: MutableList<ErrorMsg>? = null
        private set

    fun addErrorMsgToSessionInfos(error: ErrorMsg) {
        (sessionInfos ?: mutableListOf<ErrorMsg>().also { sessionInfos = it }).add(error)
    }

    override fun toString() =
        "IdcheckioResult(documentType=$documentType, images=$images, documentFields=$documentFields, sessionInfos=$sessionInfos)"
}
