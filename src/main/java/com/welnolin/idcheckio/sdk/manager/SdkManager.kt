/*
 * Coordinates one capture session: it keeps the SDK modules in a map keyed by module kind, builds
 * the user commands and hands them to the UI module, validates parameters before starting the
 * Sequencer, and relays camera, sequencer and CIS callbacks to the host's interaction listener.
 * The client module is created in init, the UI module in initView, and the others through their
 * create methods. initCommand needs the camera module to exist, and startModules needs initCommand
 * to have run first. Results and errors are posted to the main thread, and they usually end with
 * idcheckioView.stop(false); non-fatal errors, and results sent to the CIS manager, do not stop
 * the view. isStarted is shared by start, stop, redraw, initView and the camera error callbacks.
 */
package com.welnolin.idcheckio.sdk.manager

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.hardware.camera2.CameraDevice
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope

import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.Data
import com.welnolin.idcheckio.sdk.bean.DayNightTheme
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumExtraParameters
import com.welnolin.idcheckio.sdk.bean.EnumExtraParametersInternal
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.ICisListener
import com.welnolin.idcheckio.sdk.bean.OnlineContext
import com.welnolin.idcheckio.sdk.bean.Orientation
import com.welnolin.idcheckio.sdk.bean.SdkEnvironmentInternal
import com.welnolin.idcheckio.sdk.bean.Theme
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.component.IdcheckioView
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.interfaces.DataMsg
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioUIMsg
import com.welnolin.idcheckio.sdk.interfaces.QuadMsg
import com.welnolin.idcheckio.sdk.interfaces.UIMsg
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.module.Module
import com.welnolin.idcheckio.sdk.module.camera.CameraModule
import com.welnolin.idcheckio.sdk.module.client.ClientModule
import com.welnolin.idcheckio.sdk.module.device.DeviceModule
import com.welnolin.idcheckio.sdk.module.network.NetworkModule
import com.welnolin.idcheckio.sdk.module.sensor.SensorModule
import com.welnolin.idcheckio.sdk.module.ui.IFinalResultListener
import com.welnolin.idcheckio.sdk.module.ui.IPreviewReadyListener
import com.welnolin.idcheckio.sdk.module.ui.UIModule
import com.welnolin.idcheckio.sdk.module.ui.command.AcceptAdjustCrop
import com.welnolin.idcheckio.sdk.module.ui.command.AcceptResults
import com.welnolin.idcheckio.sdk.module.ui.command.Back
import com.welnolin.idcheckio.sdk.module.ui.command.Command
import com.welnolin.idcheckio.sdk.module.ui.command.ConfirmDialogClick
import com.welnolin.idcheckio.sdk.module.ui.command.CustomButtonClick
import com.welnolin.idcheckio.sdk.module.ui.command.DeclineAdjustCrop
import com.welnolin.idcheckio.sdk.module.ui.command.DeclineResults
import com.welnolin.idcheckio.sdk.module.ui.command.EndColors
import com.welnolin.idcheckio.sdk.module.ui.command.EnumCommand
import com.welnolin.idcheckio.sdk.module.ui.command.EnumCommandInternal
import com.welnolin.idcheckio.sdk.module.ui.command.IEnumCommand
import com.welnolin.idcheckio.sdk.module.ui.command.OneShotFocus
import com.welnolin.idcheckio.sdk.module.ui.command.SkipTutorial
import com.welnolin.idcheckio.sdk.module.ui.command.StartColors
import com.welnolin.idcheckio.sdk.module.ui.command.StartFlash
import com.welnolin.idcheckio.sdk.module.ui.command.StopFlash
import com.welnolin.idcheckio.sdk.module.ui.command.TakePicture
import com.welnolin.idcheckio.sdk.service.camera.ICameraException
import com.welnolin.idcheckio.sdk.service.camera.camera1.Camera1Service
import com.welnolin.idcheckio.sdk.service.log.LoggingService.writeLog
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkAction
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkViewModel
import com.welnolin.idcheckio.sdk.utils.InteractionListenerUtils
import com.welnolin.idcheckio.sdk.utils.ParametersUtils
import com.welnolin.idcheckio.sdk.utils.ProtobufUtils

import java.util.EnumMap
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Acts as the camera exception listener, the final-result listener, the CIS listener and the
 * command registrar at once, so the Sequencer, CameraModule and ClientModule are all handed this
 * same instance.
 */
