/*
 * Dialog fragment that opens a platform date picker on a given day and limits it to a range. The
 * three dates go in the fragment's arguments, and the listener goes in a field that is passed to
 * the dialog when it is made.
 */
package fr.raldario.thuit.activities.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a day between a first and a last date.
 */
public class DatePicker extends DialogFragment {

    private static final String ARG_CURRENT = "current";
    private static final String ARG_MIN = "min";
    private static final String ARG_MAX = "max";

    private DatePickerDialog.OnDateSetListener mCallBack;

    /**
     * Current, min and max must all be non-null, since onCreateDialog unboxes each of them.
     */
    public static DatePicker newInstance(Date current, Date min, Date max) {
        final DatePicker picker = new DatePicker();
        final Bundle args = new Bundle();
        args.putSerializable(ARG_CURRENT, current);
        args.putSerializable(ARG_MIN, min);
        args.putSerializable(ARG_MAX, max);
        picker.setArguments(args);
        return picker;
    }

    /**
     * Must be set before the dialog is created, since the listener is handed over only at that
     * moment.
     */
    public void setCallBack(DatePickerDialog.OnDateSetListener callBack) {
        mCallBack = callBack;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The default time zone picks which year, month and day open first.
        final Calendar current = Calendar.getInstance();
        current.setTime((Date) getArguments().getSerializable(ARG_CURRENT));
        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), mCallBack,
                current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
        // Bounds in milliseconds; min is set before max.
        dialog.getDatePicker().setMinDate(((Date) getArguments().getSerializable(ARG_MIN)).getTime());
        dialog.getDatePicker().setMaxDate(((Date) getArguments().getSerializable(ARG_MAX)).getTime());
        return dialog;
    }
}
