/*
 * Singleton entry point that takes the native SDK from NOT_STARTED through licence activation and
 * native start to SUCCESS, and reports each outcome through the stored callback on the UI thread.
 * activate resolves the environment, then either stops a running instance or returns early, builds
 * the Dagger component and hands off to startInit. startInit reads the licence asset, registers a
 * SecurityService with MSSecurity and activates on a background thread. Depending on initStatus at
 * that moment, the activation thread runs earlyInit itself, asks a running preload to start once
 * it finishes, or goes straight to startSdkApi or startOrRestartSdkApi. Those methods register the
 * component pipes and start the native API. initStatus, startOnPreloadDone and isExtractDataNeeded
 * are shared between the caller thread, preload and the activation thread, and startMsgHandler
 * needs the pipes stored by an earlier start.
 */
package com.welnolin.idcheckio.sdk.component

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.AssetManager
import android.net.Uri
import com.welnolin.android.etrace.RemoteTrace
import com.welnolin.android.etrace.utils.exceptions.NativeException
import com.welnolin.android.mss.MSSecurity
import com.welnolin.android.sdkapi.ComponentType
import com.welnolin.android.sdkapi.SdkApi
import com.welnolin.android.sdkapi.SdkPipe
import com.welnolin.idcheckio.di.DaggerSdkAppComponent
import com.welnolin.idcheckio.di.SdkAppComponent
import com.welnolin.idcheckio.di.SdkAppModule
import com.welnolin.idcheckio.gateway.network.interceptor.BaseUrlInterceptor
import com.welnolin.idcheckio.sdk.bean.CISContext
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.EnumInternalError
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.OnlineContext
import com.welnolin.idcheckio.sdk.bean.SdkEnvironment
import com.welnolin.idcheckio.sdk.bean.SdkEnvironmentInternal
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.handler.MsgHandler
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioCallback
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.interfaces.InitStatus
import com.welnolin.idcheckio.sdk.manager.UploadManager
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.service.security.SecurityService
import com.welnolin.idcheckio.sdk.utils.ConfigUtils
import com.welnolin.idcheckio.sdk.utils.IOUtils
import com.welnolin.idcheckio.sdk.utils.ResourcesUtils
import com.welnolin.idcheckio.sdk.utils.StorageUtils
import com.welnolin.idcheckio.sdk.utils.StringUtils
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

/*
Class used to launch Idcheck.io SDK
 */
object Idcheckio {

    /**
     * Filled from MSSecurity's licence features only after a successful activation on the
     * background thread, and null until then; stop does not clear it.
     */
    internal var licenceFeatures: Map<String, String>? = null
    private const val TAG = "Idcheckio"
    /**
     * Use Dagger2 to inject SDK service
     */
    internal lateinit var sdkAppComponent: SdkAppComponent
    /**
     * Set only when startInit itself loads the library; preload loads it without setting this
     * flag, and stop resets it so the next activate goes through full initialisation.
     */
    private var nativeLibsLoaded = false

    /**
     * Used to store Sequencer pipe
     */
    private var devicePipe: SdkPipe? = null
    /**
     * Like devicePipe, this and the following pipes are assigned together by startOrRestartSdkApi
     * and read by startMsgHandler; they stay null until the native API has been started once.
     */
    private var uiPipe: SdkPipe? = null
    private var cameraPipe: SdkPipe? = null
    private var sensorPipe: SdkPipe? = null
    private var networkPipe: SdkPipe? = null
    private var nfcPipe: SdkPipe? = null
    /**
     * Set once the native early init has run, so later preload calls do nothing; nothing in this
     * object resets it.
     */
    private var earlyInitDone = AtomicBoolean()
    /**
     * activate, startInit, earlyInit and stop read this to choose their path, and the caller
     * thread, preload and the activation thread all write it.
     */
    @JvmStatic
    var initStatus = InitStatus.NOT_STARTED
        private set

    /**
     * Used to store & communication with sequencer
     */
    internal var msgHandler: IMsgHandler = MsgHandler()