internal class SdkManager(
  val activity: Activity,
  private val idcheckioView: IdcheckioView
) : ICameraException,
  IdcheckioInteractionInterface,
  IFinalResultListener,
  ICisListener,
  ICommandRegistrar {

  /**
   * Coroutines launched here are tied to the lifecycle of the hosting IdcheckioView, not to the
   * activity.
   */
  val lifecycleScope: LifecycleCoroutineScope
    get() = idcheckioView.lifecycleScope

  /**
   * EnumMap iterates in enum declaration order, so every loop below connects, starts or destroys
   * modules in that fixed order. It holds at most one module per kind, and only for the kinds that
   * were actually created.
   */
  private val modules = EnumMap<EnumModule, Module>(EnumModule::class.java)
  /**
   * Becomes true only after start passes parameter validation. stop and both camera failure
   * callbacks set it back to false.
   */
  internal var isStarted = false
  /**
   * Set by start before validation runs and not cleared anywhere in this class, so it records that
   * a start was requested even if that start failed.
   */
  var shouldSdkManagerBeStarted = false
  /**
   * A non-null value means online mode: isOnLine, realm and onlineContext are derived from it, and
   * onSdkEnd hands the result to it instead of to the listener.
   */
  var cisManager: CisManager? = null
  /**
   * Assigned in init and read by createUiModule, so init must run before initView or the lateinit
   * read throws.
   */
  private lateinit var rootView: FrameLayout

  @Suppress("DEPRECATION")
  @Deprecated("Deprecated since 5.10.0. Use day night theme instead, it takes ColorRes instead of ColorInt")
  private lateinit var theme: Theme
  /**
   * Passed alongside theme to the UI module, which receives both.
   */
  private lateinit var dayNightTheme: DayNightTheme

  /**
   * Result and error callbacks are posted through this handler, so the host listener and
   * idcheckioView.stop run on the main thread whichever thread reports them.
   */
  private val mainThreadHandler = Handler(Looper.getMainLooper())
  /**
   * Runs Idcheckio.stop off the calling thread in stop and stopAllPipes.
   */
  private val executor = Executors.newCachedThreadPool()

  /**
   * Built at construction with the current Idcheckio.msgHandler and receives this manager as two
   * of its collaborators. Its baseCaptureParams is later read to parse data and to launch NFC.
   */
  private val sequencer = Sequencer(Idcheckio.msgHandler, this, this)

  /**
   * Kept separately so setBackToDefault can restore it after setBackBehavior has replaced the Back
   * command.
   */
  private var defaultBackCommand: Command? = null
  /**
   * Keyed by IEnumCommand so public and internal command kinds share one map. This map is the
   * source from which UIMsg and DataMsg receive their command instances.
   */
  private val commands = HashMap<IEnumCommand, Command>()
  /**
   * Holds the host listener and the set of interactions it asked for. onIdcheckioInteraction
   * forwards only when both are present.
   */
  private var interactionListenerUtils = InteractionListenerUtils()

  @Suppress("DEPRECATION")
  fun init(rootView: FrameLayout, theme: Theme, dayNightTheme: DayNightTheme) {
    this.rootView = rootView
    this.theme = theme
    this.dayNightTheme = dayNightTheme
    createClientModule()
  }

  /**
   * Connects and starts every module created so far; kinds that were never created are skipped by
   * the helper.
   */
  fun connectAndStartModules(params: CaptureParams) {
    for (module in modules.keys) {
      connectModuleAndStartIfWanted(module, params, true)
    }
  }

  /**
   * Acts only on modules that were both requested and created. For example, with modulesToStart =
   * [CAMERA, SENSOR] and only CAMERA in the map, only the camera is connected and started.
   */
  fun connectAndStartModules(modulesToStart: Collection<EnumModule>, params: CaptureParams) {
    val createdModulesToStart =
      modules.filterKeys { moduleEnum -> modulesToStart.contains(moduleEnum) }.values
    for (module in createdModulesToStart) {
      module.connect(params)
      module.start()
    }
  }

  /**
   * Same as connectAndStartModules but leaves every module unstarted, so startModules must follow.
   */
  fun connectModules(params: CaptureParams) {
    for (module in modules.keys) {
      connectModuleAndStartIfWanted(module, params, false)
    }
  }

  /**
   * Kinds in the list that were never created are ignored.
   */
  fun destroyModuleResources(modulesToDestroy: Collection<EnumModule>) {
    val createdModulesToDestroy =
      modules.filterKeys { moduleEnum -> modulesToDestroy.contains(moduleEnum) }.values
    for (module in createdModulesToDestroy) {
      module.destroyResources()
    }
  }

  fun destroyResourcesForAllModules() {
    for (module in modules.values) {
      module.destroyResources()
    }
  }

  /**
   * After every module starts, the flash commands are given the camera module's current camera
   * service. The casts throw if initCommand has not stored the flash commands or if no camera
   * module exists.
   */
  fun startModules() {
    for (module in modules.values) {
      module.start()
    }
    (commands[EnumCommand.StartFlash] as StartFlash).cameraService =
      (modules[EnumModule.CAMERA] as CameraModule).cameraService
    (commands[EnumCommand.StopFlash] as StopFlash).cameraService =
      (modules[EnumModule.CAMERA] as CameraModule).cameraService
  }

  /**
   * Requires a camera module, because the CAMERA casts here are non-null casts. The UI module is
   * optional: without it, AcceptAdjustCrop is not created and nothing is pushed to a UI. Commands
   * built with msgHandler and a seqModule send their message to that sequencer module when
   * triggered.
   */
  fun initCommand(msgHandler: IMsgHandler, captureParams: CaptureParams) {
    commands[EnumCommand.TakePicture] = TakePicture(msgHandler, EnumModule.CAMERA.seqModule)
    commands[EnumCommand.StopFlash] =
      StopFlash((modules[EnumModule.CAMERA] as CameraModule).cameraService)
    commands[EnumCommand.StartFlash] =
      StartFlash((modules[EnumModule.CAMERA] as CameraModule).cameraService)
    commands[EnumCommand.AcceptResults] = AcceptResults(msgHandler, EnumModule.UI.seqModule)
    commands[EnumCommand.DeclineResults] = DeclineResults(msgHandler, EnumModule.UI.seqModule)
    commands[EnumCommandInternal.StartColors] = StartColors(msgHandler, EnumModule.UI.seqModule)
    commands[EnumCommandInternal.SkipTutorial] = SkipTutorial(msgHandler, EnumModule.UI.seqModule)
    commands[EnumCommandInternal.ConfirmDialogClick] =
      ConfirmDialogClick(msgHandler, EnumModule.UI.seqModule)
    commands[EnumCommandInternal.EndColors] = EndColors(msgHandler, EnumModule.UI.seqModule)

    // Avoid cast crash at startup
    val cameraService = (modules[EnumModule.CAMERA] as CameraModule).cameraService

    // Focus gets the service only for the Camera1Service implementation; with any other service it
    // receives null.
    commands[EnumCommandInternal.OneShotFocus] =
      OneShotFocus(if (cameraService is Camera1Service) cameraService else null)
    commands[EnumCommand.DeclineAdjustCrop] =
      DeclineAdjustCrop(msgHandler, EnumModule.UI.seqModule)
    commands[EnumCommandInternal.CustomButtonClick] =
      CustomButtonClick(msgHandler, EnumModule.UI.seqModule)

    // The back command knows whether the document is LIVENESS and carries the token and SDK
    // environment extras. The safe casts yield null when an extra is missing or has another type.
    // It is both kept as the default and stored as the current Back command.
    defaultBackCommand = Back(
      activity,
      captureParams.documentType == DocumentType.LIVENESS,
      captureParams.getExtraParameterOrDefault(EnumExtraParametersInternal.TOKEN) as? String,
      captureParams.getExtraParameterOrDefault(EnumExtraParameters.SDK_ENVIRONMENT) as? SdkEnvironmentInternal
    )
      .also { back ->
        commands[EnumCommandInternal.Back] = back
      }

    (modules[EnumModule.UI] as? UIModule)?.apply {
      // Created only here because it needs the UI module's viewService.
      commands[EnumCommand.AcceptAdjustCrop] =
        AcceptAdjustCrop(msgHandler, EnumModule.UI.seqModule, viewService)

      // Pushes the whole map to the UI module, including commands stored earlier through
      // setCommandToUiModule, so the UI holds the same instances as this manager.
      commands.entries.forEach { (enum, command) ->
        setCommand(enum, command)
      }
    }
  }

  /**
   * Replaces any device module already stored, as createNetworkModule and createSensorModule do
   * for their own kinds.
   */
  fun createDeviceModule() {
    modules[EnumModule.DEVICE] =
      DeviceModule(Idcheckio.msgHandler, activity)
  }

  fun createNetworkModule() {
    modules[EnumModule.NETWORK] =
      NetworkModule(Idcheckio.msgHandler)
  }

  /**
   * The client module is connected with null params and started right away, before any capture
   * parameters exist, so listener registration can work before a capture begins.
   */
  private fun createClientModule() {
    ClientModule(Idcheckio.msgHandler, this).apply {
      connect(null)
      start()
    }.also { clientModule ->
      modules[EnumModule.CLIENT] = clientModule
    }
  }

  @Suppress("DEPRECATION")
  private fun createUiModule() {
    // The log message shows that construction fails with IllegalStateException once the fragment
    // is detached. In that case no UI module is stored and message handling is stopped, so later
    // code that uses a safe cast to UIModule skips its UI steps.
    try {
      UIModule(
        Idcheckio.msgHandler,
        rootView,
        activity,
        theme,
        idcheckioView,
        dayNightTheme
      ).also { uiModule ->
        this.modules[EnumModule.UI] = uiModule
      }
    } catch (_: IllegalStateException) {
      writeLog(
        "SdkManager",
        "IdcheckioView fragment has been detached. Failed to initialize ui module.",
        EnumLogLevel.DEBUG
      )
      Idcheckio.msgHandler.stop()
    }
  }

  fun createSensorModule() {
    modules[EnumModule.SENSOR] =
      SensorModule(Idcheckio.msgHandler, activity)
  }

  /**
   * The manager is passed three times as the module's listeners. The module is linked to the UI
   * module as its preview-ready listener only if a UI module already exists, so initView has to
   * run before this call for that link to be made.
   */
  fun createCameraModule(params: CaptureParams) {
    CameraModule(
      Idcheckio.msgHandler,
      activity,
      this,
      this,
      this,
      params,
      idcheckioView.lifecycleScope
    ).also { cameraModule ->
      modules[EnumModule.UI]?.let {
        cameraModule.linkToUI(it as IPreviewReadyListener)
      }
      modules[EnumModule.CAMERA] = cameraModule
    }
  }

  /**
   * The flag is cleared and messaging halted before module resources are destroyed, so no new
   * message reaches a module being torn down. The final Idcheckio.stop runs on the executor, so
   * this method returns without waiting for it.
   */
  fun stop() {
    isStarted = false
    Idcheckio.msgHandler.stop()
    sequencer.stop()
    for (module in modules.values) {
      module.destroyResources()
    }
    Idcheckio.clearVideoDir(activity)
    executor.execute {
      Idcheckio.stop()
    }
  }

  /**
   * A second call while started only logs a warning. A validation failure is reported as fatal and
   * leaves isStarted false, so start can be called again later.
   */
  fun start(baseParams: CaptureParams) {
    writeLog("SdkManager", "start: captureParams=$baseParams", EnumLogLevel.INFO)
    if (isStarted) {
      writeLog("SdkManager", "start: isStarted=$isStarted", EnumLogLevel.WARN)
      return
    }
    shouldSdkManagerBeStarted = true
    var errorMsg =
      ParametersUtils.checkParameters(
        baseParams,
        activity,
        isOnLine
      )

    if (errorMsg != null) {
      onSdkFailed(errorMsg, true)
      return
    }

    // Check user-defined language
    val languageCode = baseParams.getExtraParameterOrDefault(EnumExtraParameters.LANGUAGE)
    languageCode?.let {
      // The extra is turned into a Locale through its toString, so a LANGUAGE value of "fr" gives
      // Locale("fr"). Both the JVM default and the activity's resource configuration are updated,
      // so resources loaded afterwards use that language.
      val locale = Locale(languageCode.toString())
      Locale.setDefault(locale)
      val config = Configuration()
      config.locale = locale
      activity.resources.updateConfiguration(
        config,
        activity.resources.displayMetrics
      )
    }

    // Set before the sequencer starts, so redraw and initView already treat the session as started
    // while the sequence runs.
    isStarted = true
    sequencer.start(baseParams)
  }

  val isOnLine: Boolean
    get() = cisManager != null
  val realm: String?
    get() = cisManager?.realm

  val fragmentActivity: FragmentActivity?
    get() = idcheckioView.activity

  /**
   * requireNotNull throws IllegalArgumentException when the view is no longer attached to an
   * activity.
   */
  val applicationContext: Context
    get() = requireNotNull(idcheckioView.getActivity()).applicationContext

  val onlineContext: OnlineContext?
    get() = cisManager?.onlineContext

  val currentOrientation: Orientation
    get() = idcheckioView.getCurrentOrientation()

  /**
   * Before start this does nothing; initView handles the not-yet-started case.
   */
  fun redraw() {
    if (isStarted) {
      (modules[EnumModule.UI] as? UIModule)?.redraw()
    }
  }

  /**
   * The interaction is always recorded locally, and the client module is told which messages to
   * listen for. For UI, the data is used as the list of wanted messages, and a null or non-List
   * value registers every IdcheckioUIMsg. For example, listOf(SHOW_FLASH) registers only that
   * message. QUAD also registers HIDE_MASK. Other interactions, such as ERROR or RESULT, are only
   * recorded locally.
   */
  fun registerInteraction(
    interaction: IdcheckioInteraction,
    data: Any?,
    override: Boolean
  ) {
    // Register locally
    interactionListenerUtils.registerInteraction(interaction)

    // Register in client
    when (interaction) {
      IdcheckioInteraction.DATA ->
        (modules[EnumModule.CLIENT] as ClientModule).registerListener(EnumMsg.DATA, override)
      IdcheckioInteraction.UI ->
        (
          (data as? List<IdcheckioUIMsg>)?.let { list ->
            (modules[EnumModule.CLIENT] as ClientModule).registerUiListener(list, override)
          } ?: (modules[EnumModule.CLIENT] as ClientModule).registerUiListener(
            IdcheckioUIMsg.values().toList(),
            override
          )
          )
      IdcheckioInteraction.QUAD -> {
        (modules[EnumModule.CLIENT] as ClientModule).apply {
          registerListener(
            EnumMsg.QUAD,
            override
          )
          registerListener(
            EnumMsg.HIDE_MASK,
            override
          )
        }
      }
      else -> {
        // do nothing
      }
    }
  }

  /**
   * Mirrors registerInteraction. For UI it removes every IdcheckioUIMsg, whichever subset was
   * registered.
   */
  fun removeInteraction(interaction: IdcheckioInteraction) {
    // Unregister locally
    interactionListenerUtils.removeInteraction(interaction)

    // Unregister in client
    when (interaction) {
      IdcheckioInteraction.QUAD -> {
        (modules[EnumModule.CLIENT] as ClientModule).apply {
          removeListener(EnumMsg.QUAD)
          removeListener(EnumMsg.HIDE_MASK)
        }
      }
      IdcheckioInteraction.UI ->
        (modules[EnumModule.CLIENT] as ClientModule).removeListener(IdcheckioUIMsg.values().toList())
      IdcheckioInteraction.DATA ->
        (modules[EnumModule.CLIENT] as ClientModule).removeListener(EnumMsg.DATA)
      else -> {
        // do nothing
      }
    }
  }

  /**
   * ERROR and RESULT are registered automatically, so a listener receives them without calling
   * registerInteraction.
   */
  fun setInteractionListener(listener: IdcheckioInteractionInterface) {
    interactionListenerUtils.interactionInterface = listener
    interactionListenerUtils.registerInteraction(IdcheckioInteraction.ERROR)
    interactionListenerUtils.registerInteraction(IdcheckioInteraction.RESULT)
  }

  /**
   * Any camera disconnection is fatal: the listener gets CAMERA_DISCONNECTED and the view is
   * stopped.
   */
  override fun onCameraDisconnection() {
    isStarted = false
    onSdkFailed(
      ErrorMsg(
        IdcheckioError.CAMERA_DISCONNECTED,
        null,
        "We lost connection to the camera. Maybe another app is using it ?"
      ),
      true
    )
  }

  /**
   * The five CameraDevice.StateCallback error codes (1 to 5) each get their own message; any other
   * value is reported as unknown. Every case is fatal and clears isStarted first.
   */
  override fun onCameraError(error: Int) {
    isStarted = false
    when (error) {
      CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> onSdkFailed(
        ErrorMsg(
          IdcheckioError.CAMERA_ERROR,
          error,
          "An hardware exception occurred while using the camera : Camera in use"
        ),
        true
      )
      CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> onSdkFailed(
        ErrorMsg(
          IdcheckioError.CAMERA_ERROR,
          error,
          "An hardware exception occurred while using the camera : Maximum cameras in use"
        ),
        true
      )
      CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> onSdkFailed(
        ErrorMsg(
          IdcheckioError.CAMERA_ERROR,
          error,
          "An hardware exception occurred while using the camera : Device policy"
        ),
        true
      )
      CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> onSdkFailed(
        ErrorMsg(
          IdcheckioError.CAMERA_ERROR,
          error,
          "An hardware exception occurred while using the camera : Fatal (device)"
        ),
        true
      )
      CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> onSdkFailed(
        ErrorMsg(
          IdcheckioError.CAMERA_ERROR,
          error,
          "An hardware exception occurred while using the camera : Fatal (service)"
        ),
        true
      )
      else -> onSdkFailed(
        ErrorMsg(
          IdcheckioError.CAMERA_ERROR,
          error,
          "An hardware exception occurred while using the camera : Unknown error"
        ),
        true
      )
    }
  }

  /**
   * Forwards only when a listener is set and this interaction was registered; otherwise it only
   * logs a warning. RESULT and ERROR stop the view after delivery, while UI, DATA and QUAD wrap or
   * cast the data first.
   */
  override fun onIdcheckioInteraction(interaction: IdcheckioInteraction, data: Any?) {
    writeLog("SdkManager", "onIdcheckioInteraction(${interaction.name})", EnumLogLevel.DEBUG)
    if (interactionListenerUtils.interactionInterface != null && interactionListenerUtils.isPresent(
        interaction
      )
    ) {
      when (interaction) {
        IdcheckioInteraction.RESULT -> {
          interactionListenerUtils.interactionInterface?.onIdcheckioInteraction(
            interaction,
            data
          )
          idcheckioView.stop(false)
        }
        IdcheckioInteraction.ERROR -> {
          interactionListenerUtils.interactionInterface?.onIdcheckioInteraction(
            interaction,
            data
          )
          idcheckioView.stop(false)
        }
        // Inside apply, the name commands refers to the UIMsg's own map, which is filled from this
        // manager's map through this@SdkManager. The host can therefore trigger exactly the
        // actions the message offers: SHOW_FLASH, for example, carries StartFlash and StopFlash.
        // The !! operators throw if the manager's map does not yet hold that command, for instance
        // ScanVerso, which must come from setCommandToUiModule.
        IdcheckioInteraction.UI -> {
          data?.let {
            val uiMsg = UIMsg(data as IdcheckioUIMsg).apply {
              when (data) {
                IdcheckioUIMsg.PROMPT_SCAN_VERSO_SKIPABLE -> {
                  commands[EnumCommand.ScanVerso] = this@SdkManager.commands[EnumCommand.ScanVerso]!!
                  commands[EnumCommand.SkipVerso] = this@SdkManager.commands[EnumCommand.SkipVerso]!!
                }
                IdcheckioUIMsg.PROMPT_SCAN_VERSO_NON_SKIPABLE -> {
                  commands[EnumCommand.ScanVerso] = this@SdkManager.commands[EnumCommand.ScanVerso]!!
                }
                IdcheckioUIMsg.SHOW_MANUAL_BUTTON -> {
                  commands[EnumCommand.TakePicture] =
                    this@SdkManager.commands[EnumCommand.TakePicture]!!
                }
                IdcheckioUIMsg.SHOW_FLASH -> {
                  commands[EnumCommand.StartFlash] =
                    this@SdkManager.commands[EnumCommand.StartFlash]!!
                  commands[EnumCommand.StopFlash] = this@SdkManager.commands[EnumCommand.StopFlash]!!
                }
                IdcheckioUIMsg.PROMPT_RETRY -> {
                  commands[EnumCommand.ConfirmRetry] =
                    this@SdkManager.commands[EnumCommand.ConfirmRetry]!!
                }
                else -> {
                } // do nothing
              }
            }
            interactionListenerUtils.interactionInterface!!.onIdcheckioInteraction(
              interaction,
              uiMsg
            )
          } ?: writeLog("SdkManager", "onIdcheckioInteraction(${interaction.name}) > data is NULL", EnumLogLevel.WARN)
        }
        // The raw data is parsed with the sequencer's base capture params. The resulting DataMsg
        // carries the accept and decline commands, so the host can answer the results it is shown.
        IdcheckioInteraction.DATA -> {
          data?.let {
            val dataFields = ProtobufUtils.parseData(
              applicationContext,
              data as Data,
              this.sequencer.baseCaptureParams
            )
            DataMsg(dataFields).apply {
              commands[EnumCommand.AcceptResults] =
                this@SdkManager.commands[EnumCommand.AcceptResults]!!
              commands[EnumCommand.DeclineResults] =
                this@SdkManager.commands[EnumCommand.DeclineResults]!!
            }.let {
              interactionListenerUtils.interactionInterface?.onIdcheckioInteraction(
                interaction,
                it
              )
            }
          } ?: writeLog("SdkManager", "onIdcheckioInteraction(${interaction.name}) > data is NULL", EnumLogLevel.WARN)
        }
        // A null payload is only logged and never forwarded.
        IdcheckioInteraction.QUAD -> {
          data?.let {
            interactionListenerUtils.interactionInterface?.onIdcheckioInteraction(
              interaction,
              data as QuadMsg
            )
          } ?: writeLog("SdkManager", "onIdcheckioInteraction(${interaction.name}) > data is NULL", EnumLogLevel.WARN)
        }
        else -> {
          // Any other interaction is forwarded with its data unchanged and does not stop the view.
          interactionListenerUtils.interactionInterface?.onIdcheckioInteraction(interaction, data)
        }
      }
    } else {
      writeLog(
        "SdkManager", "onIdcheckioInteraction: no interactionInterface defined for ${interaction.name}",
        EnumLogLevel.WARN
      )
    }
  }

  override fun onEnd(idcheckioResult: IdcheckioResult) {
  }

  /**
   * In online mode the result goes to the CIS manager and the view is not stopped here. Offline,
   * the listener gets RESULT and the view stops. Without a listener, only a warning is logged, but
   * the view is still stopped.
   */
  override fun onSdkEnd(result: IdcheckioResult) {
    mainThreadHandler.post {
      if (interactionListenerUtils.interactionInterface != null) {
        if (cisManager != null) {
          cisManager?.sendResult(result)
        } else {
          interactionListenerUtils.interactionInterface!!.onIdcheckioInteraction(
            IdcheckioInteraction.RESULT,
            result
          )
          idcheckioView.stop(false)
        }
      } else {
        writeLog(
          "SdkManager", "You need to give an interface to the sdk to receive the final result of the capture.",
          EnumLogLevel.WARN
        )
        idcheckioView.stop(false)
      }
    }
  }

  /**
   * Delivery does not check whether ERROR was registered, only whether a listener exists. The view
   * is stopped only when fatal is true, so a non-fatal error leaves the capture running.
   */
  override fun onSdkFailed(error: ErrorMsg, fatal: Boolean) {
    mainThreadHandler.post {
      if (interactionListenerUtils.interactionInterface != null) {
        interactionListenerUtils.interactionInterface!!.onIdcheckioInteraction(
          IdcheckioInteraction.ERROR,
          error
        )
      } else {
        writeLog(
          "SdkManager", "You need to give an interface to the sdk to receive the final result of the capture.",
          EnumLogLevel.WARN
        )
      }
      if (fatal) {
        idcheckioView.stop(false)
      }
    }
  }

  /**
   * Unlike onSdkFailed, this stops the view immediately on the calling thread and informs no
   * listener.
   */
  override fun onFatalError() {
    idcheckioView.stop(false)
  }

  /**
   * The CIS manager calls back with its own capture params, which go through the same validation
   * as a local start.
   */
  override fun onCisReady(captureParams: CaptureParams) {
    start(captureParams)
  }

  /**
   * Nothing is resized when there is no camera module, no service or no camera view.
   */
  fun updateCameraView(w: Int, h: Int) {
    writeLog("SdkManager", "Updating camera view...", EnumLogLevel.INFO)
    (modules[EnumModule.CAMERA] as? CameraModule)?.cameraService?.getCameraView()?.resetViewSize(w, h)
  }

  /**
   * Once started, the existing UI module re-initialises its view; before that, the UI module is
   * created and its view initialised.
   */
  fun initView() {
    if (isStarted) {
      (modules[EnumModule.UI] as? UIModule)?.initView()
    } else {
      // Until the session is started, the UI module does not exist yet, so it is created first.
      createUiModule()
      // The screen is laid out now: its main view is added and its size kept for the start.
      (modules[EnumModule.UI] as? UIModule)?.initView()
    }
  }

  /**
   * The non-null cast throws when no UI module was created, for example after createUiModule
   * failed.
   */
  fun viewModel(): SdkViewModel =
    (modules[EnumModule.UI] as UIModule).viewModel

  /**
   * Kinds absent from the map are skipped without error.
   */
  private fun connectModuleAndStartIfWanted(
    enumModule: EnumModule,
    captureParams: CaptureParams,
    startModule: Boolean = false
  ) {
    modules[enumModule]?.let { module ->
      module.connect(captureParams)
      if (startModule) {
        module.start()
      }
    }
  }

  fun disconnectAllModules() {
    for (module in modules.values) {
      module.disconnect()
    }
  }

  /**
   * Message handling stops synchronously. Idcheckio.stop runs on the executor, and whenDone is
   * posted back to the main thread only after that call returns.
   */
  fun stopAllPipes(whenDone: (() -> Unit)) {
    Idcheckio.msgHandler.stop()
    executor.execute {
      Idcheckio.stop()
      mainThreadHandler.post {
        whenDone()
      }
    }
  }

  /**
   * The view model is told whether automatic rotation is allowed, getting the activity's current
   * requested orientation when it is. A rotation is then requested toward portrait or not,
   * depending on targetOrientation. When no rotation is needed, or the view has no activity, the
   * callback runs at once; in the no-activity case no action is dispatched.
   */
  fun changeOrientation(
    mustPerformRotation: Boolean,
    targetOrientation: Orientation,
    enableAutomaticRotation: Boolean,
    onOrientationChangeDone: (() -> Unit)
  ) {
    val requestedOrientation = idcheckioView.activity?.requestedOrientation
    if (requestedOrientation != null) {
      viewModel().dispatch(
        if (enableAutomaticRotation) {
          SdkAction.EnableRotation(requestedOrientation)
        } else {
          SdkAction.DisableRotation
        }
      )
      if (mustPerformRotation) {
        idcheckioView.requestOrientationChange(
          targetOrientation == Orientation.PORTRAIT,
          onOrientationChangeDone
        )
      } else {
        onOrientationChangeDone()
      }
    } else {
      onOrientationChangeDone()
    }
  }

  /**
   * Resolves the string resource through the view's resources, then delegates to the String
   * overload.
   */
  fun notifyError(error: IdcheckioError, @StringRes errorMessageId: Int) {
    val errorMessage = idcheckioView.resources.getString(errorMessageId)
    notifyError(error, errorMessage)
  }

  /**
   * Unlike onSdkFailed, this runs on the calling thread, does not stop the view and does nothing
   * when no listener is set.
   */
  fun notifyError(error: IdcheckioError, errorMessage: String) {
    interactionListenerUtils.interactionInterface?.onIdcheckioInteraction(
      IdcheckioInteraction.ERROR,
      ErrorMsg(error, null, errorMessage)
    )
  }

  /**
   * The non-null cast needs a UI module. The command is also stored here so that later UIMsg or
   * DataMsg copies and a later initCommand push use this instance.
   */
  override fun setCommandToUiModule(enum: IEnumCommand, command: Command) {
    (modules[EnumModule.UI] as UIModule).setCommand(enum, command)
    commands[enum] = command
  }

  /**
   * Replaces the Back command in both the UI module and the local map until setBackToDefault is
   * called.
   */
  override fun setBackBehavior(backCommand: Command) {
    setCommandToUiModule(EnumCommandInternal.Back, backCommand)
  }

  /**
   * Does nothing before initCommand has built the default Back command.
   */
  override fun setBackToDefault() {
    defaultBackCommand?.let {
      setCommandToUiModule(EnumCommandInternal.Back, it)
    }
  }

  /**
   * Launches the NFC activity with the sequencer's base capture params. requireNotNull throws if
   * the view has no context.
   */
  fun startNfcManager() {
    NfcManagerActivity.createIntent(requireNotNull(idcheckioView.context), baseCaptureParams = sequencer.baseCaptureParams).apply {
      idcheckioView.startActivity(this)
    }
  }

  /**
   * The non-null cast throws when no UI module exists.
   */
  fun clearEmrtdObserver() {
    (modules[EnumModule.UI] as UIModule).clearEmrtdObserver()
  }
}
