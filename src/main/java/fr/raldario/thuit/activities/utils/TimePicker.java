/*
 * Dialog fragment that asks for an hour and minute on the day of a given date. It rebuilds that
 * date with the new time and calls the listener only when the result lies between min and max,
 * both included.
 */
package fr.raldario.thuit.activities.utils;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a time of the current date's day. A time that puts the date before the first or after the
 * last date is refused: the callback is not called.
 */
public class TimePicker extends DialogFragment {

    private static final String ARG_CURRENT = "current";
    private static final String ARG_MIN = "min";
    private static final String ARG_MAX = "max";

    private OnTimeSetListener mCallBack;

    /**
     * The second is always reported as 0.
     */
    public interface OnTimeSetListener {
        void onTimeSet(View view, int hourOfDay, int minute, int second);
    }

    /**
     * All three dates must be non-null: current is read on creation, and min and max on each time
     * set.
     */
    public static TimePicker newInstance(Date current, Date min, Date max) {
        final TimePicker picker = new TimePicker();
        final Bundle args = new Bundle();
        args.putSerializable(ARG_CURRENT, current);
        args.putSerializable(ARG_MIN, min);
        args.putSerializable(ARG_MAX, max);
        picker.setArguments(args);
        return picker;
    }

    public void setCallBack(OnTimeSetListener callBack) {
        mCallBack = callBack;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar current = Calendar.getInstance();
        current.setTime((Date) getArguments().getSerializable(ARG_CURRENT));
        // Uses the device's 12- or 24-hour setting.
        return new TimePickerDialog(getActivity(), (view, hourOfDay, minute) -> {
            // Cloned from current, so the day is kept, and so are its seconds and milliseconds:
            // with current 10:15:30 and min 09:00:00, picking 09:00 gives 09:00:30, which is
            // accepted.
            final Calendar chosen = (Calendar) current.clone();
            chosen.set(Calendar.HOUR_OF_DAY, hourOfDay);
            chosen.set(Calendar.MINUTE, minute);
            // With min 08:00 and max 18:00 on the same day, picking 19:00 is after max and nothing
            // is reported; the bounds are inclusive, so exactly 18:00 passes.
            if (mCallBack != null && !chosen.getTime().before((Date) getArguments().getSerializable(ARG_MIN))
                    && !chosen.getTime().after((Date) getArguments().getSerializable(ARG_MAX))) {
                mCallBack.onTimeSet(view, hourOfDay, minute, 0);
            }
        }, current.get(Calendar.HOUR_OF_DAY), current.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }
}
