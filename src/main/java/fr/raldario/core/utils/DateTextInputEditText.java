package fr.raldario.core.utils;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

/**
 * A text field for a date: it opens the keyboard's date layout.
 */
public class DateTextInputEditText extends TextInputEditText {

    public DateTextInputEditText(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
        setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
    }
}
