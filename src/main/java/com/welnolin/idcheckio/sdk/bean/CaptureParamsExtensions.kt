package com.welnolin.idcheckio.sdk.bean

import com.welnolin.idcheckio.gateway.model.response.LivenessReadiness
import com.welnolin.idcheckio.sdk.interfaces.cis.CISType

// The callers use both the extension and the plain forms; the JVM names keep them apart.

internal fun CaptureParams.getOnlineConfig(): OnlineConfig? =
    getParameterOrDefault(EnumParameters.ONLINE_CONFIG) as? OnlineConfig

@JvmName("onlineConfigOf")
internal fun getOnlineConfig(captureParams: CaptureParams?): OnlineConfig? = captureParams?.getOnlineConfig()

internal val CaptureParams.onlineConfig: OnlineConfig?
    @JvmName("onlineConfigProperty") get() = getOnlineConfig()

/** The online config, added to the parameters first when there is none. */
internal fun CaptureParams.getOrCreateOnlineConfig(): OnlineConfig =
    getOnlineConfig() ?: OnlineConfig().also { addParameter(EnumParameters.ONLINE_CONFIG, it) }

@JvmName("orCreateOnlineConfigOf")
internal fun getOrCreateOnlineConfig(captureParams: CaptureParams): OnlineConfig = captureParams.getOrCreateOnlineConfig()

/** The CIS type of the online config, else the document type's. */
internal fun CaptureParams.getCisTypeFrom(): CISType? = getOnlineConfig()?.cisType ?: documentType.cisType

@JvmName("cisTypeOf")
internal fun getCisTypeFrom(captureParams: CaptureParams?): CISType? = captureParams?.getCisTypeFrom()

internal val CaptureParams.integrityCheck: IntegrityCheck
    get() = getParameterOrDefault(EnumParameters.INTEGRITY_CHECK) as IntegrityCheck

internal fun CaptureParams?.isVideoScanUsed(): Boolean = this?.integrityCheck?.videoProof == true

internal fun LivenessReadiness.toLivenessStatus(): LivenessStatus =
    if (this == LivenessReadiness.READY) LivenessStatus.AVAILABLE else LivenessStatus.UNAVAILABLE
