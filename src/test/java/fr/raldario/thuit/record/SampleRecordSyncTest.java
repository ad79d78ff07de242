/*
 * Exercises the sending of a finished appointment record to a LaboratoryServer, under Robolectric.
 * setUp gives WorkManager a synchronous executor, logs the sampler in, looks up the office and
 * fetches sampler S1's day of appointments. It then sets the environment on the application. The
 * tests build a record with SampleRecordFactory, run SampleRecordSync and poll with await until
 * its callback fires. They then compare the local appointment from the SQL AppointmentDaoImpl with
 * what the REST AppointmentDaoImpl reads back from the server. The last test drives the
 * SampleRecordWaitingQueue singleton, so its state can carry over between tests in the same
 * process.
 */
package fr.raldario.thuit.record;

import static fr.raldario.core.TestServer.bean;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import fr.raldario.core.TestServer;
import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.sql.FactDaoImpl;
import fr.raldario.core.dao.utils.JsonMapper;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.AppointmentsActivity;
import fr.raldario.thuit.activities.adapter.AppointmentsAdapter;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentAttachmentBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.AppointmentPrescriptionBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.dao.rest.EstablishmentSampleDaoImpl;
import fr.raldario.thuit_core.dao.rest.SamplerDaoImpl;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.sql.PrescriptionDaoImpl;
import fr.raldario.thuit_core.dao.ServerRestDaoTest;
import labserver.LaboratoryServer;

