/*
 * Builds the capture screen inside the given FrameLayout and keeps it in step with an
 * SdkViewModel. initView adds, once, an empty main view that will hold the camera preview and,
 * above it, the inflated capture layout. bind then ties each widget to a LiveData of the view
 * model, observed with the fragment view's lifecycle; most redraws read the view model's whole
 * state rather than only the emitted value. Clicks, pager moves and dialog answers go back only as
 * SdkAction dispatches, and the colour sequence runs on a main-thread handler that clearView
 * empties.
 */
package com.welnolin.idcheckio.sdk.service.view

import android.app.AlertDialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.viewpager.widget.ViewPager
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.DebugMask
import com.welnolin.idcheckio.sdk.bean.PopupView
import com.welnolin.idcheckio.sdk.bean.Theme
import com.welnolin.idcheckio.sdk.component.IdcheckioView
import com.welnolin.idcheckio.sdk.handler.IMsgHandler
import com.welnolin.idcheckio.sdk.module.ui.IViewSizeChanged
import com.welnolin.idcheckio.sdk.module.ui.command.Command
import com.welnolin.idcheckio.sdk.module.ui.command.IEnumCommand
import com.welnolin.idcheckio.sdk.service.camera.view.SurfaceViewRenderer
import com.welnolin.idcheckio.sdk.service.view.maskview.MaskView
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkAction
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkViewModel
import com.welnolin.idcheckio.sdk.service.view.mvi.state.TutorialState
import com.welnolin.idcheckio.sdk.utils.Timer
import com.welnolin.protobuf.zmqpb.ZmqProtobuf

