/*
 * Hosts one identity-capture session of the SDK inside a Fragment. It collects the capture
 * parameters, themes and listener, either from Builder arguments or from setters. It locks the
 * screen orientation in onCreate. Once the root view exists in the wanted orientation, it
 * initializes SdkManager and replays any start call made too early. start and startOnline both
 * pass through isReadyToStart, which records a pending request while the view isn't initialized or
 * permissions are outstanding. checkStart replays that request after the first layout pass or
 * after permissions are granted. Online starts also build a CisManager that is shared with
 * SdkManager. stop restores the orientation, locale and window flags; onResume and onDetach call
 * it when the session should end.
 */
package com.welnolin.idcheckio.sdk.component

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore
import com.welnolin.android.etrace.RemoteTrace
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.CISContext
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.ConfirmationType
import com.welnolin.idcheckio.sdk.bean.DayNightTheme
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumExtraParameters
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.EnumParameters
import com.welnolin.idcheckio.sdk.bean.Extraction
import com.welnolin.idcheckio.sdk.bean.FeedbackLevel
import com.welnolin.idcheckio.sdk.bean.FileSize
import com.welnolin.idcheckio.sdk.bean.Forceable
import com.welnolin.idcheckio.sdk.bean.IntegrityCheck
import com.welnolin.idcheckio.sdk.bean.Language
import com.welnolin.idcheckio.sdk.bean.OnlineConfig
import com.welnolin.idcheckio.sdk.bean.OnlineContext
import com.welnolin.idcheckio.sdk.bean.Orientation
import com.welnolin.idcheckio.sdk.bean.Theme
import com.welnolin.idcheckio.sdk.bean.getOrCreateOnlineConfig
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.interfaces.InitStatus
import com.welnolin.idcheckio.sdk.manager.CisManager
import com.welnolin.idcheckio.sdk.manager.SdkManager
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.utils.PermissionsUtils
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Fragment that handles the sdk view and the interactions with it.
 *
 * WARNING: When restoring your IdcheckioView with a Bundle,
 * the listener on the IdcheckioView will be lost. Be sure to reassign the callback to the new view.
 */
class IdcheckioView : Fragment() {

    /**
     * Keys under which Builder.build stores the parameters and themes in the fragment arguments;
     * onCreate reads them back with the same keys.
     */
    companion object {
        private const val TAG = "IdcheckioView"
        private const val THEME = "THEME"
        private const val LISTENER = "LISTENER"
        private const val CAPTURE_PARAMS = "CAPTURE_PARAMS"
        private const val DAY_NIGHT_THEME = "DAY_NIGHT_THEME"

        /**
         * Sent with ALREADY_RUNNING and logged whenever a setter refuses to change captureParams.
         */
        private const val CANT_CHANGE_SDK_PARAMETERS = "You can't change parameters when the sdk is started. "+
            "Change them before calling the IdcheckioView.start() method."
    }

    /**
     * Listener handed over by Builder.build before onCreate has created sdkManager. onCreate
     * forwards it and then clears this field.
     */
    private var idcheckioInteractionInterface: IdcheckioInteractionInterface? = null

    // bundle data
    private var captureParams: CaptureParams = CaptureParams()
    /**
     * Read from the arguments in onCreate; onViewReady replaces null with a default Theme before
     * passing it to sdkManager.init.
     */
    @Deprecated(message = "Deprecated since 5.10.0. Use day night theme instead, it takes ColorRes instead of ColorInt")
    private var sdkTheme: Theme? = null
    /**
     * Kept as its default unless the arguments carry a DayNightTheme.
     */
    private var dayNightTheme: DayNightTheme = DayNightTheme()
    /**
     * Interactions registered while sdkManager is null, keyed by interaction, with the value
     * holding (data, override). onViewReady replays them and then empties the map.
     */
    private val interactionMap: HashMap<IdcheckioInteraction, Pair<Any?, Boolean>> = hashMapOf()
    /**
     * Pending-start flags set by isReadyToStart when a start can't run yet. checkStart clears and
     * consumes them.
     */
    private var startRequested = false
    private var startOnlineRequested = false
    /**
     * Last context given to startOnlineInternal, kept so that checkStart can replay a deferred
     * online start.
     */
    private var onlineContext: OnlineContext? = null
    /**
     * Default locale captured just before checkLanguage overrides it; stop puts it back.
     */
    private var defaultLocale: Locale? = null
    /**
     * Set by onViewReady and reset by stop. While false, start calls are only recorded as pending.
     */
    private var isInitialized = false
    /**
     * Activity's requested orientation before onCreate locked it; stop restores it.
     */
    private var initialOrientation: Int? = null
    /**
     * True only when onViewCreated found the wrong orientation and deferred onViewReady to
     * onConfigurationChanged.
     */
    private var isViewReady = false
    /**
     * Holds 952 from onCreate or 953 from requestOrientationChange. It is set back to null once
     * the matching configuration change has been handled.
     */
    private var orientationRequestCode: Int? = null
    /**
     * Night-mode bits last seen. A different value in onConfigurationChanged triggers
     * sdkManager.redraw.
     */
    private var uiModeNightMask: Int? = null
    /**
     * Set at the end of a full stop so that onDetach and onResume don't stop the session a second
     * time.
     */
    private var isStopped = false
    /**
     * Callback stored by requestOrientationChange and run once when the requested orientation is
     * reached.
     */
    private var onOrientationChangeDone: (() -> Unit)? = null
    /**
     * Used only by onResume, to run Idcheckio.stop off the calling thread.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Created in onCreate when an activity is attached. Most setters and error reports go through
     * it and do nothing while it is null.
     */
    internal var sdkManager: SdkManager? = null
        private set

