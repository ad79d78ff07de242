/*
 * Tests run EnclosureDaoImpl against a local TestServer and cover three things: uploading a file
 * from the app's files directory, downloading into it, and turning HTTP error statuses and dead
 * connections into exceptions. The server answers queued responses in order, one per request, so
 * each test queues exactly the answers its calls will use. The recorded requests, Authorization
 * headers and bodies are then checked by index.
 */
package fr.raldario.core.dao.rest;

import static fr.raldario.core.TestServer.bean;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.ResourceAccessException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import fr.raldario.core.TestServer;
import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.dao.environment.AbstractEnvironment;
import fr.raldario.core.dao.rest.exception.HttpClientErrorResponseException;
import fr.raldario.core.dao.rest.exception.HttpStatusCodeResponseException;
import fr.raldario.core.dao.rest.utils.DisableException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;

@RunWith(RobolectricTestRunner.class)
public class AbstractDaoTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void enclosureIsUploadedThenDownloaded() throws Exception {
        // Creates a three-byte file whose name matches the bean's link, and those bytes are
        // expected as the upload body.
        Files.write(new File(mContext.getFilesDir(), "photo.jpg").toPath(), new byte[]{1, 2, 3});
        try (TestServer server = new TestServer()) {
            // The first answer is the JSON list the upload reads back. The second is the raw
            // download body, sent as octet-stream because it does not start with "{".
            server.answer(200, "{'beans':[{'serverPK':'9','currentFileName':'srv-9.jpg'}]}").answer(200, "ABC");
            EnclosureDaoImpl dao = new EnclosureDaoImpl(mContext);

            EnclosureBeans uploaded = dao.upload(server.environment(), bean("{'link':'photo.jpg','originalFileName':'ordo 1+2.jpg'}", EnclosureBeans.class));
            // The original file name goes into the "name" query parameter, percent-encoded: "ordo
            // 1+2.jpg" becomes "ordo%201%2B2.jpg", and the raw query keeps that encoding.
            assertEquals("POST /cxf/6.0/enclosure?name=ordo%201%2B2.jpg", server.requests.get(0));
            // Basic authentication is built from the environment's login and password, joined by
            // ":" and Base64-encoded.
            assertEquals("Basic " + Base64.getEncoder().encodeToString("nurse:secret".getBytes(StandardCharsets.UTF_8)), server.authorizations.get(0));
            assertArrayEquals(new byte[]{1, 2, 3}, server.bodies.get(0));
            // The returned bean takes the server's file name from the answer but keeps its local
            // link, and it is marked as uploaded.
            assertEquals("srv-9.jpg", uploaded.getCurrentFileName());
            assertEquals("photo.jpg", uploaded.getLink());
            assertTrue(uploaded.isUploaded());

            EnclosureBeans enclosure = bean("{'currentFileName':'srv-9.jpg'}", EnclosureBeans.class);
            // Downloading by currentFileName is expected to set the link to that name and write
            // the response body to a file of the same name.
            dao.download(server.environment(), enclosure);
            assertEquals("GET /cxf/6.0/enclosure/srv-9.jpg", server.requests.get(1));
            assertEquals("srv-9.jpg", enclosure.getLink());
            assertEquals("ABC", new String(Files.readAllBytes(new File(mContext.getFilesDir(), "srv-9.jpg").toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void errorAnswersBecomeTheirExceptions() throws Exception {
        // One bean and one DAO serve every case, and each download uses up exactly one queued
        // answer.
        EnclosureBeans enclosure = bean("{'currentFileName':'x.pdf'}", EnclosureBeans.class);
        EnclosureDaoImpl dao = new EnclosureDaoImpl(mContext);
        try (TestServer server = new TestServer()) {
            AbstractEnvironment environment = server.environment();
            // Each status maps to its own exception: 401 to login, 403 to disable, 410 to reset
            // and 426 to update.
            Object[][] cases = {{401, LoginException.class}, {403, DisableException.class}, {410, ResetException.class},
                    {426, UpdateException.class}};
            for (Object[] c : cases) {
                // The exception message must equal the JSON "message" field, so status 401 gives
                // "refused 401".
                server.answer((Integer) c[0], "{'message':'refused " + c[0] + "'}");
                RuntimeException e = assertThrows(RuntimeException.class, () -> dao.download(environment, enclosure));
                // The class is compared exactly, so a subclass or superclass would fail.
                assertEquals(c[1], e.getClass());
                assertEquals("refused " + c[0], e.getMessage());
            }

            server.answer(404, "{'message':'unknown file'}");
            // 404 is not in the table above. It is expected as a client-error exception that
            // carries the status and the parsed error body.
            HttpStatusCodeResponseException notFound = assertThrows(HttpClientErrorResponseException.class, () -> dao.download(environment, enclosure));
            assertEquals(HttpStatus.NOT_FOUND, notFound.getStatusCode());
            assertEquals("unknown file", notFound.getErrorResponse().getMessage());

            server.answer(502, "gateway down");
            // A plain-text 502 body cannot be parsed, so the status exception carries a null error
            // response. assertThrows here also accepts subclasses.
            HttpStatusCodeResponseException serverError = assertThrows(HttpStatusCodeResponseException.class, () -> dao.download(environment, enclosure));
            assertEquals(HttpStatus.BAD_GATEWAY, serverError.getStatusCode());
            assertNull(serverError.getErrorResponse());

            // An answer that can't be read as a ListResponse
            Files.write(new File(mContext.getFilesDir(), "a.jpg").toPath(), new byte[]{1});
            // Truncated JSON on a 200 answer makes the upload fail with DaoException.
            server.answer(200, "{'beans':[");
            assertThrows(DaoException.class, () -> dao.upload(environment, bean("{'link':'a.jpg'}", EnclosureBeans.class)));

            server.close();
            // With the server closed, the connection failure surfaces as Spring's
            // ResourceAccessException.
            assertThrows(ResourceAccessException.class, () -> dao.download(environment, enclosure));
        }
    }
}
