/*
 * Drives the attachments screen under Robolectric against a local test server. setUp stores a
 * sampler, params that list document type -318, and a catalog entry with that serverId. The test
 * builds a record for patient P1, opens the screen, and takes its one row through a cancelled
 * photo and then an accepted one. The row helper finds the first row's text view in the content
 * view, and LoginActivityTest reuses it.
 */
package fr.raldario.thuit.activities;

import static fr.raldario.core.TestServer.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import fr.raldario.core.TestServer;
import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsActivityTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    private TestServer mServer;
    private Environment mEnvironment;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask background work on the calling thread, so the upload is sent before the
        // assertions that follow it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mServer = new TestServer();
        mEnvironment = mServer.environment();
        mEnvironment.setSampler(bean("{'serverPK':'S1'}", SamplerBeans.class));
        // Type -318 matches the serverId of the catalog entry saved below, and the screen then
        // shows a row with that entry's label.
        mEnvironment.setParams(bean("{'appointmentDocumentTypeIdList':[-318]}", ThuitParamsBeans.class));
        ((ThuitApplication) mContext).setEnvironment(mEnvironment);
        new CatalogDaoImpl(mContext).save(mEnvironment, bean("{'serverPK':'DT1','serverId':-318,'label':'Carte vitale'}", CatalogBeans.class));
    }

    @After
    public void tearDown() {
        // Closes the server that setUp opened, so no connection outlives the test.
        mServer.close();
    }

    /**
     * Assumes the content view's first child is a container whose first child holds the rows, and
     * that the first row is a TextView. A change to that layout breaks this chain of casts.
     */
    static TextView row(Activity pActivity) {
        ViewGroup scroll = (ViewGroup) ((ViewGroup) pActivity.findViewById(android.R.id.content)).getChildAt(0);
        return (TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void photoBecomesTheAttachmentOfItsTypeAndIsSent() throws Exception {
        CameraActivityTest.writeJpeg(new File(mContext.getFilesDir(), "card.jpg"));
        AppointmentBeans appointment = new AppointmentBeans();
        appointment.setPatient(bean("{'serverPK':'P1'}", PatientBeans.class));
        SampleRecord record = new SampleRecordFactory(mContext, mEnvironment).withAppointment(appointment).build();
        AttachmentsActivity activity = Robolectric.buildActivity(AttachmentsActivity.class, AttachmentsActivity.newInstance(mContext, record)).setup().get();
        assertEquals("Carte vitale", row(activity).getText().toString());

        row(activity).performClick();
        // A cancelled camera result must leave the row with no left drawable and send nothing to
        // the server.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(row(activity).getCompoundDrawables()[0]);
        assertTrue(mServer.requests.isEmpty());

        // Queues the reply to the upload that the accepted photo triggers.
        mServer.answer(200, "{'beans':[{'currentFileName':'card-1.jpg'}]}");
        row(activity).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The camera returns only a file name. card.jpg is the file written into the files dir at
        // the start of the test.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra(CameraActivity.EXTRA_FILENAME, "card.jpg"));
        // The upload is the first request and names the local file. After it, the row gains a left
        // drawable.
        assertEquals("POST /cxf/6.0/enclosure?name=card.jpg", mServer.requests.get(0));
        assertNotNull(row(activity).getCompoundDrawables()[0]);

        // Back returns the record in the result intent, under the activity's extra key.
        activity.onBackPressed();
        SampleRecord returned = (SampleRecord) shadowOf(activity).getResultIntent()
                .getSerializableExtra("fr.raldario.thuit.activities.AttachmentsActivity.record");
        assertEquals(1, returned.getAppointment().getAttachmentList().size());
        FactBeans fact = returned.getAppointment().getAttachmentList().get(0).getFact();
        // The fact ties catalog entry DT1 to patient P1. Its enclosure link keeps the local name
        // card.jpg, not the card-1.jpg that the server answered.
        assertEquals("DT1", fact.getDocumentTypePk());
        assertEquals("P1", fact.getEntityPk());
        assertEquals("card.jpg", fact.getEnclosure().getLink());
    }
}
