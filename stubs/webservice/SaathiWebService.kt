// Stand-in for the app's web service (POST <base>/saathi.php under .../webservices/), which is not
// reachable here. It runs on loopback with the JDK's HttpServer and answers, from what it is sent
// and from in-memory state, the operations the app's APIClient uses, picked by the body's "action":
//   login         - finds or creates the user by social_id, opens a new session, returns the User
//   saathi_status - returns the User named by the USER_ID header (web_url "" once logged out)
//   fcm           - stores the FCM token for the USER_ID user
//   config        - returns the "config" object of stubs/webservice/config.json
//   logout        - ends the session named by the SESSION_ID header
// Answers follow the app's model classes: {"code":200,"status":"success","response":{"content":..,"total":1}};
// errors are {"code":<http>,"status":"error","message":..} with HTTP 400 (bad request), 401 (unknown
// user or session), 404/405 (wrong path or method) or 500 (settings file unreadable).
// Every request reaching the server is recorded in `requests` for tests to inspect.
package webservice

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TreeMap
import java.util.UUID

object SaathiWebService {
    /** One request as received; header lookup ignores case. */
    class ReceivedRequest(val action: String?, val body: String, val json: JsonObject?, rawHeaders: Map<String, List<String>>) {
        val headers: Map<String, List<String>> = TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER).apply { putAll(rawHeaders) }
        /** First value of the header [name] (any case), or null. */
        fun header(name: String): String? = headers[name]?.firstOrNull()
        override fun toString() = "ReceivedRequest(action=$action, body=$body, headers=$headers)"
    }

    private class UserRec(val userId: Int, val socialId: String?, var lang: String, var fcmId: String = "", var sessionId: String = "")
    private class Session(val id: String, val userId: Int, val lastLogin: String, var ended: Boolean = false)
    private class Fail(val httpCode: Int, message: String) : Exception(message)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: HttpServer? = null
    private var nextUserId = 1
    private val users = mutableMapOf<Int, UserRec>()
    private val sessions = mutableMapOf<String, Session>()
    private val received = mutableListOf<ReceivedRequest>()

    /** "http://127.0.0.1:<port>/webservices/" while running, else null. */
    val baseUrl: String? @Synchronized get() = server?.let { "http://127.0.0.1:${it.address.port}/webservices/" }

    /** Snapshot of the requests received since start or the last [clear]. */
    val requests: List<ReceivedRequest> @Synchronized get() = received.toList()

    /** Starts the server if it is not running (port 0 = any free port); returns the base URL. */
    @Synchronized
    fun start(port: Int = 0): String {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
                createContext("/webservices/saathi.php") { handle(it) }
                start()
            }
        }
        return baseUrl!!
    }

    /** Starts the server and points the app at it through the "saathi.api.url" system property. */
    fun startAndPoint(port: Int = 0): String = start(port).also { System.setProperty("saathi.api.url", it) }

    @Synchronized
    fun stop() { server?.stop(0); server = null }

    /** Forgets users, sessions and recorded requests (user ids start again at 1). */
    @Synchronized
    fun clear() { users.clear(); sessions.clear(); received.clear(); nextUserId = 1 }

    private fun handle(ex: HttpExchange) {
        val (code, answer) = try {
            200 to dispatch(ex)
        } catch (f: Fail) {
            f.httpCode to JsonObject().apply { addProperty("code", f.httpCode); addProperty("status", "error"); addProperty("message", f.message) }
        }
        val bytes = gson.toJson(answer).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(ex: HttpExchange): JsonObject {
        val text = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        val json = try { JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject } catch (e: Exception) { null }
        val action = json?.str("action")
        val headers: Map<String, List<String>> = ex.requestHeaders
        synchronized(this) {
            val h = ReceivedRequest(action, text, json, headers)
            received += h
            if (ex.requestURI.path != "/webservices/saathi.php") throw Fail(404, "not found: ${ex.requestURI.path}")
            if (!ex.requestMethod.equals("POST", true)) throw Fail(405, "POST only")
            if (json == null) throw Fail(400, "body is not a JSON object")
            val content: JsonElement = when (action) {
                "login" -> login(json, h)
                "saathi_status" -> userJson(userFrom(h), h)
                "fcm" -> {
                    val user = userFrom(h)
                    user.fcmId = json.str("fcm") ?: throw Fail(400, "missing fcm")
                    JsonObject().apply { addProperty("user_id", user.userId) }
                }
                "config" -> settings().getAsJsonObject("config") ?: throw Fail(500, "config.json has no \"config\" object")
                "logout" -> {
                    val s = sessions[h.header("SESSION_ID") ?: ""] ?: throw Fail(401, "unknown session")
                    s.ended = true
                    JsonObject().apply { addProperty("user_id", s.userId.toString()); addProperty("session_id", s.id); addProperty("last_login", s.lastLogin) }
                }
                else -> throw Fail(400, "unknown action: $action")
            }
            return JsonObject().apply {
                addProperty("code", 200)
                addProperty("status", "success")
                add("response", JsonObject().apply { add("content", content); addProperty("total", 1) })
            }
        }
    }

    private fun login(json: JsonObject, h: ReceivedRequest): JsonObject {
        if (json.str("access_token").isNullOrEmpty()) throw Fail(400, "missing access_token")
        val socialId = json.str("social_id")?.takeIf { it.isNotEmpty() }
        val lang = json.str("language") ?: ""
        val user = users.values.firstOrNull { socialId != null && it.socialId == socialId }
            ?: UserRec(nextUserId++, socialId, lang).also { users[it.userId] = it }
        user.lang = lang
        val session = Session(UUID.randomUUID().toString().replace("-", ""), user.userId,
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()))
        sessions[session.id] = session
        user.sessionId = session.id
        return userJson(user, h)
    }

    private fun userFrom(h: ReceivedRequest): UserRec =
        h.header("USER_ID")?.trim()?.toIntOrNull()?.let { users[it] } ?: throw Fail(401, "unknown user")

    private fun userJson(user: UserRec, h: ReceivedRequest): JsonObject {
        val live = sessions[user.sessionId]?.ended == false
        val webUrl = if (!live) "" else {
            val base = settings().str("web_url") ?: throw Fail(500, "config.json has no \"web_url\"")
            base + (if ('?' in base) "&" else "?") + "user_id=${user.userId}&session_id=" + URLEncoder.encode(user.sessionId, "UTF-8")
        }
        val u = JsonObject().apply {
            addProperty("device_id", h.header("DEVICE_ID") ?: "")
            addProperty("user_id", user.userId)
            addProperty("session_id", user.sessionId)
            addProperty("lang", user.lang)
            addProperty("fcm_id", user.fcmId)
            addProperty("fcm_token", user.fcmId)
            addProperty("web_url", webUrl)
            addProperty("phone", "")
        }
        return JsonObject().apply { add("user", u) }
    }

    /** The settings file, re-read on each use so tests may change it. */
    private fun settings(): JsonObject {
        val file = File(System.getProperty("saathi.webservice.config") ?: "stubs/webservice/config.json")
        return try { JsonParser.parseString(file.readText()).asJsonObject } catch (e: Exception) {
            throw Fail(500, "cannot read settings ${file.absolutePath}: $e")
        }
    }

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
}
