/*
 * Drives AppointmentActivity under Robolectric against a local database that setUp seeds with a
 * sampler and its keys, a family form, fasting and transmission-mode catalogs, one pharmacy and
 * two doctors. Each test builds a record with SampleRecordFactory, opens the activity from its
 * newInstance intent and acts on the views. It then reads either the record handed to
 * ClinicActivity through the clinic menu item or the alert that was shown. Pickers, dialogs and
 * suggestion lists post their work to the main looper, so the helpers idle it after each action
 * before anything is asserted.
 */
package fr.raldario.thuit.activities;

import static fr.raldario.core.TestServer.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Calendar;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.FormBeans;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.sql.FormDaoImpl;
import fr.raldario.core.dao.sql.UserDaoImpl;
import fr.raldario.core.utils.FloatLabelSpinner;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.CityDoctorBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.sql.CityDoctorDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit.record.SampleRecordWaitingQueue;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;

@RunWith(RobolectricTestRunner.class)
public class AppointmentActivityTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    /**
     * Replaced in each setUp and installed on ThuitApplication, so every activity opened in a test
     * reads this sampler and these params.
     */
    private Environment mEnvironment;

    @Before
    public void setUp() throws Exception {
        mEnvironment = new Environment();
        ((ThuitApplication) mContext).setEnvironment(mEnvironment);
        // Its one key has dataId 101, the serverPK of the pharmacy saved below, which the first
        // test reads back as the transmission establishment.
        sampler("{'typeId':-321,'formFieldId':-70200,'dataId':101}");
        mEnvironment.setParams(bean("{'sectionInput':0,'appointmentControl':0}", ThuitParamsBeans.class));
        // The family form asks for the patient's name only
        StringBuilder fields = new StringBuilder();
        // Builds 13 fields, ids -70400 down to -70412; -70401 is the only one given a non-zero
        // inputObligatory.
        for (long id = -70400L; id >= -70412L; id--) {
            fields.append(fields.length() == 0 ? "" : ",").append("{'serverId':").append(id)
                    .append(",'inputObligatory':").append(id == -70401L ? -70050 : 0).append('}');
        }
        new FormDaoImpl(mContext).save(null, bean("{'serverPK':'-2','fieldList':[" + fields + "]}", FormBeans.class));
        // The fasting view tagged 2L is read back as food consumption 2, the serverId of the
        // second -70010 entry; position 1 of the result-mode spinner gives T2.
        new CatalogDaoImpl(mContext).saveByServerPK(null, Arrays.asList(
                bean("{'serverPK':'F1','serverId':1,'type':-70010,'label':'A jeun'}", CatalogBeans.class),
                bean("{'serverPK':'F2','serverId':2,'type':-70010,'label':'Non a jeun'}", CatalogBeans.class),
                bean("{'serverPK':'T1','serverId':5,'type':-70016,'label':'Courriel'}", CatalogBeans.class),
                bean("{'serverPK':'T2','serverId':-70040,'type':-70016,'label':'Pharmacie'}", CatalogBeans.class)));
        // Its entityType -321 equals the typeId of the sampler's key, and its serverPK is that
        // key's dataId.
        new EnterpriseDaoImpl(mContext).save(null, bean("{'serverPK':'101','name':'Pharmacie du port','entityType':-321,'subType':-70026}", EnterpriseBeans.class));
        // Only DURAND contains "dur", so typing it yields exactly one suggestion.
        new CityDoctorDaoImpl(mContext).saveByServerPK(null, Arrays.asList(
                bean("{'serverPK':'D1','name':'DURAND','firstName':'Anne'}", CityDoctorBeans.class),
                bean("{'serverPK':'D2','name':'MARTIN','firstName':'Luc'}", CityDoctorBeans.class)));
    }

    /**
     * Sets the environment's sampler and stores it too, so a later call replaces the keys both for
     * the screen and in the database.
     */
    private void sampler(String pKeys) throws Exception {
        mEnvironment.setSampler(bean("{'serverPK':'S1','fonctionId':-1,'laboratoryPerformerPK':'L1','phonePrescriptionPK':'1',"
                + "'phoneAnalysisPK':'1','laboratoryCareMultiplePK':'1','collectorPK':'1','keys':[" + pKeys + "]}", SamplerBeans.class));
        new UserDaoImpl(mContext).save(null, mEnvironment.getSampler());
    }

    /**
     * Takes the environment's current sampler, so a record built after sampler() carries the new
     * keys.
     */
    private SampleRecord record(String pPatient, BiologyAnalysisBeans... pTests) throws Exception {
        return new SampleRecordFactory(mContext, mEnvironment).withSampler(mEnvironment.getSampler())
                .withPatient(bean(pPatient, PatientBeans.class)).withTests(Arrays.asList(pTests)).build();
    }

    private AppointmentActivity open(SampleRecord pRecord) {
        // setup() runs create, start and resume, so checks made while opening have already shown
        // their alert when this returns.
        return Robolectric.buildActivity(AppointmentActivity.class, AppointmentActivity.newInstance(mContext, pRecord)).setup().get();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper; dialogs, fragments and click results only
        // appear after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        // Reads the most recent alert dialog, which is why tests call ShadowAlertDialog.reset()
        // before they need to tell a new alert from an old one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Opens the pickers from the time field (the date picker first at night, kept as is) and sets
     * the time of the sample's day.
     */
    private static void pickTime(AppointmentActivity pActivity, int pHour, int pMinute) {
        pActivity.findViewById(R.id.appointment_time).performClick();
        idle();
        // The date picker is looked up in the platform fragment manager, while the time picker
        // below is in the androidx one; each is found by its own tag.
        android.app.DialogFragment date = (android.app.DialogFragment) pActivity.getFragmentManager().findFragmentByTag("Date Picker");
        if (date != null) {
            ((DatePickerDialog) date.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) pActivity.getSupportFragmentManager().findFragmentByTag("Time Picker")).getDialog();
        // Sets the values on the dialog only; the activity sees them when the positive button is
        // clicked.
        time.updateTime(pHour, pMinute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Goes on to the clinic step.
     *
     * @return the record handed to ClinicActivity, or null when the step was refused
     */
    private static SampleRecord clinic(AppointmentActivity pActivity) {
        shadowOf(pActivity).clickMenuItem(R.id.action_clinic);
        Intent started = shadowOf(pActivity).getNextStartedActivity();
        // When nothing was started, the activity refused the step and showed an alert instead.
        return started == null ? null : (SampleRecord) started.getSerializableExtra(ClinicActivity.EXTRA_RECORD);
    }

    private static void select(Spinner pSpinner, int pPosition) {
        pSpinner.setSelection(pPosition);
        // The listener is called by hand so that the activity reacts at once, without waiting for
        // the spinner to report the change itself.
        pSpinner.getOnItemSelectedListener().onItemSelected(pSpinner, null, pPosition, pPosition);
    }

    @Test
    public void eachBlockFilledThroughTheScreenReachesTheClinic() throws Exception {
        AppointmentActivity activity = open(record("{'name':'DUPONT','firstName':'Jean','sex':'M'}"));

        // Sample time: twelve hours away is refused, half an hour away is taken
        EditText timeField = activity.findViewById(R.id.appointment_time);
        // Kept so the refused pick can be shown to leave the field unchanged.
        String shown = timeField.getText().toString();
        Calendar now = Calendar.getInstance();
        // Twelve hours from now, wrapped to the day: at 14:05 this picks 02:05.
        pickTime(activity, (now.get(Calendar.HOUR_OF_DAY) + 12) % 24, now.get(Calendar.MINUTE));
        assertEquals(shown, timeField.getText().toString());
        Calendar chosen = Calendar.getInstance();
        // Half an hour ahead, or behind from 23:00 on, keeps the time on the same day: 22:45
        // becomes 23:15, while 23:40 becomes 23:10.
        chosen.add(Calendar.MINUTE, chosen.get(Calendar.HOUR_OF_DAY) < 23 ? 30 : -30);
        pickTime(activity, chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE));
        // The expected text uses the context's own time format, so the check holds under any
        // locale.
        assertEquals(DateFormat.getTimeFormat(mContext).format(chosen.getTime()), timeField.getText().toString());

        // Fasting
        activity.findViewById(R.id.appointment_layout_fasting).findViewWithTag(2L).performClick();
        assertTrue(activity.findViewById(R.id.appointment_layout_fasting).findViewWithTag(2L).isSelected());

        // Referring doctor: suggested from what is typed, then overwritten as free text
        AppCompatAutoCompleteTextView lastName = activity.findViewById(R.id.appointment_referring_doctor_lastname);
        AppCompatAutoCompleteTextView firstName = activity.findViewById(R.id.appointment_referring_doctor_firstname);
        lastName.setText("dur");
        // Suggestions are filtered off the main thread, so this polls up to 200 times every 10 ms,
        // about two seconds, idling between tries.
        for (int i = 0; i < 200 && lastName.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, lastName.getAdapter().getCount());
        // Picking the suggestion links the doctor bean and fills the first name from it.
        lastName.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Anne", firstName.getText().toString());
        // Checked before the first name is edited below, while the doctor is still linked.
        SampleRecord linked = clinic(activity);
        assertEquals("DURAND", linked.getAppointment().getReferringDoctor().getName());
        // Editing after the pick unlinks the doctor bean but keeps both names as free text, as the
        // checks after the next clinic call show.
        firstName.setText("Paul");

        // Transmission by pharmacy, then the pharmacy
        Spinner mode = activity.<FloatLabelSpinner>findViewById(R.id.appointment_patient_result_label).getSpinner();
        // The pharmacy block stays hidden until a mode that needs it is chosen.
        assertEquals(View.GONE, activity.findViewById(R.id.appointment_pharmacy).getVisibility());
        select(mode, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appointment_pharmacy).getVisibility());
        // Position 1 gives the pharmacy saved in setUp, id 101.
        select(activity.<FloatLabelSpinner>findViewById(R.id.appointment_pharmacy_label).getSpinner(), 1);

        AppointmentBeans appointment = clinic(activity).getAppointment();
        Calendar sample = Calendar.getInstance();
        sample.setTime(appointment.getDateSample());
        // Only hour and minute are compared, as only those were picked.
        assertEquals(chosen.get(Calendar.HOUR_OF_DAY), sample.get(Calendar.HOUR_OF_DAY));
        assertEquals(chosen.get(Calendar.MINUTE), sample.get(Calendar.MINUTE));
        assertEquals(Long.valueOf(2L), appointment.getFoodConsumptionId());
        // The unlinked doctor has no bean, but it keeps the last name from the pick and the first
        // name typed afterwards.
        assertNull(appointment.getReferringDoctor());
        assertEquals("DURAND", appointment.getReferringDoctorName());
        assertEquals("Paul", appointment.getReferringDoctorFirstName());
        assertEquals("T2", appointment.getTransmissionModeResultPK());
        assertEquals(Long.valueOf(101L), appointment.getTransmissionResultEstablishmentId());

        // Another mode drops the pharmacy
        select(mode, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.appointment_pharmacy).getVisibility());
        // The establishment id is cleared as well, not only hidden.
        assertNull(clinic(activity).getAppointment().getTransmissionResultEstablishmentId());
    }

    @Test
    public void missingValuesStopTheClinicStepAndUnusableRecordsDoNotOpen() throws Exception {
        // The patient has no name, so the clinic step must stop on a missing value.
        AppointmentActivity activity = open(record("{'firstName':'Jean','sex':'M'}"));
        activity.findViewById(R.id.appointment_layout_fasting).findViewWithTag(1L).performClick();
        // A null result means no ClinicActivity was started.
        assertNull(clinic(activity));
        assertEquals(mContext.getString(R.string.appointment_error_missing_value), message());

        // The patient screen gives the name back
        activity.findViewById(R.id.appointment_patient).performClick();
        Intent patientScreen = shadowOf(activity).getNextStartedActivity();
        // The patient goes to PatientActivity as an extra; the test names that bean and returns it
        // as the result.
        PatientBeans named = (PatientBeans) patientScreen.getSerializableExtra(PatientActivity.EXTRA_PATIENT);
        named.setName("DUPONT");
        shadowOf(activity).receiveResult(patientScreen, Activity.RESULT_OK, new Intent().putExtra(PatientActivity.EXTRA_PATIENT, named));
        assertEquals("DUPONT", clinic(activity).getAppointment().getPatient().getName());

        // An analysis without an open tube of the sampler's form
        BiologyAnalysisBeans noTube = bean("{'serverPK':'A1','label':'NFS','platform':'#L1#','tubeList':[{'tube':{'serverPK':'TU1','formId':-337}}]}",
                BiologyAnalysisBeans.class);
        // The check runs while the activity opens, so the alert is already up when setup()
        // returns.
        AppointmentActivity refused = open(record("{'name':'DUPONT','sex':'M'}", noTube));
        assertEquals(mContext.getString(R.string.appointment_error_analysis_missing), message());
        // Confirming the alert closes the screen, since the record cannot be used.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(refused.isFinishing());

        // Only a laboratory key counts, and only for a laboratory still open
        new EnterpriseDaoImpl(mContext).save(null, bean("{'serverPK':'201','name':'Labo','dateO':1000}", EnterpriseBeans.class));
        // Adds a -112 key pointing at enterprise 201 and keeps the first key, so the pharmacy
        // setup stays as before.
        sampler("{'typeId':-321,'formFieldId':-70200,'dataId':101},{'typeId':-112,'dataId':201}");
        open(record("{'name':'DUPONT','sex':'M'}"));
        assertEquals(mContext.getString(R.string.appointment_error_laboratory_missing), message());
        // Moves dateO 86 400 000 ms, one day, past now, and the same record now opens.
        new EnterpriseDaoImpl(mContext).save(null, bean("{'serverPK':'201','name':'Labo','dateO':" + (System.currentTimeMillis() + 86400000L) + "}", EnterpriseBeans.class));
        // Cleared so that the null check below proves this open raised no alert.
        ShadowAlertDialog.reset();
        assertFalse(open(record("{'name':'DUPONT','sex':'M'}")).isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backAsksBeforeAbandoningAnOpenRecord() throws Exception {
        AppointmentActivity activity = open(record("{'name':'DUPONT','sex':'M'}"));
        // The queue is stopped while the record is open.
        assertFalse(SampleRecordWaitingQueue.getInstance().isRunning());
        activity.onBackPressed();
        assertEquals(mContext.getString(R.string.appointment_label_check_back), message());
        // Declining keeps the record open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Confirming closes the screen and lets the queue run again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(SampleRecordWaitingQueue.getInstance().isRunning());

        // A finished record is read only and closes at once
        SampleRecord over = record("{'name':'DUPONT','sex':'M'}");
        // Marked finished before the activity opens, which makes the screen read only.
        over.getAppointment().setOver(true);
        ShadowAlertDialog.reset();
        AppointmentActivity readOnly = open(over);
        // Its fields are disabled, the booking date among them.
        assertFalse(readOnly.findViewById(R.id.booking_date).isEnabled());
        readOnly.onBackPressed();
        idle();
        // No confirmation is asked for a finished record.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(readOnly.isFinishing());
        // the waiting queue, stopped while the record was open, runs again
        assertTrue(SampleRecordWaitingQueue.getInstance().isRunning());
    }
}
