package com.welnolin.idcheckio.sdk.bean

import java.io.Serializable

/**
 * Integrity checks done online on the document: reading its chip (eMRTD), a video proof, and the
 * codeline (MRZ) check.
 */
data class IntegrityCheck(
    val readEmrtd: Boolean = false,
    val videoProof: Boolean = false,
    val mrz: Boolean = false
) : Serializable {

    /** Chip reading ([read]) with or without the codeline check. */
    constructor(read: Boolean, mrz: Boolean) : this(readEmrtd = read, videoProof = false, mrz = mrz)

    val isPresent: Boolean get() = readEmrtd || videoProof || mrz

    val isAbsent: Boolean get() = !isPresent

    companion object {
        @JvmStatic
        fun none() = IntegrityCheck()
    }
}

data class Extraction(
    val codeline: DataRequirement = DataRequirement.DISABLED,
    val face: FaceDetection = FaceDetection.DISABLED
) : Serializable