    /**
     * Cleared on every stop call, even when stop returns early.
     */
    internal val sdkViewModelStore = ViewModelStore()
    /**
     * Built by doStartOnline for each online start and shared with sdkManager.
     */
    internal var cisManager: CisManager? = null

    /**
     * Masks uiMode down to its night bits. For example, UI_MODE_TYPE_NORMAL | UI_MODE_NIGHT_YES
     * (0x21) and 0x30 gives 0x20, so a change of UI type alone doesn't count as a day/night
     * switch.
     */
    private fun nightMask(): Int {
        // keep only the nightMode bits
        return requireContext().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    }

    /**
     * Register a custom callback.
     *
     * @param interaction [IdcheckioInteraction] tag of the custom callback.
     * @param data data sent to the custom callback.
     */
    fun registerInteraction(interaction: IdcheckioInteraction, data: Any?) {
        // Registers with override set to true.
        registerInteraction(interaction, data, true)
    }

    /**
     * Register a custom callback.
     *
     * @param interaction [IdcheckioInteraction] tag of the custom callback.
     * @param data data sent to the custom callback.
     * @param override whether the custom callback overrides the default action.
     */
    fun registerInteraction(interaction: IdcheckioInteraction, data: Any?, override: Boolean) {
        // Goes straight to sdkManager when it exists; otherwise stores the pair for onViewReady. A
        // second call for the same interaction replaces the stored pair, because the map is keyed
        // by interaction.
        sdkManager?.registerInteraction(interaction, data, override) ?: interactionMap.put(interaction, Pair(data, override))
    }

    /**
     * Remove a custom callback.
     *
     * @param interaction [IdcheckioInteraction] tag of custom callback you want to remove.
     */
    fun removeInteraction(interaction: IdcheckioInteraction) {
        // Before sdkManager exists, this only drops a pending registration from interactionMap.
        sdkManager?.removeInteraction(interaction) ?: interactionMap.remove(interaction)
    }

    /**
     * Set an [IdcheckioInteractionInterface] listener.
     *
     * This listener is call when a callback has to be completed.
     *
     * @param listener Used only if the idcheckioView is not instantiated via the builder.
     */
    fun setInteractionListener(listener: IdcheckioInteractionInterface) {
        // Without a sdkManager, the listener is kept in idcheckioInteractionInterface until
        // onCreate forwards it.
        sdkManager?.setInteractionListener(listener) ?: run {
            idcheckioInteractionInterface = listener
        }
    }
    
    /**
     * Start a basic session on sdk
     */
    fun start() {
        // Returns early when the start was deferred, refused as already running, or is waiting for
        // permissions. In the deferred cases it is replayed later by checkStart.
        if (!isReadyToStart(false)) {
            return
        }
        // Locale is switched before the session starts, so the session runs with the requested
        // language.
        checkLanguage()

        // SUCCESS starts directly. WAITING_FOR_RESTART restarts the SDK API first and then starts.
        // Any other status reports NOT_ACTIVATED and starts nothing.
        when (Idcheckio.initStatus) {
            InitStatus.SUCCESS -> {
                sdkManager?.start(captureParams)
            }
            InitStatus.WAITING_FOR_RESTART -> {
                Idcheckio.startOrRestartSdkApi(requireActivity(), true)
                sdkManager?.start(captureParams)
            }
            else -> {
                LoggingService.writeLog(TAG, "IdcheckioView is not initialized. Please take a look at Idcheckio.", EnumLogLevel.WARN)
                sendError(IdcheckioError.NOT_ACTIVATED, "The idcheckiosdk is not activated. Look at Idcheckio.activate(...)")
            }
        }
    }

