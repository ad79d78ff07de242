/*
 * Each request goes through handle, which takes the path after the first /cxf/6.0/, URL-decodes
 * its segments and query, resolves the Basic login with user() and passes all of these to route.
 * Route first matches the method with the first one or two segments, then the method, first
 * segment and segment count. JSON arrays are sent wrapped in a "beans" field and byte arrays as
 * octet-stream. A Failure gives its own status with a message, and any other runtime or I/O error
 * gives 500. Handle is synchronized, so the shared data tree, stored files and id counter change
 * one request at a time.
 */
package labserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the laboratory's REST server, which can't be had here (not the real server): it
 * serves the routes of the table at the top of fr.raldario.core.dao.rest.AbstractDao under any
 * path prefix ending in /cxf/6.0/, on 127.0.0.1. It starts from the data file
 * stubs/server/laboratory.json, checks each request's HTTP Basic login and password against its
 * users (401 otherwise), keeps what it is sent in memory and answers reads from what it holds.
 * Start: java labserver.LaboratoryServer PORT [DATA_FILE] (see README, "Stand-ins").
 */
public class LaboratoryServer implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String API = "/cxf/6.0/";

    private final ObjectNode mData;
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final HttpServer mServer;
    private long mNextId = 1000;

    public LaboratoryServer(int pPort) throws IOException {
        this(Paths.get("stubs/server/laboratory.json"), pPort);
    }

    public LaboratoryServer(Path pData, int pPort) throws IOException {
        mData = (ObjectNode) MAPPER.readTree(pData.toFile());
        List<JsonNode> appointments = new ArrayList<>();
        mData.get("appointment").forEach(appointments::add);
        mData.get("preregistration").forEach(preRegistration -> appointments.add(preRegistration.get("appointment")));
        for (JsonNode appointment : appointments) {
            // "HH:mm" in the data file: that time of the day the server starts
            for (String date : new String[]{"date", "dateSample"}) {
                if (appointment.path(date).isTextual()) {
                    ((ObjectNode) appointment).put(date, LocalDate.now().atTime(LocalTime.parse(appointment.get(date).asText()))
                            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
                }
            }
            if (appointment.path("patient").isTextual()) {
                ((ObjectNode) appointment).set("patient", find("patient", "externalPk", appointment.get("patient").asText()));
            }
        }
        // the files, by current file name, in base64
        mData.path("enclosure").fields().forEachRemaining(file -> mFiles.put(file.getKey(), Base64.getDecoder().decode(file.getValue().asText())));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static void main(String[] pArgs) throws IOException {
        LaboratoryServer server = pArgs.length > 1 ? new LaboratoryServer(Paths.get(pArgs[1]), Integer.parseInt(pArgs[0]))
                : new LaboratoryServer(Integer.parseInt(pArgs[0]));
        System.out.println("Laboratory server stand-in on http://127.0.0.1:" + server.getPort() + " (any prefix before " + API + ")");
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    /**
     * An error answer: its status and message.
     */
    private static class Failure extends Exception {
        final int mStatus;

        Failure(int pStatus, String pMessage) {
            super(pMessage);
            mStatus = pStatus;
        }
    }

    private synchronized void handle(HttpExchange pExchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String path = pExchange.getRequestURI().getRawPath();
            int api = path.indexOf(API);
            if (api < 0) {
                throw new Failure(404, "Pas de route " + path);
            }
            List<String> route = new ArrayList<>();
            for (String part : path.substring(api + API.length()).split("/")) {
                route.add(decode(part));
            }
            Map<String, String> query = new HashMap<>();
            if (pExchange.getRequestURI().getRawQuery() != null) {
                for (String pair : pExchange.getRequestURI().getRawQuery().split("&")) {
                    query.put(decode(pair.substring(0, pair.indexOf('='))), decode(pair.substring(pair.indexOf('=') + 1)));
                }
            }
            answer = route(pExchange.getRequestMethod(), route, query, pExchange.getRequestBody().readAllBytes(),
                    user(pExchange.getRequestHeaders().getFirst("Authorization")));
        } catch (Failure e) {
            status = e.mStatus;
            answer = MAPPER.createObjectNode().put("message", e.getMessage());
        } catch (RuntimeException | IOException e) {
            status = 500;
            answer = MAPPER.createObjectNode().put("message", String.valueOf(e));
        }
        byte[] body;
        if (answer instanceof byte[]) {
            body = (byte[]) answer;
            pExchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        } else {
            if (answer instanceof JsonNode && ((JsonNode) answer).isArray()) {
                answer = MAPPER.createObjectNode().set("beans", (JsonNode) answer);
            }
            body = MAPPER.writeValueAsBytes(answer);
            pExchange.getResponseHeaders().add("Content-Type", "application/json");
        }
        pExchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = pExchange.getResponseBody()) {
            output.write(body);
        }
    }

    private Object route(String pMethod, List<String> pPath, Map<String, String> pQuery, byte[] pBody, ObjectNode pUser)
            throws Failure, IOException {
        int size = pPath.size();
        String last = pPath.get(size - 1);
        switch (pMethod + " " + pPath.get(0) + (size > 1 ? "/" + pPath.get(1) : "")) {
            case "GET login":
                return list(pUser.get("sampler"));
            case "GET params":
                return list(mData.get("params"));
            case "GET enterprise/caredefault":
                return list(find("enterprise", "serverPK", pUser.path("careDefault").asText()));
            case "GET establishmentsample/office":
                return list(find("establishmentsample", "serverPK", pUser.path("office").asText()));
            case "GET tour/traction":
                return filter("tour", "racingId", last);
            case "GET patient/externalpk":
                return list(found(find("patient", "externalPk", last), "Patient inconnu"));
            case "PUT patient/externalpk": {
                ObjectNode patient = body(pBody);
                JsonNode known = find("patient", "externalPk", last);
                patient.put("externalPk", last).set("serverPK", known != null ? known.get("serverPK") : null);
                return list(store("patient", patient));
            }
            case "GET patient/trschf": {
                JsonNode transfer = found(find("transfer", pQuery), "Transfert inconnu");
                return list(found(find("patient", "externalPk", transfer.path("externalPk").asText()), "Patient inconnu"));
            }
            case "GET appointment/infpat":
                return list(found(find("preregistration", pQuery), "Pré-inscription inconnue").get("appointment"));
            case "GET appointment/sampler":
                return sampler(last, LocalDate.parse(pQuery.get("date")));
            case "GET appointment/dmdivresult":
                return list(found(dmdivResult(pPath.get(2), last), "Pré-demande inconnue")[0]);
            case "GET dmdivresult/prerequest": {
                JsonNode[] found = dmdivResult(pPath.get(2), last);
                return list(found != null ? found[1] : null);
            }
            default:
                break;
        }
        switch (pMethod + " " + pPath.get(0) + " " + size) {
            case "GET catalog 1":
            case "GET land 1":
            case "GET form 1":
            case "GET enterprise 1":
            case "GET establishmentsample 1":
            case "GET samplerestablishment 1":
            case "GET biologyanalysis 1":
            case "GET citydoctor 1":
            case "GET prescription 1":
            case "GET fact 1":
            case "GET tour 1":
                return mData.get(pPath.get(0));
            case "POST appointment 1": {
                // its prescriptions, for its patient, and its attachments' facts are kept too
                ObjectNode appointment = body(pBody);
                for (JsonNode prescription : appointment.findValues("prescription")) {
                    store("prescription", ((ObjectNode) prescription).put("patientPK", appointment.path("patient").path("serverPK").asText(null)));
                }
                for (JsonNode fact : appointment.findValues("fact")) {
                    store("fact", (ObjectNode) fact);
                }
                return list(store("appointment", appointment));
            }
            case "POST tour 1":
            case "POST patient 1":
                return list(store(pPath.get(0), body(pBody)));
            case "PUT tour 2":
                return list(store("tour", body(pBody).put("serverPK", last)));
            case "GET barcode 3":
                for (JsonNode appointment : mData.get("appointment")) {
                    for (JsonNode barcode : appointment.path("barcodeList")) {
                        if (pPath.get(1).equals(barcode.path("typePK").asText()) && last.equals(barcode.path("number").asText())) {
                            return list(barcode);
                        }
                    }
                }
                return list(null);
            case "POST enclosure 1": {
                String name = (mNextId++) + "_" + pQuery.get("name");
                mFiles.put(name, pBody);
                return list(MAPPER.createObjectNode().put("serverPK", String.valueOf(mNextId++))
                        .put("originalFileName", pQuery.get("name")).put("currentFileName", name));
            }
            case "GET enclosure 2":
                return found(mFiles.get(last), "Fichier inconnu");
            default:
                throw new Failure(404, "Pas de route " + pMethod + " " + String.join("/", pPath));
        }
    }

    /**
     * @return the user of the Basic credentials
     */
    private ObjectNode user(String pAuthorization) throws Failure {
        if (pAuthorization != null && pAuthorization.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(pAuthorization.substring(6)), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            for (JsonNode user : mData.get("user")) {
                if (colon > 0 && user.path("login").asText().equals(credentials.substring(0, colon))
                        && user.path("password").asText().equals(credentials.substring(colon + 1))) {
                    return (ObjectNode) user;
                }
            }
        }
        throw new Failure(401, "Identifiant ou mot de passe incorrect");
    }

    /**
     * @return the sampler's appointments of that day, by the server's time zone
     */
    private ArrayNode sampler(String pSamplerPK, LocalDate pDay) {
        ArrayNode appointments = MAPPER.createArrayNode();
        for (JsonNode appointment : mData.get("appointment")) {
            if (pSamplerPK.equals(appointment.path("samplerPK").asText()) && appointment.path("date").isNumber()
                    && pDay.equals(Instant.ofEpochMilli(appointment.get("date").asLong()).atZone(ZoneId.systemDefault()).toLocalDate())) {
                appointments.add(appointment);
            }
        }
        return appointments;
    }

    /**
     * @return the appointment and its device result of that device and product, or null
     */
    private JsonNode[] dmdivResult(String pDmdivId, String pProductExternalPk) {
        for (JsonNode appointment : mData.get("appointment")) {
            for (JsonNode result : appointment.path("dmdivResultList")) {
                if (pDmdivId.equals(result.path("dmdivId").asText()) && pProductExternalPk.equals(result.path("productExternalPk").asText())) {
                    return new JsonNode[]{appointment, result};
                }
            }
        }
        return null;
    }

    /**
     * Keeps the bean: it replaces the one of the same serverPK, or it is added with a new serverPK
     * and serverId. The sender's local id is not kept.
     */
    private ObjectNode store(String pList, ObjectNode pBean) {
        pBean.remove("id");
        ArrayNode list = (ArrayNode) mData.get(pList);
        if (pBean.path("serverPK").isTextual()) {
            for (int i = 0; i < list.size(); i++) {
                if (pBean.get("serverPK").equals(list.get(i).get("serverPK"))) {
                    list.set(i, pBean);
                    return pBean;
                }
            }
        } else {
            pBean.put("serverId", mNextId).put("serverPK", String.valueOf(mNextId++));
        }
        list.add(pBean);
        return pBean;
    }

    private JsonNode find(String pList, String pField, String pValue) {
        for (JsonNode bean : mData.get(pList)) {
            if (pValue.equals(bean.path(pField).asText(null))) {
                return bean;
            }
        }
        return null;
    }

    /**
     * @return the entry whose fields have the query's values
     */
    private JsonNode find(String pList, Map<String, String> pQuery) {
        for (JsonNode bean : mData.get(pList)) {
            if (pQuery.entrySet().stream().allMatch(entry -> entry.getValue().equals(bean.path(entry.getKey()).asText(null)))) {
                return bean;
            }
        }
        return null;
    }

    private ArrayNode filter(String pList, String pField, String pValue) {
        ArrayNode beans = MAPPER.createArrayNode();
        mData.get(pList).forEach(bean -> {
            if (pValue.equals(bean.path(pField).asText(null))) {
                beans.add(bean);
            }
        });
        return beans;
    }

    private static <T> T found(T pBean, String pMessage) throws Failure {
        if (pBean == null) {
            throw new Failure(404, pMessage);
        }
        return pBean;
    }

    private static ArrayNode list(JsonNode pBean) {
        ArrayNode list = MAPPER.createArrayNode();
        if (pBean != null && !pBean.isNull() && !pBean.isMissingNode()) {
            list.add(pBean);
        }
        return list;
    }

    private static ObjectNode body(byte[] pBody) throws IOException {
        return (ObjectNode) MAPPER.readTree(pBody);
    }

    private static String decode(String pText) {
        return URLDecoder.decode(pText.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
