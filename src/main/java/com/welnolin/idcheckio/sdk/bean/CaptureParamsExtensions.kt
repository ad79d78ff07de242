package com.welnolin.idcheckio.sdk.bean

import com.welnolin.idcheckio.gateway.model.response.LivenessReadiness
import com.welnolin.idcheckio.sdk.interfaces.cis.CISType

internal fun CaptureParams.getOnlineConfig(): OnlineConfig? =
    getParameterOrDefault(EnumParameters.ONLINE_CONFIG) as? OnlineConfig

/** The online config, added to the parameters first when there is none. */
internal fun CaptureParams.getOrCreateOnlineConfig(): OnlineConfig =
    getOnlineConfig() ?: OnlineConfig().also { addParameter(EnumParameters.ONLINE_CONFIG, it) }

/** The CIS type of the online config, else the document type's. */
internal fun CaptureParams.getCisTypeFrom(): CISType? = getOnlineConfig()?.cisType ?: documentType.cisType

internal val CaptureParams.integrityCheck: IntegrityCheck
    get() = getParameterOrDefault(EnumParameters.INTEGRITY_CHECK) as IntegrityCheck

internal fun CaptureParams?.isVideoScanUsed(): Boolean = this?.integrityCheck?.videoProof == true

internal fun LivenessReadiness.toLivenessStatus(): LivenessStatus =
    if (this == LivenessReadiness.READY) LivenessStatus.AVAILABLE else LivenessStatus.UNAVAILABLE
