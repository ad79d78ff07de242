/*
 * Checks the REST DAOs end to end against a LaboratoryServer opened for each test. Each call gets
 * an Environment whose laboratory URL points at that server's port on 127.0.0.1. JUnit builds a
 * new instance for every test method, so the constructor opens a fresh server each time, stop()
 * closes it afterwards, and nothing carries over between the two tests. The first test covers
 * login and patient lookup by external key; the second saves an appointment and reads it back.
 */
package fr.raldario.thuit_core.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import fr.raldario.core.dao.rest.exception.HttpClientErrorResponseException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.utils.JsonMapper;
import fr.raldario.slc_med_core.dao.rest.PatientDaoImpl;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.rest.SamplerDaoImpl;
import labserver.LaboratoryServer;

/**
 * The app's REST DAOs against the laboratory server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRestDaoTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final LaboratoryServer mServer;

    public ServerRestDaoTest() throws Exception {
        // Created with 0 rather than a fixed port, so the URL built in environment() takes the
        // port from getPort().
        mServer = new LaboratoryServer(0);
    }

    @After
    public void stop() {
        mServer.close();
    }

    /** An environment that logs in to the stand-in server as its sampler, with this password. */
    public static Environment environment(LaboratoryServer pServer, String pPassword) {
        Environment environment = new Environment();
        environment.setLabo("http://127.0.0.1:" + pServer.getPort() + "/demo");
        environment.setLogin("preleveur");
        environment.setPassword(pPassword);
        return environment;
    }

    @Test
    public void loginAndPatientLookups() {
        assertEquals("S1", new SamplerDaoImpl(mContext).login(environment(mServer, "thuit2024")).getServerPK());
        assertThrows(LoginException.class, () -> new SamplerDaoImpl(mContext).login(environment(mServer, "wrong")));

        PatientDaoImpl patientDao = new PatientDaoImpl(mContext);
        assertEquals("MARTIN", patientDao.findByExternalPK(environment(mServer, "thuit2024"), "100001").getName());
        // assertThrows returns the caught exception, so its HTTP status can be checked too: an
        // unknown external key must give 404, not some other client error.
        assertEquals(404, assertThrows(HttpClientErrorResponseException.class,
                () -> patientDao.findByExternalPK(environment(mServer, "thuit2024"), "999999")).getRawStatusCode());
    }

    @Test
    public void savedAppointmentIsReadBack() throws Exception {
        Environment environment = environment(mServer, "thuit2024");
        // The date is the current time in epoch milliseconds, so the appointment falls on the day
        // that findBySampler asks for below with new Date().
        AppointmentBeans appointment = JsonMapper.MAPPER.readValue("{\"id\":7,\"samplerPK\":\"S9\",\"date\":" + new Date().getTime()
                + ",\"section\":\"SAMPLE\",\"patient\":{\"name\":\"NOUVEAU\"}}", AppointmentBeans.class);
        AppointmentBeans saved = new AppointmentDaoImpl(mContext).save(environment, appointment);
        assertEquals(7, saved.getId());

        List<AppointmentBeans> day = new AppointmentDaoImpl(mContext).findBySampler(environment, "S9", new Date());
        assertEquals(1, day.size());
        assertEquals(saved.getServerPK(), day.get(0).getServerPK());
        // Fully qualified because the sql package's class has the same simple name as the imported
        // REST AppointmentDaoImpl; the test expects it to find the saved patient's name as well.
        assertEquals("NOUVEAU", new fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl(mContext)
                .findBySampler(environment, "S9", null, new Date(), null).get(0).getPatient().getName());
    }
}
