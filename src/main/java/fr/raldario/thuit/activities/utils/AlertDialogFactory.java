/*
 * Builds a birth-date dialog around a DatePicker that stops at today and hands each button tap to
 * one listener. OK turns the picked day into a UTC midnight Date, Cancel and the optional skip
 * button report only the dialog.
 */
package fr.raldario.thuit.activities.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import fr.raldario.thuit.R;

/**
 * Dialogs shared by the screens.
 */
public final class AlertDialogFactory {

    /**
     * One method per button: onDate for OK, onCancel for Cancel, and onSkip only when the dialog
     * was built skippable.
     */
    public interface OnBirthdateListener {

        /**
         * @param pDate the day picked, at midnight UTC
         */
        void onDate(DialogInterface pDialog, Date pDate);

        void onCancel(DialogInterface pDialog);

        void onSkip(DialogInterface pDialog);
    }

    private AlertDialogFactory() {
    }

    /**
     * Asks the patient's birth date; pSkippable adds a button to go on without it.
     */
    public static AlertDialog createBirthdate(Context pContext, boolean pSkippable, OnBirthdateListener pListener) {
        DatePicker picker = new DatePicker(pContext);
        // Days after the present moment cannot be picked.
        picker.setMaxDate(System.currentTimeMillis());
        // Not cancelable, so back and outside taps do not close it and the dialog ends through a
        // button.
        AlertDialog.Builder builder = new AlertDialog.Builder(pContext).setTitle(R.string.patient_scanner_label_birthdate)
                .setView(picker).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (di, i) -> {
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    // Clears the time fields so only the date is left: picking 5 March 1990 gives
                    // 1990-03-05T00:00:00Z whatever the hour of the tap.
                    calendar.clear();
                    calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                    pListener.onDate(di, calendar.getTime());
                })
                .setNegativeButton(android.R.string.cancel, (di, i) -> pListener.onCancel(di));
        if (pSkippable) {
            builder.setNeutralButton(R.string.patient_scanner_label_birthdate_skip, (di, i) -> pListener.onSkip(di));
        }
        return builder.create();
    }
}
