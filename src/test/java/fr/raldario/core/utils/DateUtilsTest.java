/*
 * Checks the age text that DateUtils.getAge builds from birth dates set relative to now. It gives
 * whole years once a full year has passed and whole months before that, with unit words from the
 * application resources that Robolectric provides.
 */
package fr.raldario.core.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    /**
     * Subtracts years, then months, then days from the current time in UTC. A negative count moves
     * forward, so ago(2, 0, -1) is one day short of two full years and gives "1 an".
     */
    private static Date ago(int pYears, int pMonths, int pDays) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.add(Calendar.YEAR, -pYears);
        calendar.add(Calendar.MONTH, -pMonths);
        calendar.add(Calendar.DAY_OF_MONTH, -pDays);
        return calendar.getTime();
    }

    @Test
    public void ageCountsWholeYearsAndMonthsBeforeTheFirstYear() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("42 ans", DateUtils.getAge(context, ago(42, 0, 0)));
        assertEquals("1 an", DateUtils.getAge(context, ago(2, 0, -1)));
        // One day short of a year still counts in months, so the result is 11, not 12.
        assertEquals("11 mois", DateUtils.getAge(context, ago(1, 0, -1)));
        assertEquals("1 mois", DateUtils.getAge(context, ago(0, 1, 0)));
        assertEquals("0 mois", DateUtils.getAge(context, ago(0, 0, 3)));
    }
}
