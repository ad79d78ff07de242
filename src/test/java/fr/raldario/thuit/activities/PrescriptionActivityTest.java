/*
 * Checks PrescriptionActivity and OtherPrescriptionActivity under Robolectric against a
 * SampleRecord built in setUp. setUp sets a GREYSCALE prescription filter, saves a catalog entry,
 * and builds the record from an appointment holding one empty analysis, so the record has
 * analyses. photograph clicks the take-photo button, checks that the camera intent carries the
 * filter, and feeds a file name back as the camera result. Each test then validates through the
 * menu and reads the SampleRecord back from a result intent.
 */
package fr.raldario.thuit.activities;

import static fr.raldario.core.TestServer.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;

@RunWith(RobolectricTestRunner.class)
public class PrescriptionActivityTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    private SampleRecord mRecord;

    @Before
    public void setUp() throws Exception {
        Environment environment = new Environment();
        environment.setParams(bean("{'prescriptionFilter':'GREYSCALE'}", ThuitParamsBeans.class));
        ((ThuitApplication) mContext).setEnvironment(environment);
        // the prescription-date control applies to records with analyses
        new CatalogDaoImpl(mContext).save(environment, bean("{'serverPK':'C1','serverId':-70131}", CatalogBeans.class));
        AppointmentBeans appointment = new AppointmentBeans();
        appointment.getAnalysisList().add(new AnalysisBeans());
        // A fresh record is built before each test. The second test gives it to
        // OtherPrescriptionActivity, and the PrescriptionActivity started from that screen works
        // on what it forwards.
        mRecord = new SampleRecordFactory(mContext, environment).withAppointment(appointment).build();
    }

    /**
     * Takes the photo through the camera the screen starts.
     */
    private static void photograph(PrescriptionActivity pActivity, String pFileName) {
        pActivity.findViewById(R.id.prescription_take_photo).performClick();
        Intent camera = shadowOf(pActivity).getNextStartedActivity();
        // The filter set as text in the params must reach the camera intent as the
        // FilterActivity.Filter enum value.
        assertEquals(FilterActivity.Filter.GREYSCALE, camera.getSerializableExtra(CameraActivity.EXTRA_FILTER));
        // No real photo exists. The screen keeps only the name returned under EXTRA_FILENAME,
        // which later comes back as the enclosure link.
        shadowOf(pActivity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra(CameraActivity.EXTRA_FILENAME, pFileName));
    }

    @Test
    public void mainPrescriptionNeedsItsPhotoAndDate() throws Exception {
        PrescriptionActivity activity = Robolectric.buildActivity(PrescriptionActivity.class,
                PrescriptionActivity.newInstance(mContext, mRecord, null, true)).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_validate);
        // With no photo, the refusal comes as a toast rather than a field error, and the begin
        // date is not yet flagged.
        assertEquals(mContext.getString(R.string.prescription_error_picture), ShadowToast.getTextOfLatestToast());
        photograph(activity, "rx.jpg");
        EditText beginDate = activity.findViewById(R.id.prescription_begin_date);
        // The photo is now taken but no begin date is set, so validation still fails, this time
        // with the mandatory-field error on the date.
        shadowOf(activity).clickMenuItem(R.id.action_validate);
        assertFalse(activity.isFinishing());
        assertEquals(mContext.getString(R.string._error_mandatory), beginDate.getError().toString());

        // With a begin date and a multiple number of "3", validation passes; the number comes back
        // as the int 3.
        beginDate.setText("01/02/2024");
        ((EditText) activity.findViewById(R.id.prescription_multiple_number)).setText("3");
        shadowOf(activity).clickMenuItem(R.id.action_validate);
        assertTrue(activity.isFinishing());
        SampleRecord record = (SampleRecord) shadowOf(activity).getResultIntent()
                .getSerializableExtra("fr.raldario.thuit.activities.PrescriptionActivity.record");
        // One validation yields exactly one prescription in the list, and it is the one that
        // getMainPrescription returns.
        assertEquals(1, record.getAppointment().getPrescriptionList().size());
        PrescriptionBeans prescription = record.getAppointment().getMainPrescription().getPrescription();
        assertEquals("rx.jpg", prescription.getEnclosure().getLink());
        assertEquals(DateUtils.getDayFormat().parse("01/02/2024"), prescription.getBeginDate());
        assertEquals(3, prescription.getMultipleNumber());
    }

    @Test
    public void otherPrescriptionIsAddedWithoutADate() {
        OtherPrescriptionActivity others = Robolectric.buildActivity(OtherPrescriptionActivity.class,
                OtherPrescriptionActivity.newInstance(mContext, mRecord)).setup().get();
        others.findViewById(R.id.other_prescription_add).performClick();
        // The add button starts PrescriptionActivity, and the child is built from that exact
        // intent, so it gets whatever the list screen put in it.
        Intent add = shadowOf(others).getNextStartedActivity();
        PrescriptionActivity activity = Robolectric.buildActivity(PrescriptionActivity.class, add).setup().get();
        photograph(activity, "other.jpg");
        // No begin date is entered here and the screen still finishes, unlike the main
        // prescription in the other test.
        shadowOf(activity).clickMenuItem(R.id.action_validate);
        assertTrue(activity.isFinishing());
        // Passes the child's result intent back to the list screen as its activity result, after
        // which the list shows one row.
        shadowOf(others).receiveResult(add, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertEquals(1, ((RecyclerView) others.findViewById(R.id.other_prescription_list)).getAdapter().getItemCount());

        // Leaving with back returns RESULT_OK and the record. The added photo sits in
        // getOtherPrescriptions, while getPrescriptionList stays empty.
        others.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(others).getResultCode());
        SampleRecord record = (SampleRecord) shadowOf(others).getResultIntent().getSerializableExtra(OtherPrescriptionActivity.EXTRA_RECORD);
        assertTrue(record.getAppointment().getPrescriptionList().isEmpty());
        assertEquals("other.jpg", record.getAppointment().getOtherPrescriptions().get(0).getEnclosure().getLink());
    }
}
