/*
 * Keeps one capture session's state in plain mutable fields that steps read and overwrite
 * directly. Values persist until a caller reassigns them. A new instance starts on the first side,
 * offline, with zero retries, no server responses and empty error and treated-part collections.
 */
package com.welnolin.idcheckio.sdk.manager.states

import com.welnolin.idcheckio.gateway.model.response.EmrtdStatus
import com.welnolin.idcheckio.gateway.model.response.ImagePart
import com.welnolin.idcheckio.gateway.model.response.VideoScanStatus
import com.welnolin.idcheckio.sdk.bean.LivenessStatus
import com.welnolin.idcheckio.sdk.bean.OnlineContext
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.interfaces.result.ImageQualityStatus

class StatesProvider : IStatesProvider {
    override var latestIdcheckioResult: IdcheckioResult? = null
    override var alreadyDoneRetries: Int = 0
    override var imageParts: List<ImagePart>? = null
    override var onlineContext: OnlineContext? = null
    override var mustScanSecondSideFromParams: Boolean = false
    override var isFastCheckQualityOk: Boolean? = null
    override var emrtdStatus: EmrtdStatus? = null
    override var videoScanStatus: VideoScanStatus? = null
    override var realm: String? = null
    override var bioLivenessStatus: LivenessStatus? = null
    override var documentQualityStatus: ImageQualityStatus? = null
    override var documentIsOneSided: Boolean = false
    /**
     * Starting at true makes the interface's currentSideIndex getter return 0 until a step sets
     * this to false, after which it returns 1.
     */
    override var currentlyOnFirstSide: Boolean = true
    override var currentlyOnLine: Boolean = false
    /**
     * Each instance creates its own empty map and set here, so two providers never share these
     * collections.
     */
    override var sideIndexToSecurityCheckErrors: MutableMap<Int, MutableSet<Int>> = mutableMapOf()
    override var treatedImageParts: MutableSet<ImagePart> = mutableSetOf()
    override var userDecidedToSkipSide2: Boolean = false

    /**
     * Any other status gives false, including null, which is what emrtdStatus holds until
     * something assigns it.
     */
    override fun useEmrtd(): Boolean = emrtdStatus == EmrtdStatus.AVAILABLE
}
