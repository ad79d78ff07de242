// Stand-in for the online identity-check service (the SDK's gateway), which can't be had: a small
// HTTP/1.1 server on a ServerSocket, which tests start in-process on a free port, with the routes
// the SDK's repositories call (GatewayApi). It keeps what it is sent (tokens, documents with their
// images, files with their documents and attachments, tasks, video scans) and answers from it: a
// token for a known client id and secret, then only requests bearing a token of the realm; an
// image passes the quality check when it decodes and its shorter side has MIN_SIDE pixels or more;
// a check task ends when each side of its document passes by its last image, and fails otherwise.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class CheckServiceStandIn(private val clients: Map<String, Client>) : Closeable {

    class Client(val secret: String, val realm: String)

    class StoredImage(val part: String, val bytes: ByteArray) {
        val passes = ImageIO.read(ByteArrayInputStream(bytes))?.let { minOf(it.width, it.height) >= MIN_SIDE } == true
    }

    class Document(val uid: String, val realm: String) {
        val images: MutableList<StoredImage> = java.util.Collections.synchronizedList(mutableListOf())
        val videoScans: MutableSet<String> = ConcurrentHashMap.newKeySet()
        var captureOnNfcDeactivation: Boolean? = null
        fun passes() = images.isNotEmpty() && images.groupBy { it.part }.values.all { it.last().passes }
    }

    class Folder(val uid: String, val realm: String) {
        val documentUids: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
        val attachments = ConcurrentHashMap<String, ByteArray>()
    }

    class Task(val uid: String, val documentUid: String, val status: String)

    private class Request(val method: String, val segments: List<String>, val query: Map<String, String>, val headers: Map<String, String>, val body: ByteArray)

    private class Response(val status: Int, val body: Any? = null)

    val documents = ConcurrentHashMap<String, Document>()
    val folders = ConcurrentHashMap<String, Folder>()
    val tasks = ConcurrentHashMap<String, Task>()
    private val tokens = ConcurrentHashMap<String, String>()

    private val gson = Gson()
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val workers = Executors.newCachedThreadPool { Thread(it, "check-service").apply { isDaemon = true } }

    val url = "http://localhost:${server.localPort}/"

    init {
        workers.execute {
            while (!server.isClosed) {
                runCatching { server.accept() }.onSuccess { socket -> workers.execute { serve(socket) } }
            }
        }
    }

    override fun close() {
        server.close()
        workers.shutdownNow()
    }

    private fun serve(socket: Socket) = socket.use {
        val request = read(it.getInputStream()) ?: return@use
        val response = try {
            route(request)
        } catch (e: NoSuchElementException) {
            Response(404, mapOf("error" to e.message))
        } catch (e: RuntimeException) {
            Response(400, mapOf("error" to e.toString()))
        }
        val body = response.body?.let { b -> gson.toJson(b).toByteArray() } ?: ByteArray(0)
        val reason = mapOf(200 to "OK", 400 to "Bad Request", 401 to "Unauthorized", 404 to "Not Found").getValue(response.status)
        it.getOutputStream().run {
            write("HTTP/1.1 ${response.status} $reason\r\nContent-Type: application/json\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
            write(body)
            flush()
        }
    }

    private fun read(input: InputStream): Request? {
        val start = readLine(input)?.split(" ")?.takeIf { it.size == 3 } ?: return null
        val headers = generateSequence { readLine(input)?.takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        // The body is read only by Content-Length, so a chunked request body gets an empty body
        // here and its chunks are left unread, unlike an HTTP/1.1 server, which must accept
        // chunked transfer coding.
        val body = ByteArray(headers["content-length"]?.toInt() ?: 0).also { DataInputStream(input).readFully(it) }
        val target = start[1]
        return Request(
            start[0],
            target.substringBefore('?').split('/').filter { it.isNotEmpty() }.map { decode(it) },
            form(target.substringAfter('?', "")),
            headers,
            body
        )
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return line.takeIf { it.isNotEmpty() }?.toString()
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    /**
     * URLDecoder does form decoding, so a '+' in a path segment becomes a space here, whereas in a
     * URL path a '+' stands for itself.
     */
    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun form(s: String) = s.split('&').filter { it.isNotEmpty() }.associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

    private fun ok(vararg fields: Pair<String, Any?>) = Response(200, mapOf(*fields))

    private fun route(r: Request): Response {
        val s = r.segments
        if (r.method == "POST" && s.size == 3 && s[0] == "auth" && s[2] == "token") return token(s[1], form(String(r.body)))
        val realm = s.firstOrNull() ?: throw NoSuchElementException("no realm")
        if (tokens[r.headers["authorization"]?.removePrefix("Bearer ")] != realm) return Response(401, mapOf("error" to "no valid token for $realm"))
        // The route with its uids replaced by *, e.g. "POST files/*/documents/*".
        val route = r.method + " " + s.drop(1).mapIndexed { i, part -> if (i % 2 == 1) "*" else part }.joinToString("/")
        val uid = s.getOrNull(2).orEmpty()
        return when (route) {
            "GET tasks/*" -> ok("status" to tasks.getValue(uid).status)
            "POST liveness" -> liveness(realm, r.query)
            "POST documents" -> addImage(newDocument(realm), r.body)
            "POST documents/*/images" -> addImage(document(realm, uid), r.body)
            "POST documents/*/fast-check" -> document(realm, uid).let { ok("taskUid" to newTask(it).uid, "qualityOk" to it.passes(), "securityCheckErrors" to emptyList<Int>()) }
            "POST documents/*/check" -> ok("taskUid" to newTask(document(realm, uid)).uid)
            "PATCH documents/*" -> {
                document(realm, uid).captureOnNfcDeactivation = gson.fromJson(String(r.body), JsonObject::class.java)["captureOnNfcDeactivation"].asBoolean
                Response(200)
            }
            "POST documents/*/falcon-token" -> document(realm, uid).let { ok("token" to UUID.randomUUID().toString()) }
            "POST documents/*/videoscan" -> {
                document(realm, uid).videoScans += r.query.getValue("imagePart")
                ok("token" to UUID.randomUUID().toString())
            }
            "GET documents/*/videoscan" -> document(realm, uid).let { ok("sessionRectoStatus" to scanStatus(it, "RECTO"), "sessionVersoStatus" to scanStatus(it, "VERSO")) }
            "POST files" -> ok("folderUid" to Folder(UUID.randomUUID().toString(), realm).also { folders[it.uid] = it }.uid)
            "PUT files/*/documents/*" -> {
                folder(realm, uid).documentUids += document(realm, s[4]).uid
                Response(200)
            }
            "POST files/*/attachments" -> attachment(folder(realm, uid), r)
            else -> throw NoSuchElementException("no route $route")
        }
    }

    private fun token(realm: String, form: Map<String, String>): Response {
        val client = clients[form["client_id"]]
        if (client == null || client.secret != form["client_secret"] || client.realm != realm) return Response(401, mapOf("error" to "unknown client"))
        return ok("access_token" to UUID.randomUUID().toString().also { tokens[it] = realm })
    }

    private fun document(realm: String, uid: String?) = documents.getValue(uid.orEmpty()).takeIf { it.realm == realm } ?: throw NoSuchElementException(uid)

    private fun folder(realm: String, uid: String) = folders.getValue(uid).takeIf { it.realm == realm } ?: throw NoSuchElementException(uid)

    private fun newDocument(realm: String) = Document(UUID.randomUUID().toString(), realm).also { documents[it.uid] = it }

    private fun newTask(document: Document, status: String = if (document.passes()) "ENDED" else "FAILED") =
        Task(UUID.randomUUID().toString(), document.uid, status).also { tasks[it.uid] = it }

    /** Keeps the side sent and answers what the checks can tell of it and of the device. */
    private fun addImage(document: Document, body: ByteArray): Response {
        val request = gson.fromJson(String(body), JsonObject::class.java)
        val image = request.getAsJsonObject("image")
        val stored = StoredImage(image["documentPartCode"].asString, Base64.getDecoder().decode(image["image"].asString))
        document.images += stored
        val device = request.getAsJsonObject("deviceCapabilities")
        return ok(
            "documentUid" to document.uid,
            "imageParts" to document.images.map { it.part },
            "qualityOk" to stored.passes,
            "emrtdStatus" to "AVAILABLE".takeIf { device["nfc"].asBoolean },
            "videoScanStatus" to "AVAILABLE".takeIf { device["videoProof"].asBoolean },
            "securityCheckErrors" to emptyList<Int>()
        )
    }

    private fun liveness(realm: String, query: Map<String, String>): Response {
        document(realm, query["referenceDocumentUid"])
        val document = newDocument(realm)
        query["folderUid"]?.let { folder(realm, it).documentUids += document.uid }
        return ok("taskUid" to newTask(document, "LIVENESS_STARTED").uid, "documentUid" to document.uid, "token" to UUID.randomUUID().toString())
    }

    private fun scanStatus(document: Document, part: String) = when {
        part !in document.videoScans -> null
        document.images.any { it.part == part && it.passes } -> "OK"
        else -> "FAILED"
    }

    /** A multipart upload of one file, kept under its name, as a document of its own. */
    private fun attachment(folder: Folder, r: Request): Response {
        val boundary = "--" + r.headers.getValue("content-type").substringAfter("boundary=").trim('"')
        val part = String(r.body, Charsets.ISO_8859_1).split(boundary)[1]
        val name = part.substringBefore("\r\n\r\n").substringAfter("filename=\"").substringBefore('"')
        val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        folder.attachments[name] = bytes
        val document = newDocument(folder.realm).apply { images += StoredImage("OTHER", bytes) }
        folder.documentUids += document.uid
        return ok("taskUid" to newTask(document).uid, "documentUid" to document.uid)
    }

    companion object {
        const val MIN_SIDE = 400
    }
}