    /**
     * Replaced on every activate; initEnd reads it when its posted block runs, so a result still
     * pending goes to the most recently stored callback.
     */
    private var callback: IdcheckioCallback? = null

    /**
     * Rebuilt from the licence text on each accepted startInit and registered with MSSecurity;
     * null before the first one.
     */
    private var securityService: SecurityService? = null

    /**
     * Used to start SDK activity
     *
     * @param licenseFilename name of the Adfp licence file with .axt extension
     * @param callback used to communicate with SDK
     * @param activity to be started
     */
    @JvmStatic
    @JvmOverloads
    fun activate(
        licenseFilename: String,
        callback: IdcheckioCallback,
        activity: Activity,
        extractData: Boolean = true,
        disableAudioForLiveness: Boolean = true,
        environment: SdkEnvironment = SdkEnvironment.PROD
    ) {
        LoggingService.writeLog(
            TAG,
            "Starting initialization of idcheckio sdk (initStatus=$initStatus, environment=$environment)... ",
            EnumLogLevel.INFO
        )
        // Stored before any branch so that even the early-return paths below report through this
        // callback.
        this.callback = callback
        this.disableAudioForLiveness = disableAudioForLiveness
        // Becomes true only when the requested environment maps to an internal value different
        // from the current one, e.g. current PROD and a different environment requested.
        var isEnvironmentSwitch = false
        // The internal environment is chosen by name, as the SdkEnvironmentInternal constant whose
        // name equals the public value's name.
        if (SdkEnvironmentInternal.values().any { it.name == environment.name } ||
            SdkEnvironment.values().any { it.name == environment.name }
        ) {
            if (this.environment != SdkEnvironmentInternal.valueOf(environment.name)) {
                isEnvironmentSwitch = true
            }
            this.environment = SdkEnvironmentInternal.valueOf(environment.name)
            LoggingService.writeLog(TAG, "Matching internal environment -> $environment (isEnvironmentSwitch=$isEnvironmentSwitch)", EnumLogLevel.DEBUG)
        } else
            LoggingService.writeLog(TAG, "Invalid environment -> $environment", EnumLogLevel.WARN)
        // A switch while the native library is loaded first stops the sequencer; stop acts only
        // from SUCCESS and leaves WAITING_FOR_RESTART, a status startInit accepts.
        if (nativeLibsLoaded && isEnvironmentSwitch) {
            LoggingService.writeLog(TAG, "Re-activation : stopping native libs", EnumLogLevel.DEBUG)
            stop()
        } else if ((nativeLibsLoaded && initStatus == InitStatus.SUCCESS) ||
            (nativeLibsLoaded && initStatus == InitStatus.WAITING_FOR_RESTART)
        ) {
            // Same environment and an already started or stopped SDK: success is reported without
            // reading the licence or activating again.
            LoggingService.writeLog(TAG, "Re-activation : nothing changed, good to go", EnumLogLevel.DEBUG)
            initEnd(activity, true)
            return
        }
        // On an environment switch a locally stored licence instance is cleared, so activation for
        // the new environment does not reuse it.
        if(isEnvironmentSwitch) {
            if(StorageUtils.checkLocalInstanceExists(activity))
                StorageUtils.clearLocalLicense(activity)
        }
        // The Dagger graph is built once per process; later activations only refresh the base URL
        // through BaseUrlInterceptor so the current environment reaches the network layer.
        if (!Idcheckio::sdkAppComponent.isInitialized)
            initDagger(activity.application)
        else
            BaseUrlInterceptor.updateBaseUrl()
        startInit(licenseFilename, activity, extractData, isEnvironmentSwitch)
    }

    /**
     * Allows to preload resources based on extractData value
     * to reduce start time
     *
     * @param activity to be started
     * @param extractData true if you need to extract data from documents, false if you don't
     */
    @JvmStatic
    fun preload(activity: Activity, extractData: Boolean = true) {
        // Runs at most once. It marks PRELOADING before the synchronous native early init, so an
        // activation finishing meanwhile defers its start to earlyInit instead of starting
        // alongside it.
        if (!earlyInitDone.get()) {
            Idcheckio.initStatus = InitStatus.PRELOADING
            System.loadLibrary("idcheckiosdk")
            // earlyInit passes this value to native code; activate's extractData replaces it only
            // when activation itself runs earlyInit from NOT_STARTED.
            isExtractDataNeeded = extractData
            earlyInit(activity)
        }
    }

