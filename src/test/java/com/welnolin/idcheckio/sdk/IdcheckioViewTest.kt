/*
 * Exercises the SDK's capture screen under Robolectric. start builds an IdcheckioView on a
 * FragmentActivity with a back camera, starts the shared message handler over one SdkPipe per
 * component and begins an ID capture. Each test then delivers core messages as protobuf on a pipe
 * and checks three things: what the screen shows, what the SDK publishes back and what the host
 * listener receives. Views count only while shown, and await polls the main looper until a probe
 * gives a value.
 */
package com.welnolin.idcheckio.sdk

import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.welnolin.android.sdkapi.ComponentType
import com.welnolin.android.sdkapi.SdkPipe
import com.welnolin.android.sdkapi.SdkPipeWithImagePublisher
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.component.IdcheckioView
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.service.camera.view.SurfaceViewRenderer
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * The SDK's own capture screen: an IdcheckioView on an activity whose SdkManager is started
 * directly (the licence stays refused), the core played on the stand-in pipes.
 */
@RunWith(RobolectricTestRunner::class)
class IdcheckioViewTest {

    /**
     * Rebuilt by start; the camera's pipe can publish images.
     */
    private lateinit var pipes: Map<ComponentType, SdkPipe>
    /**
     * The fragment's root view, where shown looks up ids and views walks the tree.
     */
    private lateinit var screen: View
    private val received = mutableListOf<Pair<IdcheckioInteraction, Any?>>()

    /**
     * Only the handler is stopped here; the next start clears its listeners.
     */
    @After
    fun tearDown() = Idcheckio.msgHandler.stop()

