/*
 * Lays out a label above a spinner in a vertical LinearLayout, both created in the constructor.
 * The label text comes from android:text in the layout attributes. Callers fill the spinner
 * through getSpinner and listen through setOnItemChosenListener, which forwards the spinner's
 * selection callbacks and adds this compound view to each.
 */
package fr.raldario.core.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * A spinner under a small label. The label is the layout's android:text; the choices go through
 * getSpinner(), and the choice made through the OnItemChosenListener.
 */
public class FloatLabelSpinner extends LinearLayout {

    private final Spinner mSpinner;

    public FloatLabelSpinner(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
        setOrientation(VERTICAL);
        TextView label = new TextView(pContext);
        // Asks for the single android:text attribute, so it sits at index 0; when the layout does
        // not set it, getText gives null and the label stays empty.
        TypedArray array = pContext.obtainStyledAttributes(pAttrs, new int[]{android.R.attr.text});
        label.setText(array.getText(0));
        // A TypedArray must be recycled once read; the text was already copied into the label.
        array.recycle();
        mSpinner = new Spinner(pContext);
        // Added before the spinner so the vertical layout shows the label on top.
        addView(label);
        addView(mSpinner);
    }

    public Spinner getSpinner() {
        return mSpinner;
    }

    /**
     * Sets the spinner's one selection listener, replacing any set directly on getSpinner().
     */
    public void setOnItemChosenListener(final OnItemChosenListener pListener) {
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> pParent, View pView, int pPosition, long pId) {
                pListener.onItemChosen(FloatLabelSpinner.this, pParent, pView, pPosition, pId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> pParent) {
                pListener.onNothingChosen(FloatLabelSpinner.this, pParent);
            }
        });
    }

    public interface OnItemChosenListener {
        /**
         * pLabelSpinner is this FloatLabelSpinner, so one listener can tell several of them apart.
         */
        void onItemChosen(View pLabelSpinner, AdapterView<?> pAdapterView, View pItemView, int pPosition, long pId);

        void onNothingChosen(View pLabelSpinner, AdapterView<?> pAdapterView);
    }
}
