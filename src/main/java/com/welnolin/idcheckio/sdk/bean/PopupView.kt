/*
 * Describes one popup: its id, optional background resource or colour, layout params, two actions
 * and a list of fields. updateAlpha and changeColor rewrite the fields in place to match the
 * current appearance given by the Context and the passed colours. Both methods only mutate the
 * Field objects already in fieldList, so call them after the list is filled.
 */
package com.welnolin.idcheckio.sdk.bean

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkAction
import com.welnolin.idcheckio.sdk.utils.ViewUtils
import kotlin.properties.Delegates

class PopupView {
    /**
     * popupId, cllp and both actions use Delegates.notNull, so reading any of them before it is
     * assigned throws IllegalStateException.
     */
    var popupId : Int by Delegates.notNull()
    var backgroundPopupId : Int? = null
    var backgroundColor : Int? = null
    var cllp : ConstraintLayout.LayoutParams by Delegates.notNull()
    var fieldList : MutableList<Field> = mutableListOf()
    var okButtonAction : SdkAction by Delegates.notNull()
    var koButtonAction : SdkAction by Delegates.notNull()

    /**
     * Only fields that already carry an alpha are overwritten. A null alpha stays null, so a field
     * opts in by starting with any non-null value.
     */
    fun updateAlpha(context: Context) {
        for (field in fieldList) {
            if (field.alpha != null) {
                field.alpha = ViewUtils.getAlpha(context)
            }
        }
    }

    fun changeColor(context: Context, foregroundColor: Int, primaryColor: Int) {
        for (field in fieldList) {
            // TITLE, IMAGE and fields with a null type fall to else and keep their colours.
            when(field.fieldsType) {
                FieldsType.VALUE -> field.color = ViewUtils.getValueColor(context)
                FieldsType.LABEL -> field.color = ViewUtils.getLabelColor(context)
                FieldsType.THEMED_TEXT -> field.color = foregroundColor
                FieldsType.ALPHA_BUTTON -> {
                    // In dark mode the ALPHA_BUTTON text uses the decline colour. Otherwise it
                    // uses primaryColor. Its color is primaryColor either way.
                    field.textColor = if (ViewUtils.isDarkModeActivated(context)) {
                        ViewUtils.getDeclineColor(context)
                    } else primaryColor
                    field.color = primaryColor
                }
                FieldsType.THEMED_IMAGE -> field.color = foregroundColor
                FieldsType.HEADER, FieldsType.BUTTON -> field.color = primaryColor
                else -> {}
            }
        }
    }


    /**
     * color, textColor and alpha are var so updateAlpha and changeColor can change them on the
     * instances held in fieldList.
     */
    data class Field (val id: Int,
                      val fieldsType: FieldsType? = null,
                      val value: Any? = null,
                      val valueType : ValueType = ValueType.RESSOURCE,
                      var color : Int? = null,
                      var textColor : Int? = null,
                      var alpha : Float? = null,
                      val visibililty : Int = View.VISIBLE
    )

    enum class FieldsType {
        BUTTON,
        ALPHA_BUTTON,
        TITLE,
        VALUE,
        LABEL,
        THEMED_TEXT,
        IMAGE,
        THEMED_IMAGE,
        HEADER
    }

    enum class ValueType {RESSOURCE, COLOR, BITMAP, STRING}
}
