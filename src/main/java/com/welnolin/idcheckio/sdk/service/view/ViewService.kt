package com.welnolin.idcheckio.sdk.service.view

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.welnolin.idcheckio.sdk.bean.Theme
import com.welnolin.idcheckio.sdk.component.IdcheckioView
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.module.ui.IViewSizeChanged
import com.welnolin.idcheckio.sdk.module.ui.command.Command
import com.welnolin.idcheckio.sdk.module.ui.command.IEnumCommand
import com.welnolin.idcheckio.sdk.service.camera.view.SurfaceViewRenderer
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkViewModel
import com.welnolin.idcheckio.sdk.utils.Timer
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

/**
 * The capture screen inside the SdkView's root: a main view holding the camera preview, and the
 * colour sequence of the liveness. The rest of the screen (masks, popups, tutorials) is drawn
 * from the view model's state by issue 15's view layer.
 */
@Suppress("DEPRECATION")
class ViewService internal constructor(
    rootView: FrameLayout,
    private val context: Context,
    private val viewSizeListener: IViewSizeChanged,
    private val theme: Theme,
    private val viewModel: SdkViewModel,
    private val idcheckioView: IdcheckioView
) {
    val commandList: MutableMap<IEnumCommand, Command> = hashMapOf()
    val rootView: View? = rootView
    var mainView: View? = null
        private set
    private var cameraView: View? = null
    private val handler = Handler(Looper.getMainLooper())
    private var colors: ZmqProtobuf.ShowColorSequence? = null
    private var colorsAnswer: (() -> Unit)? = null

    /** Rotation of the display, in degrees. */
    val deviceOrientation: Int
        get() = when ((context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }

    /** Adds the main view once; [orientation] is the Configuration orientation. */
    fun initView(orientation: Int) {
        val root = rootView as FrameLayout
        if (mainView == null) {
            mainView = FrameLayout(context).also {
                root.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
    }

    fun addCameraViewToLayout(view: SurfaceViewRenderer?) {
        view ?: return
        clearCamera()
        (mainView as? FrameLayout)?.addView(view, 0)
        cameraView = view
    }

    fun clearCamera() {
        cameraView?.let { (mainView as? FrameLayout)?.removeView(it) }
        cameraView = null
    }

    /** Removes the screen's views; [reason] is unused. */
    fun clearView(reason: Any?) {
        handler.removeCallbacksAndMessages(null)
        (mainView as? FrameLayout)?.removeAllViews()
        cameraView = null
    }

    /** Keeps the colour sequence; [startColors] shows it and then tells [sender]'s core it ended. */
    fun showColorsSeq(colors: ZmqProtobuf.ShowColorSequence, sender: String, msgHandler: IMsgHandler) {
        this.colors = colors
        colorsAnswer = {
            msgHandler.sendMessage(sender, ZmqProtobuf.ShowColorResponse.newBuilder().setEnded(true).setTs(Timer.getTime()).build())
        }
    }

    fun startColors() {
        val sequence = colors ?: return
        val step = sequence.durationMs.toLong().coerceAtLeast(1)
        sequence.colorsList.forEachIndexed { index, color ->
            handler.postDelayed({ mainView?.setBackgroundColor(color.toInt()) }, index * step)
        }
        handler.postDelayed({ colorsAnswer?.invoke() }, sequence.colorsCount * step)
    }

    fun resetColors() {
        mainView?.setBackgroundColor(Color.TRANSPARENT)
        colors = null
        colorsAnswer = null
    }

    /** The eMRTD part of the screen observes nothing yet. */
    fun clearEmrtdObserver() {}
}
