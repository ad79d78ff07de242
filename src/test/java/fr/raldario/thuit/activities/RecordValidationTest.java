/*
 * Takes records from the day's list to a LaboratoryServer. setUp makes WorkManager run jobs on a
 * synchronous executor and starts the server. LoginActivityTest.appointments then opens the day's
 * list, and setUp waits until more than two rows are shown. open clicks a row and builds the
 * AppointmentActivity it started. validate walks the clinic step and the barcode scanner, passing
 * each child's result back to its parent by hand. waitingTimeOver releases the delayed
 * waiting-queue jobs, and local and sent read the device's and the server's copies. stop closes
 * whichever server mServer holds after each test.
 */
package fr.raldario.thuit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.adapter.AppointmentsAdapter;
import fr.raldario.thuit.record.SampleRecordSync;
import fr.raldario.thuit.record.SampleRecordWaitingQueue;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;
import labserver.LaboratoryServer;

/**
 * A record from the day's list to the server, as the sampler goes: the checks at "Prélever", the
 * clinic step's validation into the waiting section, and the waiting queue that sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordValidationTest {

    private final ThuitApplication mApplication = (ThuitApplication) RuntimeEnvironment.getApplication();
    private LaboratoryServer mServer;
    private ActivityController<AppointmentsActivity> mList;
    private AppointmentsActivity mAppointments;

    @Before
    public void setUp() throws Exception {
        // With a synchronous executor, a job whose delay the test driver marks as met runs right
        // away on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(mApplication,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        mServer = new LaboratoryServer(0);
        mList = LoginActivityTest.appointments(mServer);
        mAppointments = mList.get();
        RecyclerView list = mAppointments.findViewById(R.id.appointments_list);
        // Waits until at least three rows are laid out.
        LoginActivityTest.await(() -> list.getChildCount() > 2);
    }

    @After
    public void stop() {
        mServer.close();
    }

    /**
     * Opens the record of that appointment from its row of the day's list.
     */
    private AppointmentActivity open(String pServerPK) throws Exception {
        RecyclerView list = mAppointments.findViewById(R.id.appointments_list);
        List<AppointmentBeans> day = ((AppointmentsAdapter) list.getAdapter()).getList();
        // get() throws if no appointment of the list has that key, which fails the test.
        int position = day.indexOf(day.stream().filter(appointment -> pServerPK.equals(appointment.getServerPK())).findFirst().get());
        list.scrollToPosition(position);
        // Scrolls and idles so the row is laid out; findViewHolderForAdapterPosition returns null
        // for a position that is not on screen.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return Robolectric.buildActivity(AppointmentActivity.class, shadowOf(mAppointments).getNextStartedActivity()).setup().get();
    }

    /**
     * Completes the open record (the patient is fasting), takes it to the clinic step, validates
     * it there with its sample barcode, returns to the record and leaves it.
     */
    private void validate(AppointmentActivity pRecord, String pBarcode) {
        // Setting the patient as not fasting fills the value that
        // incompleteRecordIsRefusedAtTheClinicStep shows missing, so the clinic step is allowed.
        pRecord.findViewById(R.id.appointment_layout_fasting).findViewWithTag(CatalogDao.UNFASTING).performClick();
        shadowOf(pRecord).clickMenuItem(R.id.action_clinic);
        // getNextStartedActivityForResult keeps the intent that receiveResult later needs to
        // match.
        Intent step = shadowOf(pRecord).getNextStartedActivityForResult().intent;
        ClinicActivity clinic = Robolectric.buildActivity(ClinicActivity.class, step).setup().get();
        ((ViewGroup) clinic.findViewById(R.id.clinic_barcodes)).getChildAt(0).performClick();
        // Clicking the first child of the barcode layout starts the scanner for that tube.
        Intent scan = shadowOf(clinic).getNextStartedActivityForResult().intent;
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, scan).setup().get();
        scanner.barcodeResult(new BarcodeResult(new Result(pBarcode, null, null, BarcodeFormat.CODE_128), null));
        shadowOf(Looper.getMainLooper()).idle();
        // Results travel from the scanner to the clinic, then from the clinic to the record, and
        // the record must have its result before the back press.
        shadowOf(clinic).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        clinic.findViewById(R.id.clinic_validate).performClick();
        shadowOf(pRecord).receiveResult(step, Activity.RESULT_OK, shadowOf(clinic).getResultIntent());
        pRecord.onBackPressed();
    }

    /**
     * Runs the waiting queue's jobs as if the sampler's waiting time were over.
     */
    private void waitingTimeOver() throws Exception {
        // Only ENQUEUED jobs tagged with the worker's class name get their delay met; jobs in any
        // other state are skipped.
        for (WorkInfo work : WorkManager.getInstance(mApplication).getWorkInfosByTag(SampleRecordWaitingQueue.SampleRecordWaitingQueueWorker.class.getName()).get()) {
            if (work.getState() == WorkInfo.State.ENQUEUED) {
                WorkManagerTestInitHelper.getTestDriver(mApplication).setInitialDelayMet(work.getId());
            }
        }
    }

    /**
     * @return the local record of that server key
     */
    private AppointmentBeans local(String pServerPK) {
        // Reads the device's appointments for sampler S1 with both filters null, then picks one by
        // server key.
        for (AppointmentBeans appointment : new AppointmentDaoImpl(mApplication).findBySampler(mApplication.getEnvironment(), "S1", null, null)) {
            if (pServerPK.equals(appointment.getServerPK())) {
                return appointment;
            }
        }
        return null;
    }

    /**
     * Waits for these records to be sent, then checks that the server holds them sampled.
     *
     * @return the server's day's list
     */
    private List<AppointmentBeans> sent(String... pServerPKs) throws Exception {
        // Polls until each key is SYNCHRONIZED on the device, then fetches the same day from the
        // server through the REST DAO.
        LoginActivityTest.await(() -> Arrays.stream(pServerPKs).allMatch(pk -> local(pk).getStatus() == AppointmentBeans.Status.SYNCHRONIZED));
        // the day's list from the server (which the device then keeps)
        List<AppointmentBeans> day = new fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl(mApplication)
                .findBySampler(mApplication.getEnvironment(), "S1", new Date());
        for (AppointmentBeans appointment : day) {
            // A server appointment must be in SAMPLE exactly when its key was passed. For example,
            // sent("A1") requires A1 in SAMPLE and every other appointment elsewhere.
            assertEquals(Arrays.asList(pServerPKs).contains(appointment.getServerPK()), appointment.getSection() == AppointmentBeans.Section.SAMPLE);
        }
        return day;
    }

    @Test
    public void incompleteRecordIsRefusedAtTheClinicStep() throws Exception {
        AppointmentActivity record = open("A1");
        shadowOf(record).clickMenuItem(R.id.action_clinic);
        // Without the fasting answer, the clinic step is refused with the missing-value dialog and
        // nothing starts.
        assertEquals(mApplication.getString(R.string.appointment_error_missing_value),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(record).getNextStartedActivity());
    }

    @Test
    public void validatedRecordsWaitThenTheQueueSendsThem() throws Exception {
        validate(open("A1"), "12345678");
        // a record validated while another waits: each waits its own time
        validate(open("A2"), "87654321");
        assertEquals(AppointmentBeans.Section.WAITING_SAMPLE, local("A1").getSection());
        assertEquals(AppointmentBeans.Section.WAITING_SAMPLE, local("A2").getSection());
        AppointmentsAdapter adapter = (AppointmentsAdapter) ((RecyclerView) mAppointments.findViewById(R.id.appointments_list)).getAdapter();
        // Pausing and resuming the list reloads it. The await then waits until the first row shows
        // the waiting section.
        mList.pause().resume();
        LoginActivityTest.await(() -> adapter.getList().get(0).getSection() == AppointmentBeans.Section.WAITING_SAMPLE);
        // A null status means the record has not yet been sent, since the queue has not run.
        assertNull(local("A1").getStatus());

        waitingTimeOver();
        sent("A1", "A2");
    }

    @Test
    public void recordValidatedWhileTheServerIsDownIsSentByTheNextQueueRun() throws Exception {
        int port = mServer.getPort();
        validate(open("A1"), "12345678");
        // Closing the server before the queue runs makes that sync fail.
        mServer.close();
        List<Intent> broadcasts = new ArrayList<>();
        mApplication.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(SampleRecordSync.ACTION_SYNCHRONIZE));
        waitingTimeOver();
        // the sync's start and its failure
        LoginActivityTest.await(() -> broadcasts.size() == 2);
        // A1 stays unsent after the failed run.
        assertNull(local("A1").getStatus());

        // The new server reuses the first one's port, so the queued sync of A2 reaches it, and A1,
        // left by the failed run, goes with it.
        mServer = new LaboratoryServer(port);
        validate(open("A2"), "87654321");
        waitingTimeOver();
        sent("A1", "A2");
    }

    @Test
    public void identityCardPhotographedByHandReachesTheServerWithTheRecord() throws Exception {
        AppointmentActivity record = open("A1");
        record.findViewById(R.id.appointment_patient).performClick();
        Intent patientScreen = shadowOf(record).getNextStartedActivityForResult().intent;
        PatientActivity patient = Robolectric.buildActivity(PatientActivity.class, patientScreen).setup().get();
        // the licence server refuses the SDK: its message, then the camera
        TextView error = patient.findViewById(R.id.patient_scan_identity_error);
        // Waits until the screen shows the licence refusal before the card is photographed.
        LoginActivityTest.await(error::isShown);
        patient.findViewById(R.id.patient_scan_identity).performClick();
        Intent camera = shadowOf(patient).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // Writes a real JPEG under the name the camera result gives, so the record has a file to
        // upload.
        CameraActivityTest.writeJpeg(new File(mApplication.getFilesDir(), "card.jpg"));
        shadowOf(patient).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra(CameraActivity.EXTRA_FILENAME, "card.jpg"));
        shadowOf(patient).clickMenuItem(R.id.action_validate);
        shadowOf(record).receiveResult(patientScreen, Activity.RESULT_OK, shadowOf(patient).getResultIntent());

        validate(record, "12345678");
        waitingTimeOver();
        FactBeans card = sent("A1").stream().filter(appointment -> "A1".equals(appointment.getServerPK())).findFirst().get()
                .getAttachmentList().get(0).getFact();
        // The card is the first attachment of A1 on the server, with document type "-318".
        assertEquals("-318", card.getDocumentTypePk());
        // the server's name for the file it received
        assertTrue(card.getEnclosure().getCurrentFileName().endsWith("_card.jpg"));
    }
}
