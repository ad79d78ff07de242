package fr.raldario.core.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import fr.raldario.thuit.R;

/**
 * Date arithmetic and the age shown for a birth date.
 */
public final class DateUtils {

    private DateUtils() {
    }

    public static Date addHour(Date pDate, int pHours) {
        return new Date(pDate.getTime() + pHours * 3600000L);
    }

    public static Date addMinute(Date pDate, int pMinutes) {
        return new Date(pDate.getTime() + pMinutes * 60000L);
    }

    /**
     * The strict dd/MM/yyyy format of the dates typed in the screens, on UTC days like the birth
     * dates.
     */
    public static DateFormat getDayFormat() {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    /**
     * The age reached today by someone born on pBirthday, counted on UTC dates like the birth
     * dates: in whole years, or in whole months before the first birthday.
     */
    public static String getAge(Context pContext, Date pBirthday) {
        Calendar birth = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        birth.setTime(pBirthday);
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int months = (now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12 + now.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        if (now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        months = Math.max(months, 0);
        if (months < 12) {
            return pContext.getResources().getQuantityString(R.plurals.core_age_months, months, months);
        }
        return pContext.getResources().getQuantityString(R.plurals.core_age_years, months / 12, months / 12);
    }
}
