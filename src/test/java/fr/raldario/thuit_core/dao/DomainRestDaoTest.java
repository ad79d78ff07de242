/*
 * Exercises the REST DAOs against a TestServer that serves queued answers in order and records
 * each request line and body. The assertions check the request method, path and encoding, how
 * answers map to beans and exceptions, and which DAOs also store the result locally. The requests
 * and bodies indexes count across a whole test, so each index check depends on how many calls came
 * before it.
 */
package fr.raldario.thuit_core.dao;

import static fr.raldario.core.TestServer.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import fr.raldario.core.TestServer;
import fr.raldario.core.dao.rest.exception.HttpClientErrorResponseException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.rest.BiologyAnalysisDaoImpl;
import fr.raldario.slc_med_core.dao.rest.PatientDaoImpl;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.rest.BarCodeDaoImpl;
import fr.raldario.thuit_core.dao.rest.DmdivResultDaoImpl;
import fr.raldario.thuit_core.dao.rest.ThuitPatientDaoImpl;
import fr.raldario.thuit_core.dao.rest.TourDaoImpl;

@RunWith(RobolectricTestRunner.class)
public class DomainRestDaoTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * bodies shares the index of requests; the body is decoded as UTF-8.
     */
    private static String body(TestServer pServer, int pIndex) {
        return new String(pServer.bodies.get(pIndex), StandardCharsets.UTF_8);
    }

    @Test
    public void patientsAreFoundAndSaved() throws Exception {
        try (TestServer server = new TestServer()) {
            Environment environment = server.environment();
            PatientDaoImpl dao = new PatientDaoImpl(mContext);
            // Two answers are queued: the first call gets the 200 and the second the 404.
            server.answer(200, "{'beans':[{'serverPK':'P1','name':'MARTIN'}]}").answer(404, "{'message':'Patient inconnu'}");
            assertEquals("MARTIN", dao.findByExternalPK(environment, "IPE/1").getName());
            // The '/' in the external key is percent-encoded as %2F, so it stays within one path
            // segment.
            assertEquals("GET /cxf/6.0/patient/externalpk/IPE%2F1", server.requests.get(0));
            // The 404's JSON message is parsed into the exception's error response.
            assertEquals("Patient inconnu", assertThrows(HttpClientErrorResponseException.class,
                    () -> dao.findByExternalPK(environment, "IPE2")).getErrorResponse().getMessage());

            PatientBeans patient = bean("{'id':5,'externalPk':'IPE1','name':'MARTIN'}", PatientBeans.class);
            // These answers go to saveByExternalPK (request 2) and save (request 3), in that
            // order.
            server.answer(200, "{'beans':[{'serverPK':'P1','externalPk':'IPE1'}]}").answer(200, "{'beans':[{'serverPK':'P2'}]}");
            PatientBeans saved = dao.saveByExternalPK(environment, patient);
            assertEquals("PUT /cxf/6.0/patient/externalpk/IPE1", server.requests.get(2));
            assertTrue(body(server, 2).contains("\"name\":\"MARTIN\""));
            assertEquals("P1", saved.getServerPK());
            // The server key comes from the answer, but the local id 5 survives, since the answer
            // carries no id.
            assertEquals(5, saved.getId());
            // save uses POST and also keeps id 5, even though its answer holds another server key.
            assertEquals(5, dao.save(environment, patient).getId());
            assertEquals("POST /cxf/6.0/patient", server.requests.get(3));

            server.answer(200, "{'beans':[{'serverPK':'P3','name':'TRANSFERE'}]}");
            assertEquals("TRANSFERE", new ThuitPatientDaoImpl(mContext).findByTrsChf(environment, "1", "ab+/c=").getName());
            // '+', '/' and '=' in the query value are encoded as %2B, %2F and %3D.
            assertEquals("GET /cxf/6.0/patient/trschf?version=1&data=ab%2B%2Fc%3D", server.requests.get(4));
        }
    }

    @Test
    public void appointmentsBarcodesAndDeviceResults() throws Exception {
        try (TestServer server = new TestServer()) {
            Environment environment = server.environment();
            AppointmentDaoImpl dao = new AppointmentDaoImpl(mContext);
            server.answer(200, "{'beans':[{'serverPK':'a1','fastStatusId':-70196,'section':'PRE_REQUEST'}]}")
                    .answer(200, "{'beans':[{'serverPK':'a2','dmdivResultList':[{'productExternalPk':'K1'}]}]}")
                    .answer(200, "{'beans':[{'serverPK':'a3','serverId':33,'over':true}]}");
            assertEquals(Long.valueOf(-70196L), dao.findByInfPat(environment, "2", "x y").getFastStatusId());
            // A space in the query value is encoded as %20, not '+'.
            assertEquals("GET /cxf/6.0/appointment/infpat?version=2&data=x%20y", server.requests.get(0));
            assertEquals("K1", dao.findByDmdivResult(environment, -70113L, "K1").getDmdivResultList().get(0).getProductExternalPk());
            // The negative id goes into the path as it is.
            assertEquals("GET /cxf/6.0/appointment/dmdivresult/-70113/K1", server.requests.get(1));
            AppointmentBeans saved = dao.save(environment, bean("{'id':8,'qrcodeOrigin':'QR'}", AppointmentBeans.class));
            assertEquals("POST /cxf/6.0/appointment", server.requests.get(2));
            assertTrue(body(server, 2).contains("\"qrcodeOrigin\":\"QR\""));
            assertEquals(8, saved.getId());
            // The saved bean keeps the local id 8 sent and gains serverId 33 from the answer.
            assertEquals(Long.valueOf(33L), saved.getServerId());

            server.answer(200, "{'beans':[]}").answer(200, "{'beans':[{'number':'123'}]}");
            // An empty beans list gives null rather than an exception; the second call hits the
            // same URL as request 4.
            assertNull(new BarCodeDaoImpl(mContext).find(environment, -5L, "123"));
            assertEquals("GET /cxf/6.0/barcode/-5/123", server.requests.get(3));
            assertEquals("123", new BarCodeDaoImpl(mContext).find(environment, -5L, "123").getNumber());

            server.answer(200, "{'beans':[]}");
            // Request index 5, because the two barcode lookups used 3 and 4.
            assertNull(new DmdivResultDaoImpl(mContext).findByPreRequest(environment, -70114L, "O-1"));
            assertEquals("GET /cxf/6.0/dmdivresult/prerequest/-70114/O-1", server.requests.get(5));
        }
    }

    @Test
    public void catalogueAndToursAreMirroredLocally() throws Exception {
        try (TestServer server = new TestServer()) {
            Environment environment = server.environment();
            server.answer(200, "{'beans':[{'serverPK':'A1','label':'Glycemie','platform':'#7#'}]}");
            // The return value is dropped; the next assertion reads the analysis from the local
            // SQL DAO, so this REST find also stores what it gets.
            new BiologyAnalysisDaoImpl(mContext).find(environment);
            assertEquals("GET /cxf/6.0/biologyanalysis", server.requests.get(0));
            assertEquals("Glycemie", new fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl(mContext).findByServerPK(environment, "A1").getLabel());

            TourDaoImpl dao = new TourDaoImpl(mContext);
            server.answer(200, "{'beans':[{'serverPK':'t1'},{'serverPK':'t2'}]}");
            assertEquals(2, dao.find(environment).size());
            assertEquals("GET /cxf/6.0/tour", server.requests.get(1));

            // A new tour is created with POST, a known one saved with PUT; both come back synced
            server.answer(200, "{'beans':[{'serverPK':'t3'}]}").answer(200, "{'beans':[{'serverPK':'t1'}]}");
            // A tour with no server key is created with POST, and the saved result comes back
            // marked as synced.
            assertTrue(dao.save(environment, new TourBeans()).isSync());
            assertEquals("POST /cxf/6.0/tour", server.requests.get(2));
            TourBeans known = bean("{'serverPK':'t1'}", TourBeans.class);
            assertTrue(dao.save(environment, known).isSync());
            assertEquals("PUT /cxf/6.0/tour/t1", server.requests.get(3));
            // A synced tour is not sent again
            known.setSync(true);
            dao.save(environment, known);
            // Still 4 requests, because saving a synced tour sends nothing.
            assertEquals(4, server.requests.size());
            // update replaces a known tour with PUT too
            server.answer(200, "{'beans':[{'serverPK':'t1'}]}");
            // update sends its PUT even though known is marked synced at this point, unlike save.
            dao.update(environment, known);
            assertEquals("PUT /cxf/6.0/tour/t1", server.requests.get(4));

            // 400 and 500 become DaoExceptions; other statuses pass as they are
            known.setSync(false);
            server.answer(400, "{'message':'invalide'}").answer(409, "{'message':'conflit'}");
            assertThrows(DaoException.class, () -> dao.save(environment, known));
            assertThrows(HttpClientErrorResponseException.class, () -> dao.save(environment, known));
        }
    }
}
