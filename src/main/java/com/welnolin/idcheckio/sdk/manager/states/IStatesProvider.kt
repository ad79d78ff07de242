package com.welnolin.idcheckio.sdk.manager.states

import com.welnolin.idcheckio.gateway.model.response.EmrtdStatus
import com.welnolin.idcheckio.gateway.model.response.ImagePart
import com.welnolin.idcheckio.gateway.model.response.VideoScanStatus
import com.welnolin.idcheckio.sdk.bean.LivenessStatus
import com.welnolin.idcheckio.sdk.bean.OnlineContext
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.interfaces.result.ImageQualityStatus

/**
 *  Stateful data holder that other Manager/Steps components can read or write.
 */
interface IStatesProvider {
    /**
     * Nullable: StatesProvider starts it null, so readers must handle having no result yet.
     */
    var latestIdcheckioResult: IdcheckioResult?
    var imageParts: List<ImagePart>?
    var onlineContext: OnlineContext?
    var mustScanSecondSideFromParams: Boolean
    /**
     * Three-state flag: null is StatesProvider's start value and is distinct from false, so
     * compare against true or false explicitly.
     */
    var isFastCheckQualityOk: Boolean?
    var emrtdStatus: EmrtdStatus?
    var videoScanStatus: VideoScanStatus?
    var bioLivenessStatus: LivenessStatus?
    var realm: String?

    /**
     * Quality status of the captured document
     */
    var documentQualityStatus: ImageQualityStatus?

    /**
     * Has to be [EmrtdStatus.AVAILABLE] in order to enable the EMRTD.
     */
    fun useEmrtd(): Boolean

    /**
     * Number of retries already done
     */
    var alreadyDoneRetries: Int

    /**
     * Defines if there is only one side for the document
     */
    var documentIsOneSided: Boolean

    /**
     * Defines if the current side is a first side or not
     */
    var currentlyOnFirstSide: Boolean

    /**
     * Index of the current side: 0 for the first side, 1 for the second
     */
    val currentSideIndex: Int
        get() = if (currentlyOnFirstSide) 0 else 1

    /**
     * Defines if the capture is currently online
     */
    var currentlyOnLine: Boolean

    /**
     * Security check errors, by side index
     */
    var sideIndexToSecurityCheckErrors: MutableMap<Int, MutableSet<Int>>

    /**
     * Image parts already treated
     */
    var treatedImageParts: MutableSet<ImagePart>

    /**
     * Whether the user decided to skip the second side of the document
     */
    var userDecidedToSkipSide2: Boolean
}