    @Deprecated(
        "Please use the other method, startOnline. Optionally, add an OnlineConfig in the CaptureParams.",
        ReplaceWith("startOnline()")
    )
    /**
     * Kept so that doStartOnline can copy biometricConsent and cisType from the CISContext into
     * the OnlineConfig. It also refuses the start when an ONLINE_CONFIG parameter is present as
     * well.
     */
    fun startOnline(cisContext: CISContext) {
        val newContext = OnlineContext(cisContext)
        tempDeprecatedCisContext = cisContext
        startOnline(newContext)
    }

    private var tempDeprecatedCisContext: CISContext? = null

    /**
     * Start a session with online requests.
     *
     * @param onlineContext used to initialize the session on C.I.S.
     */
    @JvmOverloads
    fun startOnline(onlineContext: OnlineContext? = null) {
        // Copy, to avoid modification by reference in the function
        val finalContext= onlineContext?.copy() ?: OnlineContext()
        // Clean attachments
        finalContext.attachmentDocumentUids.clear()
        // Clean attachments
        finalContext.attachmentTaskUids.clear()
        // Clean doc and task uid
        finalContext.documentUid = null
        finalContext.taskUid = null
        // Only the copy, with attachments and document/task uids cleared, is stored and used, so
        // the caller's object is never changed by the session.
        startOnlineInternal(finalContext)
    }

    private fun startOnlineInternal(onlineContext: OnlineContext) {
        // Stored before the readiness check because checkStart replays a deferred online start
        // from this field with a non-null assertion.
        this.onlineContext = onlineContext
        if (!isReadyToStart(true)) {
            return
        }
        checkLanguage()

        when (Idcheckio.initStatus) {
            InitStatus.SUCCESS -> {
                doStartOnline(onlineContext)
            }
            InitStatus.WAITING_FOR_RESTART -> {
                Idcheckio.startOrRestartSdkApi(requireActivity(), true)
                doStartOnline(onlineContext)
            }
            else -> {
                LoggingService.writeLog(TAG, "IdcheckioView is not initialized. Please take a look at Idcheckio.", EnumLogLevel.WARN)
                sendError(IdcheckioError.NOT_ACTIVATED, "The idcheckiosdk is not activated. Look at Idcheckio.activate(...)")
            }
        }
    }

    // Common to start basic & online.
    private fun isReadyToStart(online: Boolean): Boolean {
        // The view isn't laid out yet, so the request is recorded and replayed by
        // GlobalMainLayoutListener through checkStart.
        if (!isInitialized) {
            if (online) {
                startOnlineRequested = true
            } else {
                startRequested = true
            }
            return false
        }
        // Request the permissions
        if (!PermissionsUtils.checkAndRequestPermissions(this, !Idcheckio.disableAudioForLiveness)) {
            // Permissions are being requested; audio is included unless
            // Idcheckio.disableAudioForLiveness is set. The recorded request is replayed from
            // onRequestPermissionsResult when they are granted.
            if (online) {
                startOnlineRequested = true
            } else {
                startRequested = true
            }
            return false
        }
        // Check if the sdk is already running
        if (sdkManager?.isStarted == true) {
            // A start while running is refused and nothing is recorded, so it is not retried
            // later.
            sendError(IdcheckioError.ALREADY_RUNNING, "The idcheckiosdk is already running")
            return false
        }
        return true
    }