    /**
     * Stops the Sequencer
     */
    @JvmStatic
    fun stop() {
        // Only a started SDK is stopped, and any other status is left unchanged. STOPPING is
        // visible while SdkApi.stop runs, and WAITING_FOR_RESTART afterwards makes startSdkApi
        // skip trace and crash-dump setup on the next start.
        if (initStatus == InitStatus.SUCCESS) {
            Idcheckio.initStatus = InitStatus.STOPPING
            nativeLibsLoaded = false
            SdkApi.stop()
            Idcheckio.initStatus = InitStatus.WAITING_FOR_RESTART
        }
    }

    /**
     * Used to get SDK version
     *
     * @return sdk version
     */
    @JvmStatic
    fun getSdkVersion(): String {
        return "6.1.1 (Core ${ConfigUtils.sdkVersion})"
    }

    /**
     * Used to get the sdk and product core installation id
     *
     * @return the sdk installation id
     */
    @JvmStatic
    fun getInstallUid(): String {
        // Returns an empty string until startInit has created the security service.
        return securityService?.getInstallationUID() ?: ""
    }

    /**
     * Accepts every status from which a fresh activation makes sense, including SUCCESS when the
     * environment changed. PENDING is rejected with ALREADY_INITIALIZING, and every other status
     * just reports success.
     */
    private fun startInit(licenseFilename: String, activity: Activity, extractData: Boolean, isEnvironmentSwitch: Boolean) {
        LoggingService.writeLog(TAG, "startInit(initStatus=$initStatus, isEnvironmentSwitch=$isEnvironmentSwitch)", EnumLogLevel.DEBUG)
        if (initStatus == InitStatus.NOT_STARTED ||
            initStatus == InitStatus.FAILED ||
            initStatus == InitStatus.PRELOADING ||
            initStatus == InitStatus.PRELOAD_DONE ||
            (initStatus == InitStatus.SUCCESS && isEnvironmentSwitch) ||
            initStatus == InitStatus.WAITING_FOR_RESTART
        ) {
            // The install UID is generated once and kept in storage, so it stays the same across
            // activations.
            if(StorageUtils.getStringParameter(activity, StorageUtils.PHONE_INSTALLATION_UID, "") == "")
                StorageUtils.setStringParameter(activity, StorageUtils.PHONE_INSTALLATION_UID, UUID.randomUUID().toString())
            var licence: String
            // In the preload states the library was already loaded by preload, so it is not loaded
            // twice; nativeLibsLoaded stays false on that path.
            if (initStatus != InitStatus.PRELOADING &&
                initStatus != InitStatus.PRELOAD_DONE &&
                !nativeLibsLoaded
            ) {
                System.loadLibrary("idcheckiosdk")
                nativeLibsLoaded = true
            }
            val assets = activity.assets
            // Normalises the asset name: "demo" becomes "demo.axt", while "demo.AXT" is kept as is
            // because the check ignores case and looks anywhere in the name.
            val epuredLicenseName = if (!StringUtils.containsIgnoreCase(
                    licenseFilename, ".axt")
            ) {
                "$licenseFilename.axt"
            } else {
                licenseFilename
            }
            try {
                // ACCESS_BUFFER asks the asset manager to read the whole asset into memory, which
                // suits a small file read once.
                val inputStream = assets.open(epuredLicenseName,
                    AssetManager.ACCESS_BUFFER)
                val licenseContent = IOUtils.toByteArray(inputStream)
                licence = String(licenseContent)

                // The SHA-1 of the raw licence bytes is logged in hex so the licence in use can be
                // identified from logs; the licence text above is decoded with the default
                // charset.
                val md = MessageDigest.getInstance("SHA-1")
                val sha1LicByte = md.digest(licenseContent)
                val licSha1 = StringUtils.byte2HexFormatted(sha1LicByte)

                LoggingService.writeLog(TAG,"Licence SHA-1 : $licSha1", EnumLogLevel.INFO)

                inputStream.close()
            } catch (e: IOException) {
                // Both failures leave FAILED, which a later startInit accepts, and report
                // MISSING_LICENSE_FILE with the normalised name.
                initStatus = InitStatus.FAILED
                LoggingService.writeLog(
                    TAG, "Failed to open licence file : $epuredLicenseName", EnumLogLevel.ERROR, e
                )
                initEnd(
                    activity,
                    false,
                    ErrorMsg(
                        IdcheckioError.MISSING_LICENSE_FILE,
                        message = "Failed to open licence file : $epuredLicenseName"
                    )
                )
                return
            } catch (e: NoSuchAlgorithmException) {
                initStatus = InitStatus.FAILED
                LoggingService.writeLog(
                    TAG,
                    "Failed to open Licence file : $epuredLicenseName",
                    EnumLogLevel.ERROR,
                    e
                )
                initEnd(
                    activity,
                    false,
                    ErrorMsg(
                        IdcheckioError.MISSING_LICENSE_FILE,
                        message = "Failed to open licence file : $epuredLicenseName"
                    )
                )
                return
            }
            // The service must be registered before MSSecurity.activate runs on the thread below,
            // which then uses this licence.
            LoggingService.writeLog(TAG, "Adding security service to MSSecurity", EnumLogLevel.DEBUG)
            securityService = SecurityService(licence, activity)
            MSSecurity.getInstance().register(securityService)
            // Activation runs off the caller's thread; every outcome is reported through initEnd,
            // which posts back to the UI thread.
            object : Thread() {
                override fun run() {
                    try {
                        LoggingService.writeLog(
                            TAG, "Starting sdk activation (${getSdkVersion()}).", EnumLogLevel.INFO
                        )
                        val res = MSSecurity.getInstance().activate()
                        LoggingService.writeLog(TAG, "Init : activation done", EnumLogLevel.INFO)
                        if (res) {
                            licenceFeatures = MSSecurity.getInstance().licenseFeatures
                            LoggingService.writeLog(TAG, "Sdk is activated : ${securityService?.getApplicationID()}", EnumLogLevel.INFO)
                            // The next step depends on the status when activation finishes.
                            // NOT_STARTED runs early init here with this call's extractData and
                            // then starts; PRELOAD_DONE starts at once; PRELOADING defers to
                            // earlyInit. Any other status skips early init and registers pipes
                            // directly.
                            if (initStatus == InitStatus.NOT_STARTED) {
                                this@Idcheckio.isExtractDataNeeded = extractData
                                this@Idcheckio.startOnPreloadDone = true
                                earlyInit(activity)
                            } else if (initStatus == InitStatus.PRELOAD_DONE) {
                                startSdkApi(activity)
                            } else if (initStatus == InitStatus.PRELOADING) {
                                LoggingService.writeLog(TAG, "Start on preload done : true", EnumLogLevel.DEBUG)
                                // earlyInit reads this flag after marking PRELOAD_DONE, under the
                                // same lock, so the start happens when the preload finishes, or
                                // here if it finished since the status was read.
                                synchronized(this@Idcheckio) {
                                    startOnPreloadDone = true
                                    if (initStatus == InitStatus.PRELOAD_DONE) startSdkApi(activity)
                                }
                            } else {
                                // Passes restart=false so startOrRestartSdkApi reports the start
                                // result through initEnd.
                                startOrRestartSdkApi(activity, false)
                            }
                        } else {
                            LoggingService.writeLog(
                                TAG,
                                "Error during activation : ${securityService?.getApplicationID()}/" +
                                        "${securityService?.getCertificateHash()}",
                                EnumLogLevel.ERROR
                            )
                            // A refused activation reports INVALID_LICENSE_FILE with the app id
                            // and certificate hash, so the integrator can compare them with the
                            // licence.
                            initEnd(
                                activity,
                                false,
                                ErrorMsg(
                                    IdcheckioError.INVALID_LICENSE_FILE,
                                    message = "Failed to init the sdk, check your AppId/SHA1: " +
                                            "${securityService?.getApplicationID()}/" +
                                            "${securityService?.getCertificateHash()}"
                                )
                            )
                        }
                    } catch (e: Exception) {
                        // Any exception on this thread, including one from earlyInit or the native
                        // start, is reported as an internal error with the licence-server error
                        // code.
                        initEnd(
                            activity, false, ErrorMsg(IdcheckioError.INTERNAL_ERROR,
                                errorCode = EnumInternalError.LICENSE_SERVER_ERROR.code,
                                message = e.message)
                        )
                        LoggingService.writeLog(
                            TAG, "An error occurred during activation : ", EnumLogLevel.ERROR, e
                        )
                    }
                }
            }.start()
        } else if (initStatus == InitStatus.PENDING) {
            // A second call while initialisation is pending is rejected rather than queued.
            initEnd(
                activity, false, ErrorMsg(IdcheckioError.ALREADY_INITIALIZING,
                    message = "Init already running, wait before trying init again.")
            )
            LoggingService.writeLog(
                TAG,
                "Init already running, wait before trying init again.",
                EnumLogLevel.WARN
            )
        } else {
            LoggingService.writeLog(
                TAG, "Init is already successful, you don't have to use init again", EnumLogLevel.INFO
            )
            // Any remaining status, such as SUCCESS with the same environment, is reported as
            // success without doing anything.
            initEnd(activity, true)
        }
    }

