package fr.raldario.core;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import fr.raldario.core.dao.utils.JsonMapper;
import fr.raldario.thuit.environment.Environment;

/**
 * Test helper: an HTTP server on 127.0.0.1 that answers the queued (status, body) pairs in turn
 * and records each request as "METHOD raw-uri", with its Authorization header and body.
 */
public class TestServer implements AutoCloseable {

    public final List<String> requests = new ArrayList<>();
    public final List<String> authorizations = new ArrayList<>();
    public final List<byte[]> bodies = new ArrayList<>();
    private final Deque<Object[]> mAnswers = new ArrayDeque<>();
    private final HttpServer mServer;

    public TestServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : ""));
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            bodies.add(readAll(exchange.getRequestBody()));
            Object[] answer = mAnswers.isEmpty() ? new Object[]{500, ""} : mAnswers.poll();
            byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", ((String) answer[1]).startsWith("{") ? "application/json" : "application/octet-stream");
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        mServer.start();
    }

    /**
     * Queues an answer; single quotes in the body stand for double quotes.
     */
    public TestServer answer(int pStatus, String pBody) {
        mAnswers.add(new Object[]{pStatus, pBody.replace('\'', '"')});
        return this;
    }

    /**
     * @return the application's environment pointing at this server, logged in as "nurse"
     */
    public Environment environment() {
        Environment environment = new Environment();
        environment.setLabo("http://127.0.0.1:" + mServer.getAddress().getPort());
        environment.setLogin("nurse");
        environment.setPassword("secret");
        return environment;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    /**
     * Reads a bean from JSON whose single quotes stand for double quotes.
     */
    public static <T> T bean(String pJson, Class<T> pClass) throws IOException {
        return JsonMapper.MAPPER.readValue(pJson.replace('\'', '"'), pClass);
    }

    private static byte[] readAll(InputStream pInput) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = pInput.read(buffer)) > 0; ) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }
}
