/*
 * Drives repeated one-shot autofocus on a legacy android.hardware.Camera obtained from
 * Camera1Service, and records the outcome in an AutoFocusStatus that callers poll. startAutofocus
 * configures AUTO focus mode and schedules the first attempt with no delay. Each attempt runs
 * oneShotFocus on a Timer thread, and the camera's callback picks the next delay from the result.
 * The loop goes on until stopAutoFocus sets STOPPED or the camera becomes unusable. Three
 * consecutive failures move the status to BLOCK, and the constructor registers the instance with
 * the camera service.
 */
package com.welnolin.idcheckio.sdk.service.camera.camera1;

import android.graphics.Rect;
import android.hardware.Camera;

import com.welnolin.idcheckio.sdk.bean.AutoFocusStatus;
import com.welnolin.idcheckio.sdk.bean.DocumentType;
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel;
import com.welnolin.idcheckio.sdk.service.camera.AutoFocusService;
import com.welnolin.idcheckio.sdk.service.log.LoggingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Camera1AutoFocusService
 * <p>
 * Implementation of AutofocusService
 */
public class Camera1AutoFocusService implements AutoFocusService {

    private static final String TAG = "Camera1AutoFocusService";
    /**
     * Delay in milliseconds before a retry after a failure that has not yet reached the block
     * threshold.
     */
    private static final int AUTOFOCUS_FAIL_TIMER = 500;
    /**
     * Delay in milliseconds after a success, after reaching BLOCK, or after the camera throws.
     * Focusing keeps repeating even once it has succeeded.
     */
    private static final int AUTOFOCUS_TIMER = 2500;
    private Camera1Service mCameraService;

    private Timer autofocusTimer;
    private AutoFocusStatus autofocusStatus;

    /**
     * Counts consecutive failed focus results. Success and startAutofocus reset it to zero, but
     * reaching BLOCK does not, so every further failure stays in BLOCK.
     */
    private int countBeforeBlocked;
    private final DocumentType docType;

    /**
     * Instantiates a new autofocus service.
     *
     * @param mCameraService the camera service
     * @param docType        the document type
     */
    public Camera1AutoFocusService(Camera1Service mCameraService, DocumentType docType) {
        this.autofocusStatus = AutoFocusStatus.FAIL;
        this.countBeforeBlocked = 0;

        LoggingService.writeLog(TAG, "Creating AutoFocusService", EnumLogLevel.DEBUG, null);

        this.mCameraService = mCameraService;
        this.docType = docType;
        mCameraService.setCamera1AutoFocusService(this);

    }