    private fun doStartOnline(onlineContext: OnlineContext) {
        // Throws IllegalArgumentException when sdkManager was never created.
        val sdkManager = requireNotNull(sdkManager)
        // The deprecated CISContext and an explicit ONLINE_CONFIG can't be combined; the start is
        // abandoned with INCOMPATIBLE_PARAMETERS.
        if (tempDeprecatedCisContext != null && captureParams.isParameterPresent(EnumParameters.ONLINE_CONFIG)) {
            sendError(IdcheckioError.INCOMPATIBLE_PARAMETERS, R.string.idcheckio_sdk_error_deprecated_cis_context_conflict)
            return
        }

        // Online config
        val onlineConfig = captureParams.getOrCreateOnlineConfig()
        // Deprecated
        tempDeprecatedCisContext?.let {
            // Deprecated path: the consent carried by the CISContext overwrites the one in the
            // online config.
            onlineConfig.biometricConsent = it.biometricConsent
        }

        val folderUidFromConfig = onlineConfig.folderUid
        val folderUidFromOnlineCtx = onlineContext.folderUid
        // Two different folder uids abort the start. With config "A" and context "B" this branch
        // errors. With config "A" and context null, the context takes "A" below. With config null,
        // the context keeps its own uid.
        if (folderUidFromConfig != null && folderUidFromOnlineCtx != null && folderUidFromConfig != folderUidFromOnlineCtx) {
            sendError(
                IdcheckioError.INCOMPATIBLE_PARAMETERS,
                R.string.idcheckio_sdk_error_different_folder_uid_in_online_config_and_context
            )
            return
        }
        folderUidFromConfig?.let {
            onlineContext.folderUid = folderUidFromConfig
        }

        // Deprecated
        tempDeprecatedCisContext?.let {
            onlineConfig.cisType = it.cisType
        }
        // Instantiate cis manager
        cisManager = CisManager(requireContext(), onlineContext, sdkManager.viewModel(), this).also {
            // The new CisManager is also set on sdkManager so both share one instance for this
            // session.
            sdkManager.cisManager = it
        }

        // The listener is attached first, then activation runs with the current captureParams.
        cisManager?.setInteractionListener(sdkManager)
        cisManager?.activate(captureParams, sdkManager)
    }

    private fun sendError(error: IdcheckioError, messageId: Int) {
        // Resolves the string resource through the fragment context, so this throws if the
        // fragment is detached.
        val message = requireContext().getString(messageId)
        sendError(error, message)
    }

    private fun sendError(error: IdcheckioError, message: String) {
        // Errors are delivered as an ERROR interaction through sdkManager; nothing is delivered
        // while sdkManager is null.
        sdkManager?.onIdcheckioInteraction(IdcheckioInteraction.ERROR, ErrorMsg(error, null, message))
    }

    /**
     * Stop the sdk session.
     *
     * CAREFUL: After calling this method you'll have to `start` the sdk again after checking its status from the callback
     */
    fun stop(userAborted: Boolean = false) {
        // Window and locale state is restored on every call, before any early return below.
        initialOrientation?.let { activity?.requestedOrientation = it }
        // Reset locale language
        defaultLocale?.let { setLocale(it) }
        // Release the flag FULLSCREEN
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Release the flag KEEP_SCREEN_ON
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The CisManager and the view models are released even when the session never started.
        cisManager?.stop(userAborted)
        sdkViewModelStore.clear()

        // Nothing more to stop when the sdk manager exists but is not started
        if (sdkManager?.isStarted == false) {
            // An existing but idle sdkManager leaves captureParams, isInitialized and isStopped
            // untouched. When sdkManager is null, the code continues and still marks the view as
            // stopped.
            return
        }

        // User has pressed on cancel button
        if (userAborted) {
            RemoteTrace.trace("[ABORT] User aborted the session")
        }
        // Reset the bound request
        captureParams = CaptureParams()
        // With isInitialized false, any later start is only recorded as pending by isReadyToStart.
        isInitialized = false
        sdkManager?.stop()
        // Prevents onDetach and onResume from running the stop sequence again.
        isStopped = true
    }

    /**
     * Bind the document type to a `CaptureParams`.
     *
     * This attribute is read when `start()` is called, so it must be set before.
     */
    fun setDocumentType(documentType: DocumentType) {
        // The document type is stored only when sdkManager exists and is not started; every other
        // case reports the error and logs a warning instead.
        sdkManager?.takeIf { !it.isStarted }?.also {
            captureParams.documentType = documentType
        } ?: run {
            sdkManager?.onIdcheckioInteraction(
                IdcheckioInteraction.ERROR,
                ErrorMsg(IdcheckioError.ALREADY_RUNNING, null, CANT_CHANGE_SDK_PARAMETERS)
            )
            LoggingService.writeLog(TAG, CANT_CHANGE_SDK_PARAMETERS, EnumLogLevel.WARN)
        }
    }

    /**
     * Add a parameter to a `CaptureParams`.
     *
     * This function updates the default value or add a new one if it did not exists.
     *
     * This attribute is read when `start()` is called, so it must be set before.
     */
    internal fun addParameters(params: EnumParameters, value: Any) {
        // Same rule as setDocumentType: the parameter is written only while a sdkManager exists
        // and is idle.
        sdkManager?.takeIf { !it.isStarted }?.also {
            captureParams.addParameter(params, value)
        } ?: run {
            sendError(IdcheckioError.ALREADY_RUNNING, CANT_CHANGE_SDK_PARAMETERS)
            LoggingService.writeLog(TAG, CANT_CHANGE_SDK_PARAMETERS, EnumLogLevel.WARN)
        }
    }