/**
 * Sending records to the laboratory server stand-in: one record, the error paths, and the waiting
 * queue's WorkManager job, which sends what is left unsent after it.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleRecordSyncTest {

    /**
     * The Robolectric application, cast so the tests can set the environment on it; it also serves
     * as the Context for every DAO.
     */
    private final ThuitApplication mApplication = (ThuitApplication) RuntimeEnvironment.getApplication();
    private final LaboratoryServer mServer;
    private Environment mEnvironment;

    public SampleRecordSyncTest() throws Exception {
        // JUnit 4 builds a new instance for each test method, so each test gets its own server,
        // and stop() closes it.
        mServer = new LaboratoryServer(0);
    }

    @Before
    public void setUp() {
        // This must run before anything enqueues work. The synchronous executor runs the queue's
        // WorkManager work on the enqueuing thread instead of a background pool, so await only has
        // to wait for the callbacks.
        WorkManagerTestInitHelper.initializeTestWorkManager(mApplication,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        mEnvironment = ServerRestDaoTest.environment(mServer, "thuit2024");
        // The order matters: the login yields the sampler, and the office lookup and the
        // appointment fetch below use the environment that holds it.
        mEnvironment.setSampler(new SamplerDaoImpl(mApplication).login(mEnvironment));
        mEnvironment.setOffice(new EstablishmentSampleDaoImpl(mApplication).findOffice(mEnvironment));
        // The returned list is dropped; the tests afterwards find A1 to A3 in the local database,
        // so this fetch is the step that fills it.
        new fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl(mApplication).findBySampler(mEnvironment, "S1", new Date());
        // Set last, so the activity started in the first test sees a fully prepared environment.
        mApplication.setEnvironment(mEnvironment);
    }

    @After
    public void stop() {
        mServer.close();
    }

    /**
     * Polls up to 400 times. Each round first idles the main looper for 25 ms, so callbacks and
     * broadcasts posted to it run before the check. It then sleeps 25 ms of real time, which gives
     * about 10 seconds in all before the test fails with no message.
     */
    private static void await(BooleanSupplier pCondition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (pCondition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail();
    }

    /**
     * @return the local appointment of that server key
     */
    private AppointmentBeans local(String pServerPK) {
        // Linear scan of the sampler's local appointments; it returns the first one with that
        // server key, or null, in which case finished() throws a NullPointerException.
        for (AppointmentBeans appointment : new AppointmentDaoImpl(mApplication).findBySampler(mEnvironment, "S1", null, null)) {
            if (pServerPK.equals(appointment.getServerPK())) {
                return appointment;
            }
        }
        return null;
    }

    /**
     * Only changes the bean in memory: section SAMPLE and over set to true, which marks the record
     * as ready to send; nothing is saved here.
     */
    private AppointmentBeans finished(String pServerPK) {
        AppointmentBeans appointment = local(pServerPK);
        appointment.setSection(AppointmentBeans.Section.SAMPLE);
        appointment.setOver(true);
        return appointment;
    }

    /**
     * Sends the record and waits for its callback.
     *
     * @return the failure, or null on success
     */
    private Exception send(AppointmentBeans pAppointment) throws InterruptedException {
        // One-element arrays, because the anonymous callback can only capture effectively final
        // locals; it writes into them, and the await lambda reads them.
        final Exception[] outcome = new Exception[1];
        final boolean[] done = new boolean[1];
        // success leaves outcome at null, and fail stores the exception. Both set done, so await
        // returns on either path and the caller tells them apart by the returned value.
        new SampleRecordSync(mApplication, mEnvironment, new SampleRecordFactory(mApplication, mEnvironment).withAppointment(pAppointment).build(),
                new SampleRecordCallback() {
                    @Override
                    public void success(SampleRecord pSampleRecord) {
                        done[0] = true;
                    }

                    @Override
                    public void fail(Exception pException) {
                        outcome[0] = pException;
                        done[0] = true;
                    }
                }).execute();
        await(() -> done[0]);
        return outcome[0];
    }

    /**
     * Saves the appointment as waiting, validated that many minutes ago.
     */
    private AppointmentBeans waiting(AppointmentBeans pAppointment, int pMinutes) throws Exception {
        // readerForUpdating merges the JSON into the existing bean, so only section and
        // dateValidation change. For example, 20 minutes gives a dateValidation 1,200,000 ms
        // before now.
        JsonMapper.MAPPER.readerForUpdating(pAppointment).readValue("{\"section\":\"WAITING_SAMPLE\",\"dateValidation\":"
                + (System.currentTimeMillis() - pMinutes * 60000L) + "}");
        // The returned bean carries the local PK that the queue test later uses with find.
        return new AppointmentDaoImpl(mApplication).save(mEnvironment, pAppointment);
    }

    private EnclosureBeans photo(String pName) throws Exception {
        // The file's content is its own name, so a later download can be checked byte for byte
        // against the original file name.
        Files.write(new File(mApplication.getFilesDir(), pName).toPath(), pName.getBytes());
        return bean("{'link':'" + pName + "','originalFileName':'" + pName + "'}", EnclosureBeans.class);
    }

    @Test
    public void finishedRecordReachesTheServerWithItsFilesSynchronizedAndPrintable() throws Exception {
        // Four items are expected in the list, the sampler's appointments fetched in setUp; the
        // same adapter is checked later for the update that follows the send.
        RecyclerView list = Robolectric.buildActivity(AppointmentsActivity.class).setup().get().findViewById(R.id.appointments_list);
        AppointmentsAdapter adapter = (AppointmentsAdapter) list.getAdapter();
        await(() -> adapter.getItemCount() == 4);

        // A renewable prescription, an attachment, another prescription, and a rapid test result (with
        // its photo) of an analysis to be printed
        new BiologyAnalysisDaoImpl(mApplication).save(mEnvironment, bean("{'serverPK':'7','sendSidepId':0}", BiologyAnalysisBeans.class));
        AppointmentBeans appointment = finished("A1");
        // multipleNumber 2 makes it renewable, which the findRenewableByPatient check below
        // counts.
        appointment.getPrescriptionList().add(bean("{'prescription':{'multipleNumber':2,'enclosure':{}}}", AppointmentPrescriptionBeans.class));
        // The document type c5 and patient P1 are the keys that findLastDocument and
        // findRenewableByPatient are queried with after the send.
        AppointmentAttachmentBeans attachment = bean("{'fact':{'libel':'Ordonnance','documentTypePk':'c5','entityPk':'P1'}}", AppointmentAttachmentBeans.class);
        attachment.getFact().setEnclosure(photo("ordonnance.jpg"));
        appointment.getAttachmentList().add(attachment);
        PrescriptionBeans other = new PrescriptionBeans();
        other.setEnclosure(photo("autre.jpg"));
        appointment.getOtherPrescriptions().add(other);
        DmdivResultBeans result = bean("{'analysisId':7,'resultValue1':'1'}", DmdivResultBeans.class);
        result.setEnclosure(photo("test.jpg"));
        appointment.getDmdivResultList().add(result);
        // null means the success callback ran.
        assertNull(send(appointment));

        AppointmentBeans sent = local("A1");
        assertEquals(AppointmentBeans.Status.SYNCHRONIZED, sent.getStatus());
        assertEquals(AppointmentBeans.PrintStatus.PRINTABLE, sent.getPrintStatus());
        // the patient's next record on this device finds the prescription and the document
        assertEquals(1, new PrescriptionDaoImpl(mApplication).findRenewableByPatient(mEnvironment, "P1").size());
        assertEquals("ordonnance.jpg", new FactDaoImpl(mApplication).findLastDocument(mEnvironment, "c5", sent.getPatient())
                .getEnclosure().getOriginalFileName());
        // the list shows it from the broadcast
        await(() -> adapter.getList().stream().anyMatch(a -> a.getStatus() == AppointmentBeans.Status.SYNCHRONIZED));

        // The server holds the appointment, whose files it gives back
        AppointmentBeans remote = null;
        // Keeps the last day entry whose server key is A1; if none is found, remote stays null and
        // the next line fails with a NullPointerException.
        for (AppointmentBeans day : new fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl(mApplication).findBySampler(mEnvironment, "S1", new Date())) {
            remote = "A1".equals(day.getServerPK()) ? day : remote;
        }
        assertEquals(AppointmentBeans.Section.SAMPLE, remote.getSection());
        // The bean is turned into a JSON tree to read smartphoneVersionModify, which must end with
        // the "(1.0.1)" suffix.
        assertTrue(JsonMapper.MAPPER.valueToTree(remote).get("smartphoneVersionModify").asText().endsWith("(1.0.1)"));
        EnclosureDaoImpl enclosures = new EnclosureDaoImpl(mApplication);
        // The three uploaded files: the attachment's document, the rapid test result's photo and
        // the other prescription's photo.
        for (EnclosureBeans enclosure : new EnclosureBeans[]{remote.getAttachmentList().get(0).getFact().getEnclosure(),
                remote.getDmdivResultList().get(0).getEnclosure(), remote.getOtherPrescriptions().get(0).getEnclosure()}) {
            // The name is read before download, which is given the enclosure bean and may change
            // it; the link is read only after the download.
            String original = enclosure.getOriginalFileName();
            enclosures.download(mEnvironment, enclosure);
            assertArrayEquals(original.getBytes(), Files.readAllBytes(new File(mApplication.getFilesDir(), enclosure.getLink()).toPath()));
        }
    }

    @Test
    public void serverFailingMarksTheRecordInError() throws Exception {
        // try-with-resources closes the failing server at the end of the block. Every send to it
        // gets a 500 with an HTML body.
        try (TestServer down = new TestServer().answer(500, "<html>Internal Server Error</html>")) {
            mEnvironment.setLabo(down.environment().getLabo());
            assertNotNull(send(finished("A1")));
        }
        AppointmentBeans failed = local("A1");
        assertEquals(AppointmentBeans.Status.ERROR, failed.getStatus());
        // A failed send sets the status to ERROR and the error flag, and clears the over flag that
        // finished() had set.
        assertTrue(failed.isError());
        assertFalse(failed.isOver());
    }

    @Test
    public void theQueueSendsADueWaitingRecordThenThoseLeftUnsent() throws Exception {
        // The server can't be reached: both records stay unsent
        String up = mEnvironment.getLabo();
        // The socket is closed as soon as its port is read, so nothing listens there and
        // connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            mEnvironment.setLabo("http://127.0.0.1:" + closed.getLocalPort());
        }
        assertNotNull(send(finished("A1")));
        assertNotNull(send(finished("A3")));
        // Both failed records stay in findNotSync, which the queue must empty later.
        assertEquals(2, new AppointmentDaoImpl(mApplication).findNotSync(mEnvironment).size());
        // The working URL is restored before the queue runs, so it can send them.
        mEnvironment.setLabo(up);

        // Waiting records: one validated long ago, one just now (listed first)
        AppointmentDaoImpl appointments = new AppointmentDaoImpl(mApplication);
        AppointmentBeans due = waiting(local("A2"), 20);
        SampleRecord record = new SampleRecordFactory(mApplication, mEnvironment).withSampler(mEnvironment.getSampler())
                .withPatient(bean("{'name':'NOUVEAU','sex':'F'}", PatientBeans.class)).build();
        // The new record is dated one minute before A2, so it is listed first, even though it was
        // validated only now.
        record.getAppointment().setDate(new Date(due.getDate().getTime() - 60000L));
        AppointmentBeans fresh = waiting(record.getAppointment(), 0);

        // The queue is started before updateQueue hands it the application and environment.
        SampleRecordWaitingQueue.getInstance().startQueue();
        SampleRecordWaitingQueue.getInstance().updateQueue(mApplication, mEnvironment);
        // The wait ends only when both the unsent records and the due waiting record are
        // synchronized.
        await(() -> appointments.findNotSync(mEnvironment).isEmpty() && local("A2").getStatus() == AppointmentBeans.Status.SYNCHRONIZED);
        List<AppointmentBeans> day = new fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl(mApplication).findBySampler(mEnvironment, "S1", new Date());
        for (AppointmentBeans remote : day) {
            // On the server, every appointment but A4 is now in SAMPLE: A1 and A3 were sent again,
            // and A2 was due. A4 is the only one never sent.
            assertEquals(!"A4".equals(remote.getServerPK()), remote.getSection() == AppointmentBeans.Section.SAMPLE);
        }
        // the fresh one waits for its time
        assertEquals(AppointmentBeans.Section.WAITING_SAMPLE, appointments.find(mEnvironment, fresh.getPK()).getSection());
    }
}
