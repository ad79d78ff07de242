package com.welnolin.idcheckio.gateway.model.request.document

/** One side of a document, as a base64 JPEG. */
class Image(val image: String, val documentPartCode: DocumentPartEnum, val type: TypeEnum) {
    enum class DocumentPartEnum { RECTO, VERSO, OTHER }

    enum class TypeEnum { DL }
}

/** What the device can do for the online checks. */
class DeviceCapabilities(val nfc: Boolean, val videoProof: Boolean, val model: String, val osVersion: Int)

class AddImageRequest(
    val image: Image,
    val deviceCapabilities: DeviceCapabilities,
    val fallbackToLivenessAuthentication: Boolean,
    val previousSecurityChecks: List<Int>
)

class FastCheckRequest(val fallbackToLivenessAuthentication: Boolean)

class UpdateDocumentRequest(val captureOnNfcDeactivation: Boolean)