    private fun start(): IdcheckioView {
        // Sessions of other tests may have left their listeners on the shared message handler.
        Idcheckio.msgHandler.clearListeners()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            shadowOf(it).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        }
        // Camera "0", back-facing at the FULL hardware level, the id the preview test requests.
        shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        val view = IdcheckioView.Builder().listener(object : IdcheckioInteractionInterface {
            override fun onIdcheckioInteraction(interaction: IdcheckioInteraction, data: Any?) {
                received += interaction to data
            }
        }).build()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, view).commitNow()
        idle()
        screen = view.requireView()
        // There is no NFC pipe here; every type but CAMERA gets a plain SdkPipe.
        pipes = ComponentType.values().associateWith { if (it == ComponentType.CAMERA) SdkPipeWithImagePublisher(it) else SdkPipe(it) }
        // Keys are the types' lowercase names.
        Idcheckio.msgHandler.start(HashMap(pipes.mapKeys { it.key.name.lowercase() }))
        // The capture starts after the handler runs over the pipes.
        requireNotNull(view.sdkManager).start(CaptureParams().apply { documentType = DocumentType.ID })
        return view
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : Any> await(what: String, probe: () -> T?): T {
        // 500 polls with 10 ms sleeps, about 5 seconds before failing with everything received.
        repeat(500) {
            idle()
            probe()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no $what; received $received")
    }

    /**
     * Sends a built message to the SDK as bytes on that component's pipe.
     */
    private fun core(type: ComponentType, message: ZmqProtobuf.ZMQMsg.Builder) = pipes.getValue(type).deliver(message.build().toByteArray())

    /**
     * Every message the SDK has published on that pipe so far, parsed back.
     */
    private fun sent(type: ComponentType) = pipes.getValue(type).published().map { ZmqProtobuf.ZMQMsg.parseFrom(it) }

    /**
     * Depth-first: the view itself, then each child's subtree in child order.
     */
    private fun views(v: View): Sequence<View> =
        sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    /**
     * Null when the id is absent, or when the view or any of its parents is not shown.
     */
    private fun shown(id: Int): View? = screen.findViewById<View>(id)?.takeIf { it.isShown }

    /**
     * Waits until the view is shown. The cast fails the test if the shown view is not a TextView.
     */
    private fun text(id: Int) = await("view $id") { shown(id) as TextView? }.text.toString()

    /**
     * Fails at once if the view is not shown, then idles so the work posted by the click runs.
     */
    private fun click(id: Int) = requireNotNull(shown(id)) { "view $id not shown" }.performClick().also { idle() }

    /**
     * A document of the given class type with one LAST_NAME field, used by the confirm and result
     * tests.
     */
    private fun document(type: ZmqProtobufResponse.ClassInfo.DocumentType) = ZmqProtobufResponse.Document.newBuilder()
        .setClassInfo(ZmqProtobufResponse.ClassInfo.newBuilder().setType(type))
        .addFields(ZmqProtobufResponse.DocumentField.newBuilder().setName("LAST_NAME").setValue("MARTIN"))

    @Test
    fun cameraPreviewAndTheCoresGuidanceAreShown() {
        start()
        // The core asks for camera "0"; the SDK is expected to answer ok on the camera pipe.
        core(ComponentType.CAMERA, ZmqProtobuf.ZMQMsg.newBuilder().setCameraRequest(ZmqProtobuf.CameraRequest.newBuilder().setId("0")))
        assertTrue(await("camera response") { sent(ComponentType.CAMERA).lastOrNull { it.hasCameraResponse() } }.cameraResponse.ok)
        // The SDK is expected to have added a SurfaceViewRenderer to the screen after the camera
        // request.
        val preview = await("preview") { views(screen).filterIsInstance<SurfaceViewRenderer>().firstOrNull() }
        assertTrue(preview.isShown)
        // Robolectric draws no texture view: the preview's texture is handed over as Android would.
        preview.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 640, 480)
        core(ComponentType.CAMERA, ZmqProtobuf.ZMQMsg.newBuilder().setRequest(ZmqProtobuf.Request.newBuilder().setKind(ZmqProtobuf.Request.Kind.TAKE_PICTURE)))
        // A video request with audio. The answer is expected to echo action id 7 with ok false and
        // a reason about sound recording.
        val video = ZmqProtobuf.StartAudioVideoCapture.newBuilder().setVideoActionId(7).setWithAudio(true)
        core(ComponentType.CAMERA, ZmqProtobuf.ZMQMsg.newBuilder().setStartAV(video))
        val refused = await("video answer") { sent(ComponentType.CAMERA).lastOrNull { it.hasStartAVResponse() } }.startAVResponse
        assertEquals(listOf(7, false, "No sound recording"), listOf(refused.videoActionId, refused.ok, refused.reason))

        val guidance = ZmqProtobuf.UIMessage.newBuilder().setKind(ZmqProtobuf.UIMessage.Kind.IMAGE_BLUR)
        core(ComponentType.UI, ZmqProtobuf.ZMQMsg.newBuilder().setUiMessage(guidance))
        assertEquals("The image is blurry", text(R.id.idcheckio_sdk_message))
        // The same builder is reused with kind CLEAR, which is expected to hide the message view.
        core(ComponentType.UI, ZmqProtobuf.ZMQMsg.newBuilder().setUiMessage(guidance.setKind(ZmqProtobuf.UIMessage.Kind.CLEAR)))
        // Gives true once the message view is gone or hidden, since await stops only on a non-null
        // value.
        await("message cleared") { if (shown(R.id.idcheckio_sdk_message) == null) true else null }
    }

    @Test
    fun laterConfigurationChangesAfterARequestedRotationLeaveItDone() {
        val view = start()
        var done = 0
        view.requestOrientationChange(false) { done++ }
        val landscape = Configuration(view.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        view.onConfigurationChanged(landscape)
        // Night mode switched on, still in landscape.
        view.onConfigurationChanged(Configuration(landscape).apply { uiMode = Configuration.UI_MODE_TYPE_NORMAL or Configuration.UI_MODE_NIGHT_YES })
        // Two configuration changes follow one rotation request, and the callback is expected to
        // run only once, not again on the night-mode change.
        assertEquals(1, done)
    }

    @Test
    fun tutorialPagesEndInTheCoresAnswer() {
        start()
        core(ComponentType.UI, ZmqProtobuf.ZMQMsg.newBuilder().setTutorial(ZmqProtobuf.ShowLivenessTutorial.newBuilder().setId("face+colors")))
        // A two-page tutorial: the button reads Next, then Start on the last page.
        assertEquals("Put your face in the circle", text(R.id.idcheckio_sdk_tutorial_title))
        assertEquals("Next", text(R.id.idcheckio_sdk_tutorial_next))
        click(R.id.idcheckio_sdk_tutorial_next)
        assertEquals("Start", text(R.id.idcheckio_sdk_tutorial_next))
        click(R.id.idcheckio_sdk_tutorial_next)
        assertEquals(null, shown(R.id.idcheckio_sdk_tutorial))
        // Exactly one tutorial response is sent, once the last page closes.
        assertEquals(1, sent(ComponentType.UI).count { it.hasTutorialResponse() })
    }

    @Test
    fun confirmPopupButtonsAnswerTheCore() {
        start()
        val recognised = ZmqProtobuf.ConfirmData.newBuilder()
            .setExtractResult(ZmqProtobufResponse.ExtractResult.newBuilder().setDocument(document(ZmqProtobufResponse.ClassInfo.DocumentType.ID)))
        core(ComponentType.UI, ZmqProtobuf.ZMQMsg.newBuilder().setConfirm(ZmqProtobuf.ConfirmRequest.newBuilder().setData(recognised)))
        // The popup title is the document's class type, and its content lists the fields as "name:
        // value".
        assertEquals("ID", text(R.id.idcheckio_sdk_popup_title))
        assertEquals("LAST_NAME: MARTIN", text(R.id.idcheckio_sdk_popup_content))
        click(R.id.idcheckio_sdk_popup_ok)
        assertEquals(null, shown(R.id.idcheckio_sdk_popup))

        // Not recognised: the crop is shown with its status, and declined.
        val blurred = ZmqProtobuf.ConfirmData.newBuilder().setCropResult(
            ZmqProtobufResponse.SmartCropResult.newBuilder().setImageStatus(ZmqProtobufResponse.SmartCropResult.ImageStatus.IMAGE_BLUR)
        )
        core(ComponentType.UI, ZmqProtobuf.ZMQMsg.newBuilder().setConfirm(ZmqProtobuf.ConfirmRequest.newBuilder().setData(blurred)))
        assertEquals("The picture is blurry", text(R.id.idcheckio_sdk_popup_title))
        click(R.id.idcheckio_sdk_popup_ko)
        // The first popup was accepted and the second declined, so the two confirm responses are
        // expected in that order as true then false.
        assertEquals(listOf(true, false), sent(ComponentType.UI).filter { it.hasConfirmResponse() }.map { it.confirmResponse.accepted })
    }

    @Test
    fun versoPopupSkipEndsOnTheFirstSide() {
        start()
        val result = ZmqProtobufResponse.Result.newBuilder().setSource(ZmqProtobufResponse.Image.newBuilder().setPath("/recto.jpg"))
            .setExtractResult(ZmqProtobufResponse.ExtractResult.newBuilder().setDocument(document(ZmqProtobufResponse.ClassInfo.DocumentType.ID)))
        core(ComponentType.UI, ZmqProtobuf.ZMQMsg.newBuilder().setProcessingResult(ZmqProtobufResponse.FinalProcessingResults.newBuilder().addResults(result)))
        // A one-side ID result brings the prompt for the other side.
        assertEquals("Scan the other side of the document?", text(R.id.idcheckio_sdk_popup_title))
        // Declining the prompt ends the capture with a result holding only the recto image.
        click(R.id.idcheckio_sdk_popup_ko)
        val end = await("result") { received.firstOrNull { it.first == IdcheckioInteraction.RESULT }?.second as IdcheckioResult? }
        assertEquals(listOf("/recto.jpg"), end.images.map { it.source })
    }
}
