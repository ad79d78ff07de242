/*
 * Contracts through which the end or failure of a session, the camera view being ready, a view
 * rotation, a dialog button click and the choice to scan or skip the verso are reported. Only
 * declarations are here, with no behavior.
 */
package com.welnolin.idcheckio.sdk.module.ui

import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.service.camera.view.SurfaceViewRenderer
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

/** Ends a session with its result or its error. */
interface IFinalResultListener {
    fun onSdkEnd(result: IdcheckioResult)
    fun onSdkFailed(error: ErrorMsg, fatal: Boolean)
    fun onEnd(idcheckioResult: IdcheckioResult)
    fun onFatalError()
}

interface IPreviewReadyListener {
    fun onCameraReady(cameraView: SurfaceViewRenderer?)
}

interface IViewSizeChanged {
    fun onViewUpdated(rotation: ZmqProtobuf.eRotation.Rotation)
}

interface IDialogButtonClickedListener {
    fun onDialogButtonClicked()
}

interface IScanOrSkipVersoListener {
    /**
     * The ScanVerso and SkipVerso commands call these two methods.
     */
    fun onScanVersoButtonClicked()
    fun onSkipVersoButtonClicked()
}
