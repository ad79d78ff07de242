/*
 * Drives whole capture sessions of the SDK under Robolectric. Each test builds an IdcheckioView on
 * a FragmentActivity, takes its SdkManager, delivers protobuf messages into one SdkPipe per
 * component and reads what the SDK publishes back on those pipes. The host listener stores every
 * interaction in received, and await polls the main looper until a prompt or a result shows up
 * there. Online tests log in to CheckServiceStandIn for a token, attach a CisManager and then
 * inspect the documents, folders and tasks the service recorded. After each test the shared
 * message handler, token and realm on Idcheckio are reset.
 */
package com.welnolin.idcheckio.sdk

import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.welnolin.android.sdkapi.ComponentType
import com.welnolin.android.sdkapi.SdkNfcPipe
import com.welnolin.android.sdkapi.SdkPipe
import com.welnolin.android.sdkapi.SdkPipeWithImagePublisher
import com.welnolin.idcheckio.gateway.model.response.TaskResponse
import com.welnolin.idcheckio.gateway.model.response.TaskStatus
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.CheckType
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumParameters
import com.welnolin.idcheckio.sdk.bean.Extraction
import com.welnolin.idcheckio.sdk.bean.FaceDetection
import com.welnolin.idcheckio.sdk.bean.IntegrityCheck
import com.welnolin.idcheckio.sdk.bean.OnlineConfig
import com.welnolin.idcheckio.sdk.bean.OnlineContext
import com.welnolin.idcheckio.sdk.component.CIS
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.component.IdcheckioView
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioUIMsg
import com.welnolin.idcheckio.sdk.interfaces.UIMsg
import com.welnolin.idcheckio.sdk.interfaces.cis.CISEnum
import com.welnolin.idcheckio.sdk.interfaces.cis.CISInterface
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.manager.CisManager
import com.welnolin.idcheckio.sdk.manager.NfcManagerActivity
import com.welnolin.idcheckio.sdk.manager.SdkManager
import com.welnolin.idcheckio.sdk.module.ui.command.EnumCommand
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowNfcAdapter
import standin.CheckServiceStandIn
import standin.ChipStandIn