    /**
     * The native early init runs only from NOT_STARTED or PRELOADING, so it happens at most once
     * per activation path. The start follows only if activation has already asked for it. It
     * holds the lock the activation takes to ask for the start, so the request is not missed.
     */
    @Synchronized
    private fun earlyInit(activity: Activity) {
        if (initStatus == InitStatus.PRELOADING ||
            initStatus == InitStatus.NOT_STARTED
        ) {
            // The native early init receives the resources path and the extract flag chosen by
            // preload or activation.
            SdkApi.earlyInit(ResourcesUtils.getResourcesPath(activity), isExtractDataNeeded)
            earlyInitDone.set(true)
            initStatus = InitStatus.PRELOAD_DONE
        }
        // Checked even when early init was skipped, so activation still gets its start when
        // preload had already reached PRELOAD_DONE.
        if (startOnPreloadDone) startSdkApi(activity)
    }

    /**
     * Written by preload or activation just before earlyInit runs, and read only there.
     */
    internal var isExtractDataNeeded = false
    /**
     * Set by the activation thread, and read inside earlyInit under the object lock that the
     * PRELOADING branch also takes.
     */
    private var startOnPreloadDone = false
    /**
     * Sets up native tracing and crash dumps, resets the temp folder, then registers pipes and
     * starts with restart=false.
     */
    private fun startSdkApi(activity: Activity) {
        LoggingService.writeLog(TAG, "startSdkApi(initStatus=$initStatus)", EnumLogLevel.DEBUG)
        try {
            // Trace and crash-dump setup is skipped on a start that follows stop.
            if (initStatus != InitStatus.WAITING_FOR_RESTART) {
                val trace = RemoteTrace()
                // Text trace points use level 4. The selector keeps only lines that contain none
                // of the three source file names, so trace points from those files are filtered
                // out.
                trace.setTraceLevel(RemoteTrace.TracePointType.Text, 4)
                trace.setTraceSelector(
                    RemoteTrace.TracePointType.Text,
                    "^((?!(" +
                            "Quadrilateral.cpp|" +
                            "SensorManager.cpp|" +
                            "Sample.h))" +
                            ".)*$"
                )

                // The file is the path handed to SdkApi.enableCrashDump; any content already there
                // is logged line by line as errors before dumps are enabled again.
                val crashFile = File(activity.cacheDir.absolutePath, "crashdump")

                if (crashFile.exists()) {
                    crashFile.readLines().forEach { LoggingService.writeLog(TAG, it, EnumLogLevel.ERROR) }
                }

                SdkApi.enableCrashDump(crashFile.path, "")
            }
        } catch (e: NativeException) {
            LoggingService.writeLog(TAG, "Failed to initialize zmqtrace", EnumLogLevel.DEBUG, e)
        } catch (e: Exception) {
            LoggingService.writeLog(TAG, "Failed to initialize zmqtrace", EnumLogLevel.DEBUG, e)
        }
        // idcheckio_temp is deleted and then recreated, so every start begins with an empty
        // folder.
        clearVideoDir(activity)
        val folder = File(activity.filesDir.absolutePath, "idcheckio_temp")
        folder.mkdir()
        // Builds the component if it is still missing, the same guard used in activate and
        // checkAndInitDagger.
        if (!Idcheckio::sdkAppComponent.isInitialized) {
            initDagger(activity.application)
        }
        startOrRestartSdkApi(activity, false)
    }

