package fr.raldario.thuit.activities;

import static fr.raldario.core.TestServer.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.raldario.core.beans.FormBeans;
import fr.raldario.core.dao.sql.FormDaoImpl;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;

@RunWith(RobolectricTestRunner.class)
public class PatientActivityTest {

    private static final String KEY = "fr.raldario.thuit.activities.PatientActivity.";
    private final Application mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Environment environment = new Environment();
        environment.setParams(bean("{'welnolin':'YES_PJ'}", ThuitParamsBeans.class));
        ((ThuitApplication) mContext).setEnvironment(environment);
        // the patient form requires the name and the mobile phone
        new FormDaoImpl(mContext).save(environment, bean("{'serverPK':'-2','fieldList':[{'serverId':-70401,'inputObligatory':-70050},"
                + "{'serverId':-70411,'inputObligatory':-70050}]}", FormBeans.class));
    }

    private PatientActivity start(String pPatient, boolean pDisplayAddress) throws Exception {
        PatientBeans patient = bean(pPatient, PatientBeans.class);
        return Robolectric.buildActivity(PatientActivity.class, PatientActivity.newInstance(mContext, patient, patient, pDisplayAddress)).setup().get();
    }

    private static Intent validated(PatientActivity pActivity) {
        shadowOf(pActivity).clickMenuItem(R.id.action_validate);
        assertTrue(pActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pActivity).getResultCode());
        return shadowOf(pActivity).getResultIntent();
    }

    @Test
    public void requiredFieldsAndTheBirthDateAreCheckedBeforeThePatientReturns() throws Exception {
        PatientActivity activity = start("{'name':'DUPONT','firstName':'Jean','sex':'M'}", false);
        EditText name = activity.findViewById(R.id.patient_name);
        EditText birthdate = activity.findViewById(R.id.patient_birthdate);
        assertEquals("DUPONT", name.getText().toString());
        // the hidden mobile phone is not asked for
        assertEquals(View.GONE, activity.findViewById(R.id.patient_contact).getVisibility());
        name.setText(" ");
        birthdate.setText("31/02/1950");
        shadowOf(activity).clickMenuItem(R.id.action_validate);
        assertFalse(activity.isFinishing());
        assertEquals(mContext.getString(R.string._error_mandatory), name.getError().toString());
        assertEquals(mContext.getString(R.string._error_date), birthdate.getError().toString());

        name.setText("DURAND");
        birthdate.setText("02/03/1950");
        activity.findViewById(R.id.patient_sex_f).performClick();
        Intent result = validated(activity);
        PatientBeans patient = (PatientBeans) result.getSerializableExtra(KEY + "patient");
        assertEquals("DURAND", patient.getName());
        assertEquals("Jean", patient.getFirstName());
        assertEquals("F", patient.getSex());
        assertEquals(DateUtils.getDayFormat().parse("02/03/1950"), patient.getBirthday());
        assertTrue(result.getBooleanExtra(KEY + "patientChange", false));
        assertFalse(result.getBooleanExtra(KEY + "welnolin", true));
        assertNull(result.getStringExtra(KEY + "identityCard"));
    }

    @Test
    public void identityCardPhotoComesBackWithAnUnchangedPatient() throws Exception {
        PatientActivity activity = start("{'name':'DUPONT','sex':'M','portablePhone':'0600000000'}", true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.patient_contact).getVisibility());
        activity.findViewById(R.id.patient_scan_identity).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra(CameraActivity.EXTRA_FILENAME, "card.jpg"));

        Intent result = validated(activity);
        assertEquals("card.jpg", result.getStringExtra(KEY + "identityCard"));
        assertFalse(result.getBooleanExtra(KEY + "patientChange", true));
        assertEquals("0600000000", ((PatientBeans) result.getSerializableExtra(KEY + "patient")).getPortablePhone());
    }
}