    internal fun addExtraParameters(key: EnumExtraParameters, value: Any) {
        // Same guard for extra parameters such as LANGUAGE or FEEDBACK_LEVEL.
        sdkManager?.takeIf { !it.isStarted }?.also {
            captureParams.addExtraParameter(key, value)
        } ?: run {
            sendError(IdcheckioError.ALREADY_RUNNING, CANT_CHANGE_SDK_PARAMETERS)
            LoggingService.writeLog(TAG, CANT_CHANGE_SDK_PARAMETERS, EnumLogLevel.WARN)
        }
    }

    /**
     * The callback runs from onConfigurationChanged once checkConfig agrees with the new
     * orientation, under request code 953.
     */
    internal fun requestOrientationChange(portrait: Boolean, onOrientationChangeDone: () -> Unit) {
        this.onOrientationChangeDone = onOrientationChangeDone
        orientationRequestCode = 953
        activity?.requestedOrientation = if (portrait) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Only acts when the LANGUAGE extra parameter yields a non-null value. The previous default is
     * saved first so that stop can restore it.
     */
    private fun checkLanguage() {
        // Check if user has requested a different language for the sdk
        captureParams.getExtraParameterOrDefault(EnumExtraParameters.LANGUAGE)?.also { language ->
            defaultLocale = Locale.getDefault()
            setLocale(Locale(language.toString()))
        }
    }

    /**
     * Changes both the JVM default locale and the fragment resources. API 24 and above use
     * Configuration.setLocale; older versions set the deprecated field.
     */
    private fun setLocale(locale: Locale) {
        Locale.setDefault(locale)
        val config = Configuration()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale)
        } else {
            @Suppress("DEPRECATION")
            config.locale = locale
        }
        context?.resources?.updateConfiguration(config, context?.resources?.displayMetrics)
    }

    /**
     * Each flag is cleared before its start is called, so a start that is deferred again sets the
     * flag anew instead of looping. If both flags are set, the basic start runs and the online
     * flag stays pending.
     */
    private fun checkStart() {
        LoggingService.writeLog(TAG, "checkStart()", EnumLogLevel.VERBOSE)

        when {
            startRequested -> {
                startRequested = false
                start()
            }
            startOnlineRequested -> {
                startOnlineRequested = false
                // Relies on startOnlineInternal having stored onlineContext before deferring.
                startOnline(onlineContext!!)
            }
            else -> {
                // do nothing here
            }
        }
    }

    /**
     * Returns false only when the requested and actual orientations contradict each other. For
     * example, a LANDSCAPE request while the configuration is still ORIENTATION_PORTRAIT gives
     * false. An unlocked request such as SCREEN_ORIENTATION_UNSPECIFIED always gives true.
     */
    private fun checkConfig(savedOrientation: Int): Boolean {
        LoggingService.writeLog(TAG, "checkConfig()", EnumLogLevel.VERBOSE)
        return !(activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            && savedOrientation == Configuration.ORIENTATION_PORTRAIT
            || activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            && savedOrientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    /**
     * Returns the current orientation of the Activity.
     * @return The idcheckio's Orientation of the Activity
     * @see getRequestedOrientation
    **/
    fun getCurrentOrientation(): Orientation {
        // Without an activity, PORTRAIT is returned. Only the exact SCREEN_ORIENTATION_LANDSCAPE
        // value maps to LANDSCAPE, so SENSOR_LANDSCAPE yields PORTRAIT.
        val currentActivity = activity ?: return Orientation.PORTRAIT
        return if(currentActivity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) Orientation.LANDSCAPE
        else Orientation.PORTRAIT
    }

    /**
     * Finishes setup once the view exists in the right orientation: initializes sdkManager with
     * the themes, replays queued interactions and marks the view initialized. Starting itself
     * waits for the next layout pass.
     */
    private fun onViewReady() {
        LoggingService.writeLog(TAG, "onViewReady()", EnumLogLevel.VERBOSE)

        if (context == null) {
            return
        }
        if (sdkTheme == null) {
            sdkTheme = Theme()
        }

        if (sdkManager != null) {
            // The inflated root layout is passed to sdkManager as the container it draws into.
            sdkManager?.init(view as FrameLayout, checkNotNull(sdkTheme), dayNightTheme)
        }

        // sdkManager exists here when onCreate had an activity, so these calls go straight to it.
        interactionMap.forEach {
            registerInteraction(it.key, it.value.first, it.value.second)
        }
        // Emptied so the same registrations aren't replayed again.
        interactionMap.clear()

        isInitialized = true
        isViewReady = false

        // Runs once after the next layout pass: view setup through sdkManager.initView, then any
        // pending start.
        view?.viewTreeObserver?.addOnGlobalLayoutListener(
            GlobalMainLayoutListener(this)
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        LoggingService.writeLog(TAG, "onCreateView()", EnumLogLevel.VERBOSE)
        // Inflated without attaching, leaving that to the fragment manager.
        return inflater.inflate(R.layout.idcheckio_sdk_root_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        LoggingService.writeLog(TAG, "onViewCreated", EnumLogLevel.VERBOSE)
        if (context != null) {
            // If the orientation lock from onCreate hasn't taken effect yet, onViewReady waits for
            // the configuration change handled under code 952.
            if (checkConfig(requireContext().resources.configuration.orientation)) {
                onViewReady()
            } else {
                isViewReady = true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        LoggingService.writeLog(TAG, "onResume()", EnumLogLevel.VERBOSE)
        val sdkManager = sdkManager
        // Example: a null sdkManager gives false. shouldSdkManagerBeStarted true with isStarted
        // false also gives false. shouldSdkManagerBeStarted false gives true whatever isStarted
        // is.
        val isContextStillActive = sdkManager != null && if (sdkManager.shouldSdkManagerBeStarted) sdkManager.isStarted else true
        LoggingService.writeLog(TAG, "isContextStillActive = $isContextStillActive", EnumLogLevel.DEBUG)

        // If sdk is still in progress, nothing to do
        if (!isContextStillActive && !isStopped) {
            // Abort session and clean sdk
            stop()
            // Once the session is inactive and not yet stopped, the SDK's message handling, video
            // directory and SDK are shut down. The activity then goes back.
            Idcheckio.msgHandler.stop()

            // Clean the video directory
            Idcheckio.clearVideoDir(requireContext())
            // Stop the sdk in the background
            executor.execute {
                // Runs on the cached pool so onResume returns without waiting for the SDK
                // shutdown.
                Idcheckio.stop()
            }
            // Go back
            requireActivity().onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        LoggingService.writeLog(TAG, "onConfigurationChanged", EnumLogLevel.VERBOSE)
        LoggingService.writeLog(TAG, (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK).toString()
                + " : "
                + ((requireContext().resources?.configuration?.uiMode ?: 0) and Configuration.UI_MODE_NIGHT_MASK).toString()
                + " ", EnumLogLevel.DEBUG
        )

        super.onConfigurationChanged(newConfig)

        // 952: initial orientation lock, 953: orientation change request
        when {
            // Runs onViewReady only if onViewCreated deferred it (isViewReady) and the new
            // orientation now matches the lock.
            orientationRequestCode?.let { it == 952 } == true -> {
                if (checkConfig(newConfig.orientation) && isViewReady) {
                    orientationRequestCode = null
                    onViewReady()
                }
            }
            // 953 is set by requestOrientationChange. Once the requested orientation is reached,
            // the code and the callback are cleared before the callback runs, so later
            // configuration changes do not run it again and a request made by the callback itself
            // is kept. A null callback at that point throws.
            orientationRequestCode?.let { it == 953 } == true -> { // orientationChange request
                if (checkConfig(newConfig.orientation)) {
                    val onDone = onOrientationChangeDone
                    onOrientationChangeDone = null
                    orientationRequestCode = null
                    onDone?.invoke() ?: throw IllegalArgumentException("The orientation callback is null! Abnormal.")
                }
            }
        }

        // Redraw on day/night switch
        val newMask = nightMask()
        // A null stored mask also triggers a redraw. For example, a stored 0x10 (night no) against
        // a new 0x20 (night yes) redraws, while equal masks skip the redraw. The new value comes
        // from the current resources, not from newConfig.
        if (uiModeNightMask?.let { newMask != it } != false) {
            uiModeNightMask = newMask
            sdkManager?.redraw()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        LoggingService.writeLog(TAG, "onCreate()", EnumLogLevel.VERBOSE)
        super.onCreate(savedInstanceState)
        // A restored instance whose SDK was never started sends the activity back instead of
        // resuming.
        if (savedInstanceState != null && Idcheckio.initStatus == InitStatus.NOT_STARTED) {
            // Restored while the sdk is not started: go back for a fresh start
            requireActivity().onBackPressed()
        }
        // Paired with the clearFlags call in stop.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        activity?.let {
            Idcheckio.checkAndInitDagger(it)
            // Needs the activity, so sdkManager stays null if the fragment has none yet.
            sdkManager = SdkManager(it, this)
        }
        // Forward the listener given by the builder
        idcheckioInteractionInterface?.let {
            setInteractionListener(it)
        }
        // Cleared once forwarded, so the builder's listener isn't kept in this field.
        idcheckioInteractionInterface = null

        arguments?.also {
            // The Builder's values win; a missing or mistyped argument keeps the current default.
            captureParams = it.getSerializable(CAPTURE_PARAMS) as? CaptureParams ?: captureParams
            sdkTheme = it.getParcelable<Theme>(THEME) ?: sdkTheme
            dayNightTheme = it.getParcelable<DayNightTheme>(DAY_NIGHT_THEME) ?: dayNightTheme
        }

        // Saved before the lock below so stop can restore it; the code 952 marks that the next
        // configuration change may complete view setup.
        initialOrientation = activity?.requestedOrientation
        orientationRequestCode = 952
        // lock screen orientation (according to captureParams)
        when (captureParams.getParameterOrDefault(EnumParameters.ORIENTATION) as Orientation) {
            Orientation.PORTRAIT -> {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            Orientation.LANDSCAPE -> {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            else -> {
                // nothing to lock, android manages the screen orientation
            }
        }
        // Baseline night mask compared against in onConfigurationChanged.
        uiModeNightMask = nightMask()
    }

    override fun onDetach() {
        LoggingService.writeLog(TAG, "onDetach()", EnumLogLevel.VERBOSE)
        LoggingService.writeLog(TAG, "Stopping SDK", EnumLogLevel.INFO)
        if (!isStopped) {
            // Skipped when stop already ran fully, for example from onResume.
            stop()
        }
        super.onDetach()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Granted permissions replay whichever start was deferred; a refusal reports
        // MISSING_PERMISSIONS and leaves the pending flag set.
        if (PermissionsUtils.verifyPermissions(requestCode, permissions, grantResults)) {
            checkStart()
        } else {
            sendError(IdcheckioError.MISSING_PERMISSIONS, "Some permissions have not been accepted.")
        }
    }

    /**
     * Collects parameters into its own CaptureParams and themes, and build puts them into the
     * arguments that onCreate reads.
     */
    class Builder {

        private var listener: IdcheckioInteractionInterface? = null
        private var captureParams: CaptureParams = CaptureParams()
        private val arguments: Bundle = Bundle()
        private var theme: Theme? = null
        private var dayNightTheme: DayNightTheme? = null

        fun listener(listener: IdcheckioInteractionInterface): Builder {
            this.listener = listener
            return this
        }

        fun docType(documentType: DocumentType): Builder {
            captureParams.documentType = documentType
            return this
        }

        fun orientation(orientation: Orientation): Builder {
            captureParams.addParameter(EnumParameters.ORIENTATION, orientation)
            return this
        }

        fun confirmType(confirmationType: ConfirmationType): Builder {
            captureParams.addParameter(EnumParameters.CONFIRM_TYPE, confirmationType)
            return this
        }

        fun useHd(useHd: Boolean): Builder {
            captureParams.addParameter(EnumParameters.USE_HD, useHd)
            return this
        }

        /**
         * Copies the current IntegrityCheck and changes only readEmrtd, so the other fields set
         * earlier are kept.
         */
        fun readEmrtd(readEmrtd: Boolean): Builder {
            (captureParams.getParameterOrDefault(EnumParameters.INTEGRITY_CHECK) as IntegrityCheck)
                .copy(readEmrtd = readEmrtd)
                .also {
                    captureParams.addParameter(EnumParameters.INTEGRITY_CHECK, it)
                }
            return this
        }

        /**
         * Same copy-and-replace as readEmrtd, changing only videoProof.
         */
        internal fun videoProof(videoProof: Boolean): Builder {
            (captureParams.getParameterOrDefault(EnumParameters.INTEGRITY_CHECK) as IntegrityCheck)
                .copy(videoProof = videoProof)
                .also {
                    captureParams.addParameter(EnumParameters.INTEGRITY_CHECK, it)
                }
            return this
        }

        /**
         * Replaces the whole value. Calling it after readEmrtd(true) discards that flag, while
         * calling it before keeps the flag on top.
         */
        fun integrityCheck(integrityCheck: IntegrityCheck): Builder {
            captureParams.addParameter(EnumParameters.INTEGRITY_CHECK, integrityCheck)
            return this
        }

        fun scanBothSides(scanBothSides: Forceable): Builder {
            captureParams.addParameter(EnumParameters.SCAN_BOTH_SIDES, scanBothSides)
            return this
        }

        fun sideOneExtraction(sideOneExtraction: Extraction): Builder {
            captureParams.addParameter(EnumParameters.SIDE_1_EXTRACTION, sideOneExtraction)
            return this
        }

        fun sideTwoExtraction(sideTwoExtraction: Extraction): Builder {
            captureParams.addParameter(EnumParameters.SIDE_2_EXTRACTION, sideTwoExtraction)
            return this
        }

        fun onlineConfig(onlineConfig: OnlineConfig): Builder {
            captureParams.addParameter(EnumParameters.ONLINE_CONFIG, onlineConfig)
            return this
        }

        fun language(language: Language): Builder {
            captureParams.addExtraParameter(EnumExtraParameters.LANGUAGE, language)
            return this
        }
        /**
         * Stored as an extra parameter, the same way as language, feedback level and the other
         * settings below.
         */
        fun manualButtonTimer(timer: Int): Builder {
            captureParams.addExtraParameter(EnumExtraParameters.MANUAL_BUTTON_TIMER, timer)
            return this
        }

        fun feedbackLevel(feedbackLevel: FeedbackLevel): Builder {
            captureParams.addExtraParameter(EnumExtraParameters.FEEDBACK_LEVEL, feedbackLevel)
            return this
        }

        fun adjustCrop(adjustCrop: Boolean): Builder {
            captureParams.addExtraParameter(EnumExtraParameters.ADJUST_CROP, adjustCrop)
            return this
        }

        fun maxPictureFilesize(fileSize: FileSize): Builder {
            captureParams.addExtraParameter(EnumExtraParameters.MAX_PICTURE_FILESIZE, fileSize)
            return this
        }

        fun confirmAbort(confirmAbort: Boolean): Builder {
            captureParams.addExtraParameter(EnumExtraParameters.CONFIRM_ABORT, confirmAbort)
            return this
        }

        fun parameter(key: EnumParameters, value: Any): Builder {
            captureParams.addParameter(key, value)
            return this
        }

        fun extraParameter(key: EnumExtraParameters, value: Any): Builder {
            captureParams.addExtraParameter(key, value)
            return this
        }

        fun theme(theme: Theme): Builder {
            this.theme = theme
            return this
        }

        /**
         * Define primary color of the SDK with a new color int
         *
         * This attribute is read when `IdcheckioView.Builder.build()` is called
         */
        fun primaryColor(@ColorInt primaryColor: Int): Builder {
            // Replaces any Theme set earlier with one that only sets primaryColor; a later theme()
            // call replaces it in turn.
            theme = Theme(primaryColor = primaryColor)
            return this
        }

        fun dayNightTheme(dayNightTheme: DayNightTheme): Builder {
            this.dayNightTheme = dayNightTheme
            return this
        }

        @Deprecated(
            "The method is still here for backward compatibility but does nothing. It will be removed on v7.0.0",
            ReplaceWith("Use LIVENESS with startOnline")
        )
        /**
         * Ignores the token and leaves the builder unchanged.
         */
        fun token(@Suppress("UNUSED_PARAMETER") token: String): Builder {
            return this
        }

        fun build(): IdcheckioView {

            // Each build writes into the same Bundle, so values from an earlier build stay unless
            // overwritten.
            arguments.putSerializable(CAPTURE_PARAMS, captureParams)
            theme?.let { arguments.putParcelable(THEME, it) }
            dayNightTheme?.let { arguments.putParcelable(DAY_NIGHT_THEME, it) }
            return IdcheckioView().apply {
                // The listener goes into a field, not the Bundle, which is why a restored fragment
                // no longer has it.
                idcheckioInteractionInterface = listener
                arguments = this@Builder.arguments
            }
        }

        /**
         * Returns the builder's own instance, so changes made to it before build are included.
         */
        fun captureParams(): CaptureParams = captureParams
    }

    /**
     * Removes itself first, so the setup and the pending-start replay run only after the first
     * layout pass.
     */
    private class GlobalMainLayoutListener(val idcheckioView: IdcheckioView): ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            idcheckioView.view?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            idcheckioView.sdkManager?.initView()
            idcheckioView.checkStart()
        }
    }
}