    /**
     * Deletes idcheckio_temp with all its contents, and does nothing when the folder is absent.
     */
    internal fun clearVideoDir(context: Context) {
        val folder = File(context.filesDir.absolutePath, "idcheckio_temp")
        if (folder.exists()) {
            folder.deleteRecursively()
        }
    }

    /**
     * With the default restart=true only initStatus is updated and no callback fires; the
     * initialisation paths pass false to get onInitEnd.
     */
    internal fun startOrRestartSdkApi(activity: Activity, restart: Boolean = true) {
        LoggingService.writeLog(TAG, "startOrRestartSdkApi(initStatus=$initStatus, restart=$restart) > Register modules", EnumLogLevel.DEBUG)
        // Each call registers new pipes and overwrites the stored references, so startMsgHandler
        // uses those from the latest start.
        devicePipe = SdkApi.registerLocalComponent(ComponentType.DEVICE)
        uiPipe = SdkApi.registerLocalComponent(ComponentType.UI)
        cameraPipe = SdkApi.registerLocalComponentWithImage(ComponentType.CAMERA)
        sensorPipe = SdkApi.registerLocalComponent(ComponentType.SENSOR)
        networkPipe = SdkApi.registerLocalComponent(ComponentType.NETWORK)
        nfcPipe = SdkApi.registerLocalComponent(ComponentType.NFC)

        val res = SdkApi.start(0)
        if (res) {
            LoggingService.writeLog(TAG, "Idcheckiosdk start with success", EnumLogLevel.INFO)
            // SUCCESS lets stop act and makes a later activate with the same environment return at
            // once.
            initStatus = InitStatus.SUCCESS
            if (!restart) {
                initEnd(activity, true)
            }
        } else {
            LoggingService.writeLog(TAG, "Idcheckiosdk failed to start", EnumLogLevel.INFO)
            initStatus = InitStatus.FAILED
            if (!restart) {
                initEnd(
                    activity, false, ErrorMsg(IdcheckioError.INTERNAL_ERROR,
                        errorCode = EnumInternalError.SEQUENCER_START_FAILED.code,
                        message = "Failed to start native api.")
                )
            }
        }
    }

