/*
 * Runs an offline or online analysis of one or two image files the user already has, without a
 * live capture. analyze stores its arguments in fields, checks file extensions and capture
 * parameters, then either goes straight to onCisReady (offline) or activates a CisManager with
 * this class as its ICisListener (online), where onCisReady is that interface's entry point.
 * onCisReady configures the native SdkSyncApi, sends it the images, parses the results and then
 * either hands the result to the callback or passes it to sendOnlineData. sendOnlineData drives an
 * UploadSequencer whose steps end in OnStepFinished, which reports RESULT or ERROR to the same
 * callback. Every later method reads the fields analyze sets, so analyze must run first.
 */
package com.welnolin.idcheckio.sdk.manager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import com.welnolin.android.etrace.utils.exceptions.NativeException
import com.welnolin.android.sdkapi.SdkSyncApi
import com.welnolin.idcheckio.gateway.repository.DocumentRepository
import com.welnolin.idcheckio.gateway.repository.FileRepository
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.EnumParameters
import com.welnolin.idcheckio.sdk.bean.ICisListener
import com.welnolin.idcheckio.sdk.bean.IntegrityCheck
import com.welnolin.idcheckio.sdk.bean.OnlineContext
import com.welnolin.idcheckio.sdk.bean.getCisTypeFrom
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.interfaces.cis.CISType
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.manager.states.StatesProvider
import com.welnolin.idcheckio.sdk.manager.steps.IStepFactory
import com.welnolin.idcheckio.sdk.manager.steps.StepFinishedHandler
import com.welnolin.idcheckio.sdk.manager.steps.StepId
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.utils.DeviceCapabilitiesBuilder
import com.welnolin.idcheckio.sdk.utils.DeviceUtils
import com.welnolin.idcheckio.sdk.utils.FileReader
import com.welnolin.idcheckio.sdk.utils.ImageUtils
import com.welnolin.idcheckio.sdk.utils.InteractionListenerUtils
import com.welnolin.idcheckio.sdk.utils.ParametersUtils
import com.welnolin.idcheckio.sdk.utils.ProtobufUtils
import com.welnolin.idcheckio.sdk.utils.extractExtensionFromUri
import com.welnolin.idcheckio.sdk.utils.exhaustive
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse
import com.google.protobuf.ByteString
import java.util.Locale
import javax.inject.Inject
import kotlin.properties.Delegates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own CIS listener, interaction forwarder and coroutine scope provider for the
 * UploadSequencer it creates.
 */