/**
 * Capture sessions started on the SdkManager (the licence stays refused): the core's side is played
 * on the stand-in pipes, the online check service by its stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class CaptureSequenceTest {

    /**
     * Replaced by each startView call. It is keyed by every ComponentType, so getValue finds a
     * pipe for any type.
     */
    private lateinit var pipes: Map<ComponentType, SdkPipe>
    /**
     * Every interaction the host got, in arrival order. uiMessage removes the message it returns,
     * so waiting again for the same prompt needs a new one.
     */
    private val received = mutableListOf<Pair<IdcheckioInteraction, Any?>>()
    /**
     * The listener given to each view. It only records, so the tests answer prompts themselves
     * through each message's commands.
     */
    private val host = object : IdcheckioInteractionInterface {
        override fun onIdcheckioInteraction(interaction: IdcheckioInteraction, data: Any?) {
            received += interaction to data
        }
    }
    /**
     * The service knows a single client, CLIENT with SECRET in REALM, which startOnline logs in
     * as. It is closed in tearDown.
     */
    private val service = CheckServiceStandIn(mapOf(CLIENT to CheckServiceStandIn.Client(SECRET, REALM)))
    /**
     * The directory where jpeg writes the images whose paths go into the core results.
     */
    private val files = RuntimeEnvironment.getApplication().filesDir
    /**
     * The activity last built by startView, kept so a test can pause and resume it.
     */
    private lateinit var screen: ActivityController<FragmentActivity>

    @After
    fun tearDown() {
        Idcheckio.msgHandler.stop()
        // The handler is shared: a session's modules would otherwise hear the next test's messages.
        Idcheckio.msgHandler.clearListeners()
        // Cleared so a later test does not reuse the token and realm that startOnline set.
        Idcheckio.accessToken = null
        Idcheckio.realm = null
        service.close()
    }

    /** An IdcheckioView on an activity with a back camera, with its SdkManager and the pipes started. */
    private fun startView(): Pair<IdcheckioView, SdkManager> {
        // setup() takes the activity through create, start and resume, so the fragment can be
        // committed at once.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().also { screen = it }.get()
        val cameras = activity.getSystemService(CameraManager::class.java)!!
        // Adds camera "0", back-facing at the FULL hardware level, only when the manager lists no
        // camera yet.
        if (cameras.cameraIdList.isEmpty()) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
                shadowOf(it).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            }
            shadowOf(cameras).addCamera("0", characteristics)
        }
        val view = IdcheckioView.Builder().listener(host).build()
        // commitNow attaches the view synchronously. The idle that follows runs the main-looper
        // work posted while it was created, after which sdkManager is required to be set.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, view).commitNow()
        idle()
        val manager = requireNotNull(view.sdkManager)
        // Registers the UI interaction on the manager before any core message is delivered;
        // uiMessage looks for its prompts among what the host receives.
        manager.registerInteraction(IdcheckioInteraction.UI, null, true)
        // The camera gets a pipe that can publish images, NFC its own pipe type, and every other
        // component a plain SdkPipe.
        pipes = ComponentType.values().associateWith {
            when (it) {
                ComponentType.CAMERA -> SdkPipeWithImagePublisher(it)
                ComponentType.NFC -> SdkNfcPipe()
                else -> SdkPipe(it)
            }
        }
        // The handler gets a HashMap copy keyed by each type's lowercase name; for example, CAMERA
        // becomes "camera".
        Idcheckio.msgHandler.start(HashMap(pipes.mapKeys { it.key.name.lowercase() }))
        return view to manager
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 1500 times, idling the main looper before each probe and sleeping 10 ms after a
     * miss. A wait therefore gives up after about 15 seconds of sleep, and the failure lists
     * everything received.
     */
    private fun <T : Any> await(what: String, probe: () -> T?): T {
        repeat(1500) {
            idle()
            probe()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no $what; received $received")
    }

    private fun uiMessage(message: IdcheckioUIMsg) = await(message.name) {
        // Takes the latest UIMsg carrying that message and removes it from received by identity,
        // so the next call waits for a fresh one.
        received.map { it.second }.filterIsInstance<UIMsg>().lastOrNull { it.message == message }?.also { received.removeAll { r -> r.second === it } }
    }

    /**
     * Uses the data of the first RESULT interaction. The cast fails the test if that data is not
     * an IdcheckioResult.
     */
    private fun result(): IdcheckioResult = await("result") { received.firstOrNull { it.first == IdcheckioInteraction.RESULT }?.second as IdcheckioResult? }

    /**
     * Writes an all-black JPEG of that size and returns its path. The tests use 200 by 120 images
     * where a retry is expected, and 800 by 500 ones where the check ends.
     */
    private fun jpeg(name: String, width: Int, height: Int) =
        File(files, name).apply { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", this) }.path

    /** What the core sends at the end of a side: one result per side captured so far. */
    private fun coreResult(type: ZmqProtobufResponse.ClassInfo.DocumentType, vararg sources: String) {
        // Each source path becomes one result whose document has the given class type and a single
        // LAST_NAME field. For example, two paths give two results in that order.
        val results = ZmqProtobufResponse.FinalProcessingResults.newBuilder()
        sources.forEach {
            val document = ZmqProtobufResponse.Document.newBuilder()
                .setClassInfo(ZmqProtobufResponse.ClassInfo.newBuilder().setType(type))
                .addFields(ZmqProtobufResponse.DocumentField.newBuilder().setName("LAST_NAME").setValue("MARTIN"))
            results.addResults(
                ZmqProtobufResponse.Result.newBuilder()
                    .setSource(ZmqProtobufResponse.Image.newBuilder().setPath(it))
                    .setExtractResult(ZmqProtobufResponse.ExtractResult.newBuilder().setDocument(document))
            )
        }
        // Sent to the SDK on the UI pipe as one serialised ZMQMsg holding the processing results.
        pipes.getValue(ComponentType.UI).deliver(ZmqProtobuf.ZMQMsg.newBuilder().setProcessingResult(results).build().toByteArray())
    }

    /** Both sides of an ID card; the host asks for the second side when offered. */
    private fun captureBothSides(side1: String, side2: String) {
        // The first side alone, which is expected to bring the skippable verso prompt.
        coreResult(ZmqProtobufResponse.ClassInfo.DocumentType.ID, side1)
        // Waits for that prompt and runs its ScanVerso command, as a user choosing to scan the
        // other side.
        uiMessage(IdcheckioUIMsg.PROMPT_SCAN_VERSO_SKIPABLE).commands.getValue(EnumCommand.ScanVerso).execute()
        // side1 is sent again before side2, since each call carries every side captured so far.
        coreResult(ZmqProtobufResponse.ClassInfo.DocumentType.ID, side1, side2)
    }

    @Test
    fun offlineCaptureOfBothSidesEndsInTheCoreResult() {
        val (_, manager) = startView()
        // An offline session on an ID card; no CisManager is attached.
        manager.start(CaptureParams().apply { documentType = DocumentType.ID })
        // The modules the first scan needs are started: the core is told of the device.
        await("device parameters") {
            // Waits until the DEVICE pipe has published a message with device parameters, parsing
            // every published frame on each poll.
            pipes.getValue(ComponentType.DEVICE).published().map { ZmqProtobuf.ZMQMsg.parseFrom(it) }.firstOrNull { it.hasDeviceParameters() }
        }
        captureBothSides("/side1.jpg", "/side2.jpg")

        val result = result()
        // The result holds both images in capture order, the class type as a string and the
        // extracted fields as a map.
        assertEquals(listOf("/side1.jpg", "/side2.jpg"), result.images.map { it.source })
        assertEquals("ID", result.documentType)
        assertEquals(mapOf("LAST_NAME" to "MARTIN"), result.documentFields)

        // A passport has one side: no second side is offered.
        received.clear()
        // A second view and manager in the same test. startView replaces pipes, so coreResult
        // reaches the new session.
        startView().second.start(CaptureParams().apply { documentType = DocumentType.ID })
        // The core classifies the document as a passport even though an ID card was asked for.
        coreResult(ZmqProtobufResponse.ClassInfo.DocumentType.PASSPORT, "/passport.jpg")
        assertEquals(listOf("/passport.jpg"), result().images.map { it.source })
        assertEquals(emptyList<Any>(), received.map { it.second }.filterIsInstance<UIMsg>())
    }

    @Test
    fun liveCaptureTellsTheCoreItsConfiguration() {
        // Only side 1 asks for face extraction, so every other setting is expected to be sent as
        // DISABLED.
        val side1 = Extraction(face = FaceDetection.ENABLED)
        startView().second.start(CaptureParams().apply { documentType = DocumentType.VEHICLE_REGISTRATION; addParameter(EnumParameters.SIDE_1_EXTRACTION, side1) })
        // single fails unless exactly one published UI message carries a configuration. It is read
        // without waiting, so start has published it by the time it returns.
        val sent = pipes.getValue(ComponentType.UI).published().map { ZmqProtobuf.ZMQMsg.parseFrom(it) }.single { it.hasConfiguration() }.configuration
        assertEquals(ZmqProtobuf.eDocumentType.DocumentType.VEHICLE_REGISTRATION, sent.documentType)
        // The order is side 1 codeline and face, then side 2 codeline and face.
        val sides = listOf(sent.side1Extraction.codeline, sent.side1Extraction.face, sent.side2Extraction.codeline, sent.side2Extraction.face)
        assertEquals(listOf("DISABLED", "ENABLED", "DISABLED", "DISABLED"), sides.map { it.name })
    }

    /** The host's own token (the licence grants none) from the service, and an online session on it. */
    private fun startOnline(config: OnlineConfig, params: CaptureParams = CaptureParams()): Pair<SdkManager, String> {
        Idcheckio.gatewayUrl = service.url
        val (view, manager) = startView()
        val cisManager = CisManager(view.requireContext(), OnlineContext(), manager.viewModel(), view)
        Idcheckio.realm = REALM
        // Logs in with the service's client through the CisManager's auth repository, blocking
        // until it answers. The cast fails the test on any ResultWrapper other than Success.
        val login = runBlocking { cisManager.authRepository.login(CLIENT, SECRET) }
        val token = (login as ResultWrapper.Success).value.accessToken
        // The token from the login goes to the SDK as external credentials for REALM.
        Idcheckio.setExternalCredentials(token, REALM)
        // Both sides are wired before activation: the manager holds cisManager, and cisManager
        // reports its interactions to the manager.
        manager.cisManager = cisManager
        cisManager.setInteractionListener(manager)
        // ONLINE_CONFIG is added to the given params through apply, so the caller's CaptureParams
        // object is changed as well.
        cisManager.activate(params.apply { addParameter(EnumParameters.ONLINE_CONFIG, config) }, manager)
        return manager to token
    }

    @Test
    fun onlineCaptureCreatesTheDocumentAndFileAndItsTaskIsReadBack() {
        // The token is kept so the task can be read back through CIS below.
        val token = startOnline(OnlineConfig(isReferenceDocument = true)).second
        captureBothSides(jpeg("recto.jpg", 800, 500), jpeg("verso.jpg", 800, 500))

        val online = requireNotNull(result().onlineContext)
        val document = service.documents.getValue(online.documentUid!!)
        // The service holds the document with RECTO then VERSO images, and its folder lists only
        // that document.
        assertEquals(listOf("RECTO", "VERSO"), document.images.map { it.part })
        assertEquals(listOf(document.uid), service.folders.getValue(online.folderUid!!).documentUids)

        // Set by either callback: a pair on success, the ErrorMsg on failure. A failure therefore
        // shows up as a mismatch in the assertion rather than as a timeout.
        var task: Any? = null
        CIS.getTask(token, REALM, online.taskUid!!, 0, object : CISInterface {
            override fun onCISSuccess(operationType: CISEnum, data: Any?, taskUid: String?) {
                task = operationType to (data as TaskResponse).status
            }

            override fun onCISFailed(operationType: CISEnum, error: ErrorMsg?) {
                task = error
            }
        }, RuntimeEnvironment.getApplication())
        assertEquals(CISEnum.GET_TASK to TaskStatus.ENDED, await("task") { task })
    }

    @Test
    fun withAThirdImageTheSecondSideIsStillSentAsVerso() {
        startOnline(OnlineConfig())
        val recto = jpeg("recto.jpg", 800, 500)
        coreResult(ZmqProtobufResponse.ClassInfo.DocumentType.ID, recto)
        uiMessage(IdcheckioUIMsg.PROMPT_SCAN_VERSO_SKIPABLE).commands.getValue(EnumCommand.ScanVerso).execute()
        // Three images follow the verso prompt, but only the first two are expected in the
        // document, as RECTO and VERSO.
        coreResult(ZmqProtobufResponse.ClassInfo.DocumentType.ID, recto, jpeg("verso.jpg", 800, 500), jpeg("third.jpg", 800, 500))
        val document = service.documents.getValue(requireNotNull(result().onlineContext?.documentUid))
        assertEquals(listOf("RECTO", "VERSO"), document.images.map { it.part })
    }

    @Test
    fun failedFastCheckRunsTheRetryThenANewDocument() {
        // A fast check on small images is expected to end in a retry prompt first.
        startOnline(OnlineConfig(checkType = CheckType.CHECK_FAST))
        captureBothSides(jpeg("small-recto.jpg", 200, 120), jpeg("small-verso.jpg", 200, 120))
        uiMessage(IdcheckioUIMsg.PROMPT_RETRY).commands.getValue(EnumCommand.ConfirmRetry).execute()
        // After the retry is confirmed, the failed document stays on the service and its only task
        // is FAILED.
        val failed = service.documents.values.single()
        assertEquals("FAILED", service.tasks.values.single().status)

        // The new capture is expected to create a second document rather than reuse the failed
        // one.
        captureBothSides(jpeg("recto.jpg", 800, 500), jpeg("verso.jpg", 800, 500))
        val online = requireNotNull(result().onlineContext)
        assertNotEquals(failed.uid, online.documentUid)
        assertEquals("ENDED", service.tasks.getValue(online.taskUid!!).status)
        assertEquals(2, service.documents.size)
    }

    @Test
    fun integrityRetryOfTheFirstSideSendsTheRetakenSide() {
        // An MRZ integrity check. The small first side leads to a retry prompt before any verso
        // prompt.
        startOnline(OnlineConfig(), CaptureParams().apply { addParameter(EnumParameters.INTEGRITY_CHECK, IntegrityCheck(mrz = true)) })
        coreResult(ZmqProtobufResponse.ClassInfo.DocumentType.ID, jpeg("small-recto.jpg", 200, 120))
        uiMessage(IdcheckioUIMsg.PROMPT_RETRY).commands.getValue(EnumCommand.ConfirmRetry).execute()

        // The whole capture is redone from the first side.
        captureBothSides(jpeg("recto.jpg", 800, 500), jpeg("verso.jpg", 800, 500))
        assertEquals("ENDED", service.tasks.getValue(requireNotNull(result().onlineContext?.taskUid)).status)
    }

    @Test
    fun integrityRetryOfTheSecondSideSendsTheRetakenSide() {
        startOnline(OnlineConfig(), CaptureParams().apply { addParameter(EnumParameters.INTEGRITY_CHECK, IntegrityCheck(mrz = true)) })
        val recto = jpeg("recto.jpg", 800, 500)
        // This time the retry follows the small second side.
        captureBothSides(recto, jpeg("small-verso.jpg", 200, 120))
        uiMessage(IdcheckioUIMsg.PROMPT_RETRY).commands.getValue(EnumCommand.ConfirmRetry).execute()

        // The kept recto is sent with a new verso, and no verso prompt is awaited before it.
        coreResult(ZmqProtobufResponse.ClassInfo.DocumentType.ID, recto, jpeg("verso.jpg", 800, 500))
        assertEquals("ENDED", service.tasks.getValue(requireNotNull(result().onlineContext?.taskUid)).status)
    }

    /** An online capture of a passport whose chip is read, on a device with NFC, on or off. */
    private fun startChipCapture(nfcOn: Boolean): SdkManager {
        val app = RuntimeEnvironment.getApplication()
        // The SDK's graph is made once and keeps the application of the test that made it: made
        // again, it reads this test's NFC.
        Idcheckio.initDagger(app)
        // NFC hardware and the NFC system feature are both reported before startOnline builds the
        // view, so the session sees a device with NFC.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        nfc(nfcOn)
        // readEmrtd asks for the chip to be read after the passport is captured.
        val manager = startOnline(OnlineConfig(), CaptureParams().apply { addParameter(EnumParameters.INTEGRITY_CHECK, IntegrityCheck(readEmrtd = true)) }).first
        // The passport's single side ends the scan and leads on to the chip step.
        coreResult(ZmqProtobufResponse.ClassInfo.DocumentType.PASSPORT, jpeg("passport.jpg", 800, 500))
        return manager
    }

    /**
     * Sets whether the application's default NFC adapter is enabled; the settings test calls it
     * again while the session waits.
     */
    private fun nfc(on: Boolean) = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(on)

    /** The user taps the button of the tips' sheet. */
    private fun tapTips(manager: SdkManager) =
        await("tips") { manager.activity.findViewById<View?>(R.id.idcheckio_sdk_tutorial_next)?.takeIf { it.isShown } }.performClick()

    /** The chip screen finds the chip: what the result then holds of it. */
    private fun readChip(manager: SdkManager): List<String?> {
        // The SDK opens the chip screen as a new activity. Its intent is taken from the shadow and
        // that activity is built with it.
        val intent = await("chip screen") { shadowOf(manager.activity).nextStartedActivity }
        val screen = Robolectric.buildActivity(NfcManagerActivity::class.java, intent).setup().get()
        // A mock tag offering ISO-DEP. These tests run with ChipStandIn as a shadow.
        val chip = Tag.createMockTag(byteArrayOf(1), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0)
        shadowOf(NfcAdapter.getDefaultAdapter(screen)).dispatchTagDiscovered(chip)
        val fields = result().documentFields
        // Only three fields are compared; a field the result lacks maps to null.
        return listOf("LAST_NAME", "FIRST_NAME", "DOCUMENT_NUMBER").map { fields[it] }
    }

    @Test
    @Config(shadows = [ChipStandIn::class])
    fun chipReadingEndsInTheResultWithWhatTheChipHolds() {
        assertEquals(CHIP, readChip(startChipCapture(nfcOn = true)))
    }

    @Test
    @Config(shadows = [ChipStandIn::class])
    fun withNfcOnTheTipsStartRaisesStartNfc() {
        val manager = startChipCapture(nfcOn = true)
        tapTips(manager)
        // The UI module shows the NFC display once it has both START_NFC and the chip screen's
        // NFC_READY_TO_START.
        assertEquals(CHIP, readChip(manager))
        // The NFC display flag in the view model's mask state.
        assertEquals(true, manager.viewModel().state.maskState.nfcDisplay)
    }

    @Test
    @Config(shadows = [ChipStandIn::class])
    fun withNfcOffTheTipsLeadToTheNfcSettingsAndTheChipIsReadOnceNfcIsOn() {
        // Runs twice in one test: first with NFC switched on in the settings, then with it left
        // off.
        for (turnedOn in listOf(true, false)) {
            received.clear()
            val manager = startChipCapture(nfcOn = false)
            // The NFC tips' two pages: the second one's button opens the NFC settings.
            tapTips(manager)
            tapTips(manager)
            assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(manager.activity).nextStartedActivity.action)
            nfc(turnedOn)
            // Back from the settings.
            screen.pause().resume()
            // With NFC still off, the session ends without a chip read, and the service's document
            // records false for captureOnNfcDeactivation.
            if (turnedOn) assertEquals(CHIP, readChip(manager))
            else assertEquals(false, service.documents.getValue(result().onlineContext!!.documentUid!!).captureOnNfcDeactivation)
        }
    }

    /**
     * CLIENT, SECRET and REALM match the single client the service is built with. CHIP holds the
     * last name, first names and document number expected from the chip.
     */
    private companion object {
        const val CLIENT = "thuit"
        const val SECRET = "client-secret"
        const val REALM = "demo"
        val CHIP = listOf("DURAND", "ANNE MARIE", "14XK52093")
    }
}
