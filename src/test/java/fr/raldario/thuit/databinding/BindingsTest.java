/*
 * Inflates each listed view binding under the app theme, so a layout that no longer matches its
 * generated binding fails the test, and checks one layout default. A second test checks that a
 * string array holds three labels in a fixed order.
 */
package fr.raldario.thuit.databinding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.raldario.thuit.R;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {

    /**
     * Wrapping the application in AppTheme lets themed attributes in the layouts resolve during
     * inflation.
     */
    private final Context mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /** A missing id or a view of another class in a layout makes its bind() throw. */
    @Test
    public void everyBindingFindsItsViews() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The returned bindings are unused; any inflate that throws fails the test, and the ones
        // after it are not tried.
        ActivityBarcodeScannerBinding.inflate(inflater);
        ActivityCameraBinding.inflate(inflater);
        ActivitySamplerBinding.inflate(inflater);
        ActivityTubeScanGreinerBinding.inflate(inflater);
        ActivityTubeScanStandardBinding.inflate(inflater);
        DialogAnalysisCommentBinding.inflate(inflater);
        FragmentMapBinding.inflate(inflater);
        RowAppointmentsBinding.inflate(inflater);
        RowBottomDetailBinding.inflate(inflater);
        RowRenewablesPrescriptionsBinding.inflate(inflater);
        RowSpinnerLabelRightBinding.inflate(inflater);
        TextViewKeyboardBinding.inflate(inflater);
        ButtonKeyboardBinding.inflate(inflater);
        RowSpinnerLabelLeftBinding.inflate(inflater);
        ActivityPatientBinding.inflate(inflater);
        // the dialog shows this button only once a photo exists
        assertEquals(View.GONE, DialogAnalysisDmdivResultBinding.inflate(inflater).dialogAnalysisFullscreenButton.getVisibility());
    }

    /** AppointmentActivity finds the address type by these labels, in this order. */
    @Test
    public void tempAddressTypesMatchTheirLabels() {
        // assertArrayEquals compares element by element, so the same labels in another order, or a
        // fourth entry, fail.
        assertArrayEquals(new String[]{
                mContext.getString(R.string.appointment_label_patient_covid_temp_zipcode),
                mContext.getString(R.string.appointment_label_patient_covid_temp_department),
                mContext.getString(R.string.appointment_label_patient_covid_temp_country)},
                mContext.getResources().getStringArray(R.array.appointment_temp_address_type));
    }
}