/**
 * The capture screen inside the SdkView's root: a main view holding the camera preview, and over it
 * the screen drawn from the view model's state (mask, messages, buttons, tutorials, popups,
 * dialogs). What the user does goes back to the view model as actions.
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
    /**
     * Always the FrameLayout given to the constructor; initView relies on that cast.
     */
    val rootView: View? = rootView
    var mainView: View? = null
        private set
    /**
     * The inflated capture layout; startColors paints its background.
     */
    private var screen: View? = null
    private var cameraView: View? = null
    /**
     * Main-thread handler for the colour sequence's timed steps; clearView drops any that are
     * still pending.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var colors: ZmqProtobuf.ShowColorSequence? = null
    /**
     * Sends the end of the sequence to the core; showColorsSeq sets it and startColors runs it
     * once, after the last colour.
     */
    private var colorsAnswer: (() -> Unit)? = null
    /**
     * At most one dialog is kept: each new one dismisses the one before.
     */
    private var dialog: AlertDialog? = null
    /**
     * Orientation to restore when rotation is switched off; null while rotation is not enabled.
     */
    private var lockedOrientation: Int? = null
    private val tiltAnimator = TiltingDocumentAnimator()

    /** Rotation of the display, in degrees. */
    val deviceOrientation: Int
        get() = when ((context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation) {
            // ROTATION_0 and any unknown value give 0.
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }

    /** Adds the main view and the screen over it once; [orientation] is the Configuration orientation. */
    fun initView(orientation: Int) {
        val root = rootView as FrameLayout
        // A second call does nothing, so the screen is never stacked twice on the same root.
        if (mainView != null) return
        // A UI module made again on the same view replaces the screen of the one before.
        root.removeAllViews()
        // The main view is added first, so it lies under the screen added after it.
        mainView = FrameLayout(context).also {
            root.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // A tap on the preview asks for focus only while the metering mark is shown.
            it.setOnClickListener { if (viewModel.state.oneShotFocusState.isMeteringVisible) viewModel.dispatch(SdkAction.OnClickFocus) }
        }
        // Inflated without attaching, so its params come from the layout, then added on top.
        screen = LayoutInflater.from(context).inflate(R.layout.idcheckio_sdk_capture_view, root, false).also {
            root.addView(it)
            // The observers use the fragment view's lifecycle and stop when that view is
            // destroyed.
            bind(it, idcheckioView.viewLifecycleOwner)
        }
    }

    private fun <T> LiveData<T>.draw(owner: LifecycleOwner, block: (T) -> Unit) = observe(owner) { block(it) }

    /**
     * Throws if the layout lacks the id, so every id looked up here must exist in the capture
     * layout.
     */
    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    /**
     * GONE, not INVISIBLE: a hidden widget takes no room in the layout.
     */
    private fun View.shown(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun bind(view: View, owner: LifecycleOwner) {
        val mask = view.find<MaskView>(R.id.idcheckio_sdk_mask)
        viewModel.maskLiveData.draw(owner) { mask.state = it }
        // Both debug LiveData redraw the same full list from the state: first the quad in red with
        // id 0, only when it is visible, then the debug masks.
        val debug = {
            val quad = viewModel.state.debugQuadState.takeIf { it.isVisible }?.quad
            mask.debugQuads = listOfNotNull(quad?.let { DebugMask(0, it, Color.RED) }) + viewModel.state.debugMaskState.debugMaskList
        }
        viewModel.debugQuadLiveData.draw(owner) { debug() }
        viewModel.debugMaskLiveData.draw(owner) { debug() }
        // A null progress takes the timer off the mask.
        viewModel.timerLiveData.draw(owner) { mask.progress = if (it.isVisible) it.timerProgress else null }

        val message = view.find<TextView>(R.id.idcheckio_sdk_message)
        viewModel.messageViewLiveData.draw(owner) {
            message.shown(it.isVisible)
            message.text = it.message
            message.setBackgroundColor(it.backgroundColor)
            message.setTextColor(it.textColor)
            // Changing the params object in place does not lay the view out again, hence
            // requestLayout.
            MessageViewBiasSetter(it.forcePosition)(message.layoutParams as ConstraintLayout.LayoutParams)
            message.requestLayout()
        }
        val qaStep = view.find<TextView>(R.id.idcheckio_sdk_qa_step)
        // A null message leaves the previous text in place.
        viewModel.qaStepLiveData.draw(owner) { s -> qaStep.shown(s.isVisible); s.message?.let { qaStep.setText(it) } }
        val debugText = view.find<TextView>(R.id.idcheckio_sdk_debug_text)
        viewModel.debugTextLiveData.draw(owner) { debugText.shown(it.text != null); debugText.text = it.text }

        view.find<Button>(R.id.idcheckio_sdk_close).setOnClickListener {
            viewModel.dispatch(
                when {
                    // NFC loading takes precedence over the quit confirmation, and Back is sent
                    // only when neither holds.
                    viewModel.state.emrtdState.isLoadingVisible -> SdkAction.NfcBackPressed
                    viewModel.state.actionState.isConfirmAbortActivated -> SdkAction.ShowQuitConfirmation
                    else -> SdkAction.Back
                }
            )
        }
        val flash = view.find<Button>(R.id.idcheckio_sdk_flash)
        flash.setOnClickListener { viewModel.dispatch(SdkAction.SwitchFlash) }
        // isSelected gives the button its pressed look while the torch is on.
        viewModel.torchLiveData.draw(owner) { flash.shown(it.isVisible); flash.isSelected = it.isFlashPressed }
        val manual = view.find<Button>(R.id.idcheckio_sdk_manual)
        manual.setOnClickListener { viewModel.dispatch(SdkAction.ManualButtonClick) }
        viewModel.manualButtonLiveData.draw(owner) { manual.shown(it.isVisible) }

        bindHexagons(view, owner)
        bindCustomMessages(view, owner)
        bindLoadingAndTutorial(view, owner)
        bindAdjustCrop(view, owner)

        val emrtd = view.find<ProgressBar>(R.id.idcheckio_sdk_emrtd_progress)
        viewModel.emrtdLiveData.draw(owner) {
            emrtd.shown(it.isLoadingVisible)
            // The bar's max is at least 1: with no files it gets 1 instead of 0.
            emrtd.max = it.totalFiles.coerceAtLeast(1)
            emrtd.progress = it.currentPosition
            emrtd.progressTintList = ColorStateList.valueOf(it.color)
            // Every emission with this flag set opens the quit dialog again, dismissing any dialog
            // already shown.
            if (it.showBackConfirmation) showQuitConfirmation()
        }
        val tilt = view.find<ImageView>(R.id.idcheckio_sdk_tilt)
        viewModel.tiltDocumentAnimationLiveData.draw(owner) {
            // Stop takes precedence over fade-out, and fade-out over show; a state with none of
            // them changes nothing.
            when {
                it.stopAtNextFrame -> { tiltAnimator.stopAnimationNow(tilt); tilt.shown(false) }
                it.fadeOut -> tiltAnimator.startFadeOutAndEndRotation(tilt)
                it.isVisible -> {
                    tilt.setImageBitmap(it.bitmap)
                    tilt.shown(true)
                    if (tiltAnimator.canStartAnimation(tilt, it.animationType)) tiltAnimator.startAnimation(context.resources, tilt, it.animationType)
                }
            }
        }
        viewModel.rotationLiveData.draw(owner) {
            // Without an activity the emission is ignored and no orientation is remembered.
            val activity = idcheckioView.activity ?: return@draw
            if (it.isEnabled) {
                // Enabling remembers the state's orientation and lets the sensor rotate the
                // screen; disabling restores that orientation once and forgets it, so a second
                // disable does nothing.
                lockedOrientation = it.orientation
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            } else lockedOrientation?.let { locked -> activity.requestedOrientation = locked; lockedOrientation = null }
        }
        bindPopupAndDialogs(view, owner)
    }

    private fun bindHexagons(view: View, owner: LifecycleOwner) {
        val target = view.find<ImageView>(R.id.idcheckio_sdk_hexagone_target)
        viewModel.imageCropLiveData.draw(owner) {
            target.shown(it.isVisible)
            // The same scale on both axes keeps the hexagon's shape.
            target.translationX = it.dx; target.translationY = it.dy
            target.scaleX = it.scale; target.scaleY = it.scale
        }
        val face = view.find<ImageView>(R.id.idcheckio_sdk_hexagone_face)
        viewModel.faceCropLiveData.draw(owner) {
            face.shown(it.isVisible)
            face.setColorFilter(it.color)
            face.translationX = it.dx; face.translationY = it.dy
            face.scaleX = it.scale; face.scaleY = it.scale
        }
    }

    /** The core's texts, each in its corner or side of the screen, and its button. */
    private fun bindCustomMessages(view: View, owner: LifecycleOwner) {
        val layer = view.find<FrameLayout>(R.id.idcheckio_sdk_custom_messages)
        val button = view.find<Button>(R.id.idcheckio_sdk_custom_button)
        button.setOnClickListener { viewModel.dispatch(SdkAction.CustomButtonClick) }
        // Rebuilds the whole layer from the state each time, so either LiveData gives the same
        // picture; maskColor is a colour resource, and the layer is tinted only while the custom
        // mask is visible.
        val draw = {
            val s = viewModel.state.customUiMessageState
            layer.setBackgroundColor(if (viewModel.state.customMaskState.isVisible) ContextCompat.getColor(context, s.maskColor) else Color.TRANSPARENT)
            layer.removeAllViews()
            if (!s.shouldClearCustomMessage) s.messageList.forEach { m ->
                val h = when (m.hAlign) {
                    // Values other than LEFT/RIGHT and TOP/BOTTOM centre the text on that axis;
                    // the two gravities are or-ed into one.
                    ZmqProtobuf.UICustomMessage.HorizontalAlign.LEFT -> Gravity.START
                    ZmqProtobuf.UICustomMessage.HorizontalAlign.RIGHT -> Gravity.END
                    else -> Gravity.CENTER_HORIZONTAL
                }
                val v = when (m.vAlign) {
                    ZmqProtobuf.UICustomMessage.VerticalAlign.TOP -> Gravity.TOP
                    ZmqProtobuf.UICustomMessage.VerticalAlign.BOTTOM -> Gravity.BOTTOM
                    else -> Gravity.CENTER_VERTICAL
                }
                layer.addView(TextView(context).apply {
                    // The core may give the text an id of its own.
                    m.idTextView?.let { id = it }
                    text = m.text
                    setTextColor(Color.WHITE)
                    // A size of 0 or less keeps the default; otherwise the size is in sp.
                    if (m.fontSize > 0) textSize = m.fontSize.toFloat()
                }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, h or v))
            }
            button.shown(s.isCustomButtonVisible)
            button.text = s.customButtonText
            button.backgroundTintList = ColorStateList.valueOf(s.customButtonColor.takeIf { it != 0 } ?: viewModel.primaryColor)
        }
        // Both observers call the same draw. A custom button colour of 0 means the view model's
        // primary colour.
        viewModel.customUiMessageLiveData.draw(owner) { draw() }
        viewModel.customMaskLiveData.draw(owner) { draw() }
    }

    /** The spinner, and the sheet of tutorial pages or tips. */
    private fun bindLoadingAndTutorial(view: View, owner: LifecycleOwner) {
        val loading = view.find<View>(R.id.idcheckio_sdk_loading)
        val sheet = view.find<View>(R.id.idcheckio_sdk_tutorial)
        val title = view.find<TextView>(R.id.idcheckio_sdk_tutorial_sheet_title)
        val pager = view.find<ViewPager>(R.id.idcheckio_sdk_tutorial_pager)
        val next = view.find<Button>(R.id.idcheckio_sdk_tutorial_next)
        // Local state shared by the listeners below and rewritten on every loading emission: the
        // pages shown, and whether they form a tutorial rather than tips.
        var pages: List<Tutorial> = emptyList()
        var tutorial = false
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // showPage moves the pager, which fires this listener too; the index check keeps
                // that move from being sent back as a page change.
                if (tutorial && position != viewModel.state.tutorialState.currentIndex) viewModel.dispatch(SdkAction.ChangePage(position))
            }
        })
        next.setOnClickListener {
            // Before the last tutorial page this moves on; for tips, or on the last page, it hides
            // the sheet.
            if (tutorial && pager.currentItem < pages.size - 1) viewModel.dispatch(SdkAction.NextPage)
            else {
                // Hiding the sheet redraws it as no tutorial: what it showed is read first.
                val ending = tutorial
                viewModel.dispatch(SdkAction.HideBottomSheet)
                if (ending) viewModel.dispatch(SdkAction.HideTutorial)
            }
        }
        // Clamps the index: with 3 pages, 5 shows page 2, and with no pages it shows 0. The button
        // reads next only inside a tutorial before its last page.
        val showPage = { index: Int ->
            pager.currentItem = index.coerceIn(0, (pages.size - 1).coerceAtLeast(0))
            next.setText(if (tutorial && pager.currentItem < pages.size - 1) R.string.idcheckio_sdk_common_next else R.string.idcheckio_sdk_tutorial_start)
        }
        viewModel.loadingLiveData.draw(owner) { s ->
            val child = s.child
            // The spinner and the sheet never show together: when there is a child, the sheet
            // shows instead.
            loading.shown(s.isVisible && child == null)
            sheet.shown(child != null)
            // Tutorial state counts only when the child is a TutorialState.
            val ts = viewModel.state.tutorialState.takeIf { child is TutorialState }
            tutorial = ts?.tutorialList?.isNotEmpty() == true
            // A Tutorial child is a single page; a TutorialState gives its tutorial list, or its
            // bottom-sheet tips when that list is empty.
            pages = when {
                child is Tutorial -> listOf(child)
                ts == null -> emptyList()
                tutorial -> ts.tutorialList
                else -> ts.arrayBottomSheetTutorial
            }
            // The title resource and, for tips only, the intro text, one per line.
            title.text = listOfNotNull(s.titleId, ts?.bottomSheetIntroText?.takeIf { !tutorial }).joinToString("\n") { context.getString(it) }
            // A new adapter on every emission resets the pager, so the page is set again just
            // after.
            pager.adapter = TutorialPagerAdapter(pages.toTypedArray())
            next.backgroundTintList = ColorStateList.valueOf(viewModel.state.tutorialState.color)
            // ts is non-null whenever tutorial is true; tips open on their selected step, else on
            // 0.
            showPage(if (tutorial) ts!!.currentIndex else ts?.selectedArrayBottomSheetTutorialStep ?: 0)
        }
        // Page moves from the state apply only to a tutorial.
        viewModel.tutorialLiveData.draw(owner) { if (tutorial) showPage(it.currentIndex) }
    }

    /** The crop the core proposes, to accept or to refuse. */
    private fun bindAdjustCrop(view: View, owner: LifecycleOwner) {
        val layer = view.find<View>(R.id.idcheckio_sdk_adjust_crop)
        val image = view.find<ImageView>(R.id.idcheckio_sdk_adjust_crop_image)
        view.find<View>(R.id.idcheckio_sdk_adjust_crop_ok).setOnClickListener {
            // OK does nothing until a mask is proposed.
            viewModel.state.adjustCropState.fidMask?.let { viewModel.dispatch(SdkAction.AcceptAdjustCrop(it)) }
        }
        view.find<View>(R.id.idcheckio_sdk_adjust_crop_ko).setOnClickListener { viewModel.dispatch(SdkAction.DeclineAdjustCrop) }
        viewModel.adjustCropLiveData.draw(owner) { layer.shown(it.isAdjustCropVisible); image.setImageBitmap(it.image) }
    }

    private fun bindPopupAndDialogs(view: View, owner: LifecycleOwner) {
        val layer = view.find<ConstraintLayout>(R.id.idcheckio_sdk_popup)
        viewModel.popupLiveData.draw(owner) { popup ->
            layer.removeAllViews()
            // The empty PopupView is "no popup": it has no layout.
            val layout = runCatching { popup.popupId }.getOrNull()
            // Any exception while reading the layout counts as no popup and hides the layer.
            layer.shown(layout != null)
            layout ?: return@draw
            val content = LayoutInflater.from(context).inflate(layout, layer, false)
            popup.backgroundColor?.let { content.setBackgroundColor(it) }
            popup.backgroundPopupId?.let { content.setBackgroundResource(it) }
            // A field whose view is not in the layout is skipped.
            popup.fieldList.forEach { fill(content.findViewById(it.id) ?: return@forEach, it) }
            content.findViewById<View>(R.id.idcheckio_sdk_popup_ok)?.setOnClickListener { viewModel.dispatch(popup.okButtonAction) }
            // The KO action is optional in the same way as the layout.
            runCatching { popup.koButtonAction }.getOrNull()?.let { ko ->
                content.findViewById<View>(R.id.idcheckio_sdk_popup_ko)?.setOnClickListener { viewModel.dispatch(ko) }
            }
            // The popup carries its own constraint params.
            layer.addView(content, popup.cllp)
        }
        viewModel.dialogLivaData.draw(owner) {
            // Every emission first drops the dialog on screen; the quit confirmation takes
            // precedence over the generic dialog.
            dialog?.dismiss()
            dialog = null
            if (it.isQuitConfirmationVisible) showQuitConfirmation()
            else if (it.isVisible) dialog = AlertDialog.Builder(context)
                .setTitle(it.title)
                .setMessage(it.message)
                .setCancelable(false)
                .setPositiveButton(it.button1Text.orEmpty()) { _, _ -> viewModel.dispatch(SdkAction.DialogButtonClick(true, Timer.getTime(), null)) }
                .apply {
                    // The second button exists only when it has text; each answer carries true for
                    // the first button or false for the second, with the click time.
                    if (!it.button2Text.isNullOrEmpty()) setNegativeButton(it.button2Text) { _, _ ->
                        viewModel.dispatch(SdkAction.DialogButtonClick(false, Timer.getTime(), null))
                    }
                }
                .show()
        }
    }

    private fun showQuitConfirmation() {
        dialog?.dismiss()
        // OK hides the confirmation before going back; cancel only hides it.
        dialog = AlertDialog.Builder(context)
            .setMessage(R.string.idcheckio_sdk_quit_message)
            .setPositiveButton(android.R.string.ok) { _, _ -> viewModel.dispatch(SdkAction.HideQuitConfirmation); viewModel.dispatch(SdkAction.Back) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> viewModel.dispatch(SdkAction.HideQuitConfirmation) }
            .show()
    }

    /** Puts one popup field in its view: its value, colours, alpha and visibility. */
    private fun fill(view: View, field: PopupView.Field) {
        val value = field.value
        when (field.valueType) {
            // A resource id becomes an image on an ImageView and text on other TextViews; a value
            // of the wrong type is ignored.
            PopupView.ValueType.RESSOURCE -> (value as? Int)?.let { if (view is ImageView) view.setImageResource(it) else (view as? TextView)?.setText(it) }
            PopupView.ValueType.STRING -> (view as? TextView)?.text = value as? String
            PopupView.ValueType.BITMAP -> (view as? ImageView)?.setImageBitmap(value as? Bitmap)
            PopupView.ValueType.COLOR -> (value as? Int)?.let { view.setBackgroundColor(it) }
        }
        val color = field.color
        when {
            color == null -> {}
            // Button is checked before TextView because every Button is a TextView. An
            // ALPHA_BUTTON field only gets a text colour, with textColor before color, and other
            // buttons default to white text.
            field.fieldsType == PopupView.FieldsType.ALPHA_BUTTON -> (view as? TextView)?.setTextColor(field.textColor ?: color)
            view is Button -> { view.backgroundTintList = ColorStateList.valueOf(color); view.setTextColor(field.textColor ?: Color.WHITE) }
            view is ImageView -> view.setColorFilter(color)
            view is TextView -> view.setTextColor(color)
        }
        // Alpha is set only when given; visibility always comes from the field.
        field.alpha?.let { view.alpha = it }
        view.visibility = field.visibililty
    }

    fun addCameraViewToLayout(view: SurfaceViewRenderer?) {
        view ?: return
        // Any camera view already there is removed first; the new one goes at index 0, behind the
        // main view's other children.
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
        // Pending colour steps and the end message are dropped.
        handler.removeCallbacksAndMessages(null)
        dialog?.dismiss()
        dialog = null
        (mainView as? FrameLayout)?.removeAllViews()
        (screen?.parent as? ViewGroup)?.removeView(screen)
        // The camera view went out with the main view's children.
        cameraView = null
    }

    /** Keeps the colour sequence; [startColors] shows it over the preview and then tells [sender]'s core it ended. */
    fun showColorsSeq(colors: ZmqProtobuf.ShowColorSequence, sender: String, msgHandler: IMsgHandler) {
        this.colors = colors
        colorsAnswer = {
            msgHandler.sendMessage(sender, ZmqProtobuf.ShowColorResponse.newBuilder().setEnded(true).setTs(Timer.getTime()).build())
        }
    }

    fun startColors() {
        val sequence = colors ?: return
        // Each colour lasts durationMs, at least 1: with 3 colours and 500 ms they show at 0, 500
        // and 1000 ms, and the end is sent at 1500 ms.
        val step = sequence.durationMs.toLong().coerceAtLeast(1)
        sequence.colorsList.forEachIndexed { index, color ->
            handler.postDelayed({ screen?.setBackgroundColor(color.toInt()) }, index * step)
        }
        // colorsCount is the size of colorsList, so the end comes one step after the last colour.
        handler.postDelayed({ colorsAnswer?.invoke() }, sequence.colorsCount * step)
    }

    fun resetColors() {
        // Clears the painted colour and forgets the sequence, so startColors does nothing until
        // showColorsSeq is called again.
        screen?.setBackgroundColor(Color.TRANSPARENT)
        colors = null
        colorsAnswer = null
    }

    /** Stops drawing the chip reading's progress. */
    fun clearEmrtdObserver() {
        // Removes every observer that this owner has on the chip progress; when there is no view
        // owner, nothing is removed.
        viewModel.emrtdLiveData.removeObservers(idcheckioView.viewLifecycleOwnerLiveData.value ?: return)
    }
}
