/*
 * Picks text colours and alpha from the system night mode, and builds PopupView descriptions for
 * the confirm and second-side popups. Both confirm builders start from confirmPopup, which sets
 * the layout, the accept and decline actions and full-width constraints. They then add their own
 * fields and recolour the popup through changeColor. createFieldsForVerso instead appends to a
 * list the caller passes in.
 */
package com.welnolin.idcheckio.sdk.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.PopupView
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkAction
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse

/**
 * Colours and popups of the SDK screens.
 */
object ViewUtils {

    /**
     * ResourcesCompat resolves the colour against the given theme where the API level supports it,
     * and without the theme on older levels.
     */
    fun getColorForId(@ColorRes id: Int, theme: Resources.Theme, resources: Resources): Int =
        ResourcesCompat.getColor(resources, id, theme)

    /** [color] with an alpha of [alpha] percent. */
    fun getColorWithApha(color: Int, alpha: Int): Int = ColorUtils.setAlphaComponent(color, alpha * 255 / 100)

    /**
     * The mask keeps only the night bits of uiMode, which also holds the UI mode type. Night off
     * and night undefined both give false.
     */
    fun isDarkModeActivated(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /**
     * Only createFieldsForVerso in dark mode uses this, as the skip button's text colour.
     */
    fun getDeclineColor(context: Context): Int = if (isDarkModeActivated(context)) Color.WHITE else Color.DKGRAY

    /**
     * Opacity is 0.6 in dark mode and fully opaque otherwise.
     */
    fun getAlpha(context: Context): Float = if (isDarkModeActivated(context)) 0.6f else 1f

    fun getValueColor(context: Context): Int = if (isDarkModeActivated(context)) Color.WHITE else Color.BLACK

    /**
     * Unlike the other colour getters, this one is the same grey in both modes.
     */
    fun getLabelColor(context: Context): Int = Color.GRAY

    /** The confirm popup of a recognised document: its class as title and its fields as text. */
    fun createPopupViewFromExtractedResult(result: ZmqProtobufResponse.ExtractResult, context: Context, primaryColor: Int, foregroundColor: Int): PopupView =
        confirmPopup(context).apply {
            // The title is the enum constant's name, so an unrecognised class shows as the text
            // UNKNOWN.
            fieldList.add(PopupView.Field(R.id.idcheckio_sdk_popup_title, PopupView.FieldsType.TITLE, result.document.classInfo.type.name, PopupView.ValueType.STRING))
            // Each field becomes one "name: value" line, e.g. two fields give "A: 1\nB: 2". A
            // document without fields gives an empty text.
            val text = result.document.fieldsList.joinToString("\n") { "${it.name}: ${it.value}" }
            fieldList.add(PopupView.Field(R.id.idcheckio_sdk_popup_content, PopupView.FieldsType.VALUE, text, PopupView.ValueType.STRING))
            changeColor(context, foregroundColor, primaryColor)
        }

    /** The confirm popup of a cropped image; the caller adds the title. */
    fun createPopupViewFromCropResults(image: ZmqProtobufResponse.Image, context: Context, primaryColor: Int, foregroundColor: Int): PopupView =
        confirmPopup(context).apply {
            // BitmapFactory.decodeFile returns null when the path can't be decoded, so the image
            // value may be null.
            fieldList.add(PopupView.Field(R.id.idcheckio_sdk_popup_image, PopupView.FieldsType.IMAGE, BitmapFactory.decodeFile(image.path), PopupView.ValueType.BITMAP))
            changeColor(context, foregroundColor, primaryColor)
        }

    /** The fields of the second-side popup; the skip button is gone when the side is mandatory. */
    fun createFieldsForVerso(fieldList: MutableList<PopupView.Field>, isSkipHidden: Boolean, primaryColor: Int, foregroundColor: Int, context: Context) {
        // The title is themed with the foreground colour and the scan button with the primary
        // colour.
        fieldList.add(PopupView.Field(R.id.idcheckio_sdk_popup_title, PopupView.FieldsType.THEMED_TEXT, R.string.idcheckio_sdk_verso_title, color = foregroundColor))
        fieldList.add(PopupView.Field(R.id.idcheckio_sdk_popup_ok, PopupView.FieldsType.BUTTON, R.string.idcheckio_sdk_verso_scan, color = primaryColor))
        // In dark mode the skip text takes the decline colour, white; otherwise it matches the
        // primary colour. GONE takes the button out of the layout instead of leaving an empty gap.
        fieldList.add(
            PopupView.Field(
                R.id.idcheckio_sdk_popup_ko, PopupView.FieldsType.ALPHA_BUTTON, R.string.idcheckio_sdk_verso_skip,
                color = primaryColor, textColor = if (isDarkModeActivated(context)) getDeclineColor(context) else primaryColor,
                visibililty = if (isSkipHidden) View.GONE else View.VISIBLE
            )
        )
    }

    /**
     * Shared base of every confirm popup: the confirm layout, the SDK actions bound to its two
     * buttons, and layout params of full width with wrapped height.
     */
    private fun confirmPopup(context: Context) = PopupView().apply {
        popupId = R.layout.idcheckio_sdk_confirm_view
        okButtonAction = SdkAction.AcceptConfirmPopup
        koButtonAction = SdkAction.DeclineConfirmPopup
        // Constraining all four sides to the parent, with the default bias, centres the
        // wrap-content popup vertically.
        cllp = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { allParents() }
    }
}