    /**
     * Each result chooses the next delay. From a fresh start: the first failure gives count 1,
     * FAIL and a 500 ms retry; the second gives count 2, FAIL and 500 ms; the third gives count 3,
     * BLOCK and 2500 ms. A later success resets the count to 0 and gives SUCCESS with a 2500 ms
     * wait.
     */
    private final Camera.AutoFocusCallback onAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // A result that arrives when no attempt is in progress, for example after
            // stopAutoFocus, is only logged, so a stopped service never reschedules.
            if (autofocusStatus == AutoFocusStatus.IN_PROGRESS) {
                LoggingService.writeLog(TAG, "onAutoFocus - success : " + success, EnumLogLevel.DEBUG, null);
                if (success) {
                    autofocusStatus = AutoFocusStatus.SUCCESS;
                    countBeforeBlocked = 0;
                    schedule(AUTOFOCUS_TIMER);
                } else {
                    countBeforeBlocked++;

                    if (countBeforeBlocked >= 3) {
                        autofocusStatus = AutoFocusStatus.BLOCK;
                        schedule(AUTOFOCUS_TIMER);
                    } else {
                        autofocusStatus = AutoFocusStatus.FAIL;
                        schedule(AUTOFOCUS_FAIL_TIMER);
                    }
                }
            } else {
                LoggingService.writeLog(TAG, "Autofocus called by system (not requested)", EnumLogLevel.ERROR, null);
            }
        }
    };

    /**
     * Start autofocus.
     */
    @Override
    public void startAutofocus() {
        // Stopping first cancels any running timer, so two focus loops never overlap. It leaves
        // the status STOPPED, and a null camera below keeps that status.
        stopAutoFocus();
        LoggingService.writeLog(TAG, "Starting AutoFocus", EnumLogLevel.DEBUG, null);

        Camera camera = mCameraService.getCamera();
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();

            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            LoggingService.writeLog(TAG, "Supported Focus Modes : " + supportedFocusModes.toString(), EnumLogLevel.DEBUG
                    , null);

            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                // Camera.Area coordinates span -1000 to 1000 across the frame, so this rectangle
                // is the central tenth in each direction, given the maximum weight of 1000. The
                // area is used for both focus and metering, and only when the device supports at
                // least one area of each.
                if (docType == DocumentType.LIVENESS && parameters.getMaxNumFocusAreas() > 0 && parameters.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> mFocusAreas = new ArrayList<>();
                    Rect focusRect = new Rect(-100, -100, 100, 100);
                    mFocusAreas.add(new Camera.Area(focusRect, 1000));

                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    parameters.setFocusAreas(mFocusAreas);
                    parameters.setMeteringAreas(mFocusAreas);
                }
                camera.setParameters(parameters);
                // The status must leave STOPPED here, otherwise schedule(0) would do nothing.
                autofocusStatus = AutoFocusStatus.FAIL;
                countBeforeBlocked = 0;

                schedule(0);
            } else {
                // No attempt is scheduled, and oneShotFocus refuses to run while this status
                // holds.
                autofocusStatus = AutoFocusStatus.UNAVAILABLE;
                LoggingService.writeLog(TAG, "Focus mode AUTO is not supported", EnumLogLevel.WARN, null);
            }

        } else {
            LoggingService.writeLog(TAG, "Asking to start autofocus while camera is null",
                    EnumLogLevel.WARN, null);
        }
    }

    /**
     * Each call cancels the previous Timer, whose task has already run, and creates a new Timer
     * with its own thread, kept in autofocusTimer. The task runs on that thread, not on the
     * caller's.
     */
    private void schedule(long delay) {
        // STOPPED blocks every reschedule, whether it comes from the callback or from the error
        // path in oneShotFocus.
        if (autofocusStatus != AutoFocusStatus.STOPPED) {
            if (autofocusTimer != null) {
                autofocusTimer.cancel();
            }
            autofocusTimer = new Timer();
            autofocusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LoggingService.writeLog(TAG, "Focusing in progress...", EnumLogLevel.DEBUG, null);
                    oneShotFocus();
                }
            }, delay);
        }
    }

    /**
     * One shot focus.
     */
    public void oneShotFocus() {
        // Runs on the timer thread. IN_PROGRESS is set before autoFocus so the callback accepts
        // the result, and cancelAutoFocus first clears any focus still running in the camera.
        try {
            Camera camera = mCameraService.getCamera();
            // This branch schedules nothing, so the focus loop ends here.
            if (camera == null || autofocusStatus == AutoFocusStatus.UNAVAILABLE) {
                LoggingService.writeLog(TAG, "oneShotFocus: Autofocus Not available",
                        EnumLogLevel.ERROR, null);
            } else {
                autofocusStatus = AutoFocusStatus.IN_PROGRESS;
                camera.cancelAutoFocus();
                camera.autoFocus(onAutoFocusCallback);
            }
        } catch (Exception e) {
            LoggingService.writeLog(TAG, "oneShotFocus: Autofocus failed", EnumLogLevel.ERROR, e);
            // A camera that throws is treated as blocked. Restarting the preview and retrying
            // after 2500 ms keeps the loop alive, while a second exception ends it with no new
            // schedule.
            autofocusStatus = AutoFocusStatus.BLOCK;

            if (mCameraService.getCamera() != null) {
                try {
                    mCameraService.getCamera().stopPreview();
                    mCameraService.getCamera().startPreview();
                    schedule(AUTOFOCUS_TIMER);
                } catch (Exception e1) {
                    LoggingService.writeLog(TAG, "Autofocus fails and start preview fails, camera must have been " +
                            "closed", EnumLogLevel.ERROR, e1);
                }
            }
        }
    }

    /**
     * Reports to the caller's callback instead of the service's own, so its results never drive
     * the timer loop. Every failure path calls that callback synchronously with false and the
     * given camera, which may be null.
     */
    void oneShotFocus(Camera camera, Camera.AutoFocusCallback callback) {
        try {
            if (camera == null || autofocusStatus == AutoFocusStatus.UNAVAILABLE) {
                LoggingService.writeLog(TAG,
                        camera == null ? "oneShotFocus No Camera" : "oneShotFocus Autofocus Not available",
                        EnumLogLevel.ERROR, null);
                callback.onAutoFocus(false, camera);
            } else {
                autofocusStatus = AutoFocusStatus.IN_PROGRESS;
                camera.cancelAutoFocus();
                camera.autoFocus(callback);
            }
        } catch (Exception e) {
            LoggingService.writeLog(TAG, "Autofocus failed", EnumLogLevel.ERROR, null);
            callback.onAutoFocus(false, camera);
        }
    }

    /**
     * Stop autofocus.
     */
    @Override
    public void stopAutoFocus() {
        // The timer is cancelled, and STOPPED keeps a focus result still pending in the camera
        // from scheduling a new attempt.
        if (autofocusTimer != null) {
            LoggingService.writeLog(TAG, "Stopping autofocus", EnumLogLevel.DEBUG, null);
            autofocusTimer.cancel();
            autofocusTimer = null;
        }
        // Set even when no timer exists, so every later schedule call is skipped until
        // startAutofocus succeeds in setting a new status.
        autofocusStatus = AutoFocusStatus.STOPPED;
    }

    /**
     * Gets autofocus status.
     *
     * @return the autofocus status
     */
    @Override
    public AutoFocusStatus getAutoFocusStatus() {
        // SUCCESS, FAIL and BLOCK reflect the last finished attempt, while IN_PROGRESS means an
        // attempt is still waiting on the camera.
        return autofocusStatus;
    }

}