internal class UploadManager :
    ICisListener,
    IdcheckioInteractionInterface,
    CoroutineScopeProvider {

    @Inject
    lateinit var fileRepository: FileRepository

    @Inject
    lateinit var documentRepository: DocumentRepository

    @Inject
    lateinit var stepFactory: IStepFactory

    private var cisManager: CisManager? = null
    /**
     * The notNull delegates throw IllegalStateException if read before analyze has assigned them.
     */
    private var interactionListenerUtils by Delegates.notNull<InteractionListenerUtils>()
    private var callback by Delegates.notNull<IdcheckioInteractionInterface>()
    private var side1Uri by Delegates.notNull<Uri>()
    /**
     * Null means a single-sided document; only side1 is then sent for analysis.
     */
    private var side2Uri: Uri? = null
    private var captureParams by Delegates.notNull<CaptureParams>()
    private var context by Delegates.notNull<Context>()
    private var isOnline = false
    /**
     * Matched case-insensitively in isExtensionForUploadValid.
     */
    private val validExtensions = setOf("jpg","jpeg")

    init {
        // Injection happens at construction, so the lateinit repositories and step factory are set
        // before any sequencer is built.
        Idcheckio.sdkAppComponent.inject(this)
    }

    /**
     * Registered as the listener of CisManager and InteractionListenerUtils; only RESULT and ERROR
     * reach the caller, and every other interaction is dropped.
     */
    override fun onIdcheckioInteraction(interaction: IdcheckioInteraction, data: Any?) {
        when (interaction) {
            IdcheckioInteraction.RESULT -> {
                callback.onIdcheckioInteraction(IdcheckioInteraction.RESULT, data)
            }
            IdcheckioInteraction.ERROR -> {
                callback.onIdcheckioInteraction(IdcheckioInteraction.ERROR, data)
            }
            else -> {
                // nothing
            }
        }
    }

    fun analyze(
        context: Context,
        captureParams: CaptureParams,
        side1ToUpload: Uri,
        side2ToUpload: Uri?,
        isOnline: Boolean,
        onlineContext: OnlineContext,
        callback: IdcheckioInteractionInterface
    ) {
        // Fields are assigned before any check so that onCisReady, sendOnlineData and the
        // sequencers can read them later.
        this.callback = callback
        this.context = context
        this.isOnline = isOnline
        this.captureParams = captureParams
        side1Uri = side1ToUpload
        side2Uri = side2ToUpload

        // Clean Online Context
        val newOnlineContext = onlineContext.copy()
        // Document and task identifiers are removed so the online work starts without uids from a
        // previous session.
        newOnlineContext.attachmentDocumentUids.clear()
        newOnlineContext.attachmentTaskUids.clear()
        newOnlineContext.documentUid = null
        newOnlineContext.taskUid = null

        // A missing side2 yields an extension that counts as valid, so single-sided uploads pass.
        val extensionSide1 = extractExtensionFromUri(context, side1Uri)
        val extensionSide2 = extractExtensionFromUri(context, side2Uri)
        // For example "JPG" and "jpeg" pass, while "png" produces UNSUPPORTED_FILE_EXTENSION and
        // stops before any parameter check.
        if(!isExtensionForUploadValid(extensionSide1) || !isExtensionForUploadValid(extensionSide2)) {
            callback.onIdcheckioInteraction(IdcheckioInteraction.ERROR, ErrorMsg(IdcheckioError.UNSUPPORTED_FILE_EXTENSION,
                message = "the document file uploaded is not compatible. The format of file must be $validExtensions."))
            return
        }

        // The isAnalyze flag selects the checks for this mode; a non-null result is sent as ERROR
        // through onIdcheckioInteraction, which forwards it to the callback.
        val errorMsg = ParametersUtils.checkParameters(captureParams, context, isOnline, isAnalyze = true)

        if (errorMsg != null) {
            onIdcheckioInteraction(IdcheckioInteraction.ERROR, errorMsg)
            return
        }

        if (isOnline) {
            // InteractionListenerUtils is only created on the online path and points back to this
            // class.
            interactionListenerUtils = InteractionListenerUtils().apply {
                this.interactionInterface = this@UploadManager
            }

            // The CisManager receives the cleaned copy of the online context, not the one the
            // caller passed.
            cisManager = CisManager(context, newOnlineContext, null, null).apply {
                setInteractionListener(this@UploadManager)
            }
            cisManager?.activate(
                captureParams = captureParams,
                listener = this@UploadManager
            )
        } else {
            // Offline analysis skips CIS activation and proceeds directly with the same
            // parameters.
            onCisReady(captureParams = captureParams)
        }
    }

    override fun onCisReady(captureParams: CaptureParams) {
        // Work starts on the main thread; only the blocking native run moves to the IO dispatcher.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // The SyncAPI must be configured before run is called, because run uses that
                // configuration.
                configureSyncApi(captureParams)

                val images = ZmqProtobuf.SyncAPIImages.newBuilder().apply {
                    // Side 1 goes at index 0 and side 2, when present, at index 1.
                    addImages(0, getImagesFromUri(context, side1Uri))
                    side2Uri?.let {
                        addImages(1, getImagesFromUri(context, it))
                    }
                }

                // The native call takes the serialized image message and its return value is cast
                // to SyncAPIResults.
                val zmqResults = withContext(Dispatchers.IO) {
                    SdkSyncApi.run(images.build().toByteArray())
                } as ZmqProtobuf.SyncAPIResults

                val idcheckioResult = ProtobufUtils.parseSyncApiResults(context, zmqResults, captureParams)

                // Offline results go straight to the caller, while online results still need to be
                // uploaded before RESULT is reported.
                if (!isOnline) {
                    callback.onIdcheckioInteraction(IdcheckioInteraction.RESULT, idcheckioResult)
                } else {
                    sendOnlineData(idcheckioResult)
                }
            } catch (e: NativeException) {
                // Only NativeException is caught here; it is logged and reported as INTERNAL_ERROR
                // carrying the exception message.
                LoggingService.writeLog(
                    "UploadManager",
                    "Error during analysis session...",
                    EnumLogLevel.ERROR,
                    e
                )
                callback.onIdcheckioInteraction(IdcheckioInteraction.ERROR, ErrorMsg(IdcheckioError.INTERNAL_ERROR, message = e.message))
            }
        }
    }

    override fun onFatalError() {

    }

    override fun onEnd(idcheckioResult: IdcheckioResult) {

    }

    private fun sendOnlineData(idcheckioResult: IdcheckioResult) {
        // cisManager is only assigned on the online path, which is the only path that calls this
        // method; the requireNotNull checks throw IllegalArgumentException with the given message.
        val cisManager = requireNotNull(cisManager) {
            "The CIS Manager is null, abnormal. "
        }

        val onlineContext = requireNotNull(cisManager.onlineContext) {
            "The Online Context is null, abnormal. "
        }

        val cisType = requireNotNull(captureParams.getCisTypeFrom()) {
            "The CIS type is null, abnormal."
        }

        // The sequencer steps read their starting state from this provider: the local result, the
        // CIS realm and an online flag.
        val statesProvider = StatesProvider().apply {
            this.latestIdcheckioResult = idcheckioResult
            this.realm = cisManager.realm
            this.currentlyOnLine = true

        }

        // Force integrityCheck to None
        captureParams.addParameter(
            EnumParameters.INTEGRITY_CHECK,
            IntegrityCheck.none()
        )

        val onAllStepsFinished = OnStepFinished(
            idcheckioResult,
            onlineContext,
            callback
        )

        // LIVENESS is rejected with an exception. For other types, CISType.OTHER adds attachments
        // and every other CIS type creates a document.
        when (captureParams.documentType) {
            DocumentType.LIVENESS -> throw IllegalArgumentException(
                "Liveness is not supposed to be authorized in Analyze mode!"
            )
            else -> when (cisType) {
                CISType.OTHER -> addAttachments(statesProvider, onAllStepsFinished)
                else -> startCreateDocumentSequence(statesProvider, onAllStepsFinished)
            }
        }.exhaustive
    }

    /**
     * The first stream is decoded with inJustDecodeBounds, which reads only width and height into
     * options without allocating pixels; the file bytes are then read a second time through
     * ImageUtils.
     */
    private fun getImagesFromUri(context: Context, uri: Uri): ZmqProtobufResponse.Image {
        val imageInputStream = context.contentResolver.openInputStream(uri)
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
            // inDither is deprecated from Android N onward and is only set on older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                @Suppress("DEPRECATION")
                inDither = true
            }
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        BitmapFactory.decodeStream(imageInputStream, null, options)
        // openInputStream can return null, hence the safe call on close.
        imageInputStream?.close()

        // The format is always declared JPEG, consistent with the extension check in analyze.
        return ZmqProtobufResponse.Image.newBuilder()
            .setWidth(options.outWidth)
            .setHeight(options.outHeight)
            .setData(ByteString.copyFrom(ImageUtils.getByteArrayFromUri(context, uri)))
            .setFormat(ZmqProtobufResponse.eImageFormat.ImageFormat.JPEG)
            .build()
    }

    private fun configureSyncApi(captureParams: CaptureParams) {
        // Built from the same captureParams that onCisReady received.
        val configuration = ProtobufUtils.buildConfiguration(context, captureParams)

        val uiParameters = ZmqProtobuf.UIParameters.newBuilder().apply {
            // Locale.toString gives forms such as "fr_FR".
            this.language = Locale.getDefault().toString()
        }.build()

        val syncApiConfiguration = ZmqProtobuf.SyncAPIConfiguration.newBuilder().apply {
            this.deviceParameters = DeviceUtils.getDeviceParameters(context).build()
            // Rotation is fixed at zero because these are stored files, not camera frames.
            this.imageRotation = ZmqProtobuf.eRotation.Rotation.ROTATION_0
            this.configuration = configuration
            this.uiParameters = uiParameters
        }.build()

        SdkSyncApi.configure(syncApiConfiguration.toByteArray())
    }

    /**
     * Called by UploadSequencer to run its suspend actions; each action runs in a new coroutine on
     * the main dispatcher.
     */
    override fun executeSuspended(action: suspend CoroutineScope.() -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            action.invoke(this)
        }
    }

    /**
     * Each call builds a new sequencer with its own FileReader and DeviceCapabilitiesBuilder,
     * passing this class as the coroutine scope provider.
     */
    private fun startCreateDocumentSequence(statesProvider: StatesProvider, onAllStepsFinished: OnStepFinished) {
        UploadSequencer(
            fileRepository = fileRepository,
            documentRepository = documentRepository,
            fileReader = FileReader(context),
            deviceCapabilitiesBuilder = DeviceCapabilitiesBuilder(context),
            stepFactory = stepFactory,
            coroutineScopeProvider = this,
        ).startCreateDocumentSequence(
            context = context,
            captureParams = captureParams,
            cisManager = cisManager,
            statesProvider = statesProvider,
            onAllStepsFinished = onAllStepsFinished,
        )

    }

    /**
     * Unlike document creation, the attachment path is not given the Context directly; it gets
     * only the capture parameters, CIS manager and state.
     */
    private fun addAttachments(statesProvider: StatesProvider, onAllStepsFinished: OnStepFinished) {
        UploadSequencer(
            fileRepository = fileRepository,
            documentRepository = documentRepository,
            deviceCapabilitiesBuilder = DeviceCapabilitiesBuilder(context),
            fileReader = FileReader(context),
            stepFactory = stepFactory,
            coroutineScopeProvider = this,
        ).addAttachments(
            captureParams = captureParams,
            cisManager = cisManager,
            statesProvider = statesProvider,
            onAllStepsFinished = onAllStepsFinished,
        )
    }

    /**
     * Null or blank input returns true, so an unknown extension is accepted; otherwise only a
     * case-insensitive match with validExtensions returns true.
     */
    internal fun isExtensionForUploadValid(extension: String?): Boolean {
        if(extension == null) return true
        if(extension.isBlank()) return true
        validExtensions.forEach {
            if(it.equals(extension, ignoreCase = true)) return true
        }
        return false
    }

    /**
     * Final handler for the online sequence; it turns the sequencer's completion or failure into a
     * single callback to the caller.
     */
    class OnStepFinished(
        private val idcheckioResult: IdcheckioResult,
        private val onlineContext: OnlineContext,
        private val interactionListener: IdcheckioInteractionInterface
    ) : StepFinishedHandler {
        /**
         * nextStepId is ignored. The online context from the CisManager is attached to the local
         * result before it is reported.
         */
        override fun onStepFinished(nextStepId: StepId) {
            idcheckioResult.onlineContext = onlineContext
            interactionListener.onIdcheckioInteraction(
                IdcheckioInteraction.RESULT,
                idcheckioResult
            )
        }

        /**
         * Network errors are reported exactly like other step errors.
         */
        override fun onStepFinishedWithNetworkError(
            error: IdcheckioError,
            code: Int?,
            message: String?
        ) = onStepFinishedWithError(error, code, message)

        override fun onStepFinishedWithError(
            error: IdcheckioError,
            code: Int?,
            message: String?
        ) {
            // The error, code and message are passed through unchanged inside an ErrorMsg.
            interactionListener.onIdcheckioInteraction(
                IdcheckioInteraction.ERROR,
                ErrorMsg(
                    error,
                    code,
                    message
                )
            )
        }
    }
}