    /**
     * Leaves initStatus unchanged. The callback is posted to the UI thread because most callers
     * run on the activation thread, and nothing is reported when no callback is stored.
     */
    private fun initEnd(activity: Activity, success: Boolean, error: ErrorMsg? = null) {
        LoggingService.writeLog(TAG, "initEnd(initStatus=$initStatus, success=$success)", EnumLogLevel.DEBUG)
        activity.runOnUiThread {
            callback?.onInitEnd(success, error)
        }
    }

    /**
     * Replaces any existing component; the environment is read here only for the log line.
     */
    internal fun initDagger(app: Application) {
        LoggingService.writeLog(TAG, "initDagger(env=${Idcheckio.environment})", EnumLogLevel.DEBUG)
        sdkAppComponent = DaggerSdkAppComponent.builder()
            .sdkAppModule(SdkAppModule(app))
            .build()
    }

    /**
     * Does nothing when the handler already runs. Otherwise it maps each module's sequencer key to
     * its pipe, and a pipe is still null if the native API was never started.
     */
    internal fun startMsgHandler() {

        if(isMsgHandlerStarted())
            return

        msgHandler.start(hashMapOf(
            EnumModule.CAMERA.seqModule to cameraPipe,
            EnumModule.DEVICE.seqModule to devicePipe,
            EnumModule.SENSOR.seqModule to sensorPipe,
            EnumModule.UI.seqModule to uiPipe,
            EnumModule.NETWORK.seqModule to networkPipe,
            EnumModule.NFC.seqModule to nfcPipe
        ))
    }

    internal fun isMsgHandlerStarted(): Boolean {
        return msgHandler.isStarted
    }

    /**
     * Same guard as activate, for callers that may run before any activation.
     */
    internal fun checkAndInitDagger(activity: Activity) {
        if (!Idcheckio::sdkAppComponent.isInitialized)
            initDagger(activity.application)
    }

    /**
     * Set by setExternalCredentials and not cleared in this object.
     */
    internal var accessToken: String? = null

    /**
     * Updated only when setExternalCredentials receives a non-empty realm.
     */
    internal var realm: String? = null

    /**
     * ENV for InternalBuild Version
     */
    internal var environment: SdkEnvironmentInternal = SdkEnvironmentInternal.PROD

    /**
     * Base URL of the online check service (a local one by default; the tests point it at the
     * stand-in of stubs/gateway).
     */
    @JvmStatic
    var gatewayUrl: String = "http://localhost:8080/"
        set(value) {
            // The new value is stored before BaseUrlInterceptor is told to update, so the update
            // sees it.
            field = value
            BaseUrlInterceptor.updateBaseUrl()
        }

    /**
     * Used to disable UI sound for Liveness Video Device Feature
     */
    internal var disableAudioForLiveness: Boolean = true

    /**
     * Used for analyze Online without capture
     *
     * @param context application context
     * @param captureParams params for capture
     * @param side1ToUpload uploaded front document path
     * @param side2ToUpload uploaded back document path
     * @param callback used to give info about process
     * @param isOnline if analyze has to be done by CIS
     * @param cisContext context for CIS
     */
    @Deprecated("The CIS Context is deprecated. Please use the other Analyze method using an onlineContext, plus the OnlineConfig Parameter in the CaptureParams if you want to add a folderUid.")
    @JvmStatic
    fun analyze(
        context: Context,
        captureParams: CaptureParams,
        side1ToUpload: Uri,
        side2ToUpload: Uri? = null,
        callback: IdcheckioInteractionInterface,
        isOnline: Boolean? = null,
        cisContext: CISContext? = null
    ) {
        // Adapts the deprecated overload: a missing CISContext is replaced by a default one,
        // wrapped in an OnlineContext, and the arguments are reordered for the other overload.
        analyze(
            context, callback, captureParams, side1ToUpload, side2ToUpload, isOnline,
            OnlineContext(cisContext ?: CISContext())
        )
    }

    /**
     * Used for analyze Online without capture
     *
     * @param context application context
     * @param callback used to give info about process
     * @param captureParams params for capture
     * @param side1ToUpload uploaded front document path
     * @param side2ToUpload uploaded back document path
     * @param isOnline if analyze has to be done online
     * @param onlineContext context for CIS or IDC
     */
    @JvmStatic
    fun analyze(
        context: Context,
        callback: IdcheckioInteractionInterface,
        captureParams: CaptureParams,
        side1ToUpload: Uri,
        side2ToUpload: Uri? = null,
        isOnline: Boolean? = null,
        onlineContext: OnlineContext? = null
    ) {
        // A null isOnline means offline analysis and a null onlineContext becomes a default
        // OnlineContext; each call uses a new UploadManager.
        UploadManager().analyze(
            context,
            captureParams,
            side1ToUpload,
            side2ToUpload,
            isOnline ?: false,
            onlineContext ?: OnlineContext(),
            callback
        )
    }

    /**
     * The access token is always replaced, while an empty realm keeps the realm already stored,
     * e.g. setExternalCredentials("t") changes only the token.
     */
    @JvmStatic
    fun setExternalCredentials(accessToken: String, realm: String = "") {
        Idcheckio.accessToken = accessToken
        if (realm.isNotEmpty()) Idcheckio.realm = realm
    }
}
