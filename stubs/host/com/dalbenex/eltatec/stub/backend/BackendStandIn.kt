// Stand-in for the app's backend (the real one cannot be had): one loopback HTTP + WebSocket server
// on okhttp's MockWebServer, all state in memory. It serves the REST routes of the app's Retrofit
// services (host root, and go-service under <base>go-service/), the WebSocket at <base>ws, and the
// files uploaded to it under <base>files/. The app reads its base URL from the system property
// eltatec.server. Run alone: java -cp <test class path> com.dalbenex.eltatec.stub.backend.BackendStandInKt [port]
package com.dalbenex.eltatec.stub.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class BackendStandIn {
    private val server = MockWebServer()
    internal val state = State()
    private lateinit var hub: SocketHub

    /** Base URL with a trailing slash, e.g. http://127.0.0.1:40123/ */
    lateinit var baseUrl: String
        private set

    /** Starts on [port] of 127.0.0.1; 0 picks a free port. */
    fun start(port: Int = 0): BackendStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer records every request; drop them so a long run keeps no copies.
                while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
                return runCatching { route(request) }.getOrElse { envelope(500, 500, it.toString(), null) }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        baseUrl = "http://127.0.0.1:${server.port}/"
        hub = SocketHub(state, baseUrl)
        return this
    }

    fun stop() = server.shutdown()

    /** The last SMS code issued to [phone] (no SMS leaves this machine). */
    fun smsCode(phone: String): String? = synchronized(state.lock) { state.smsCodes[phone]?.first }

    /** For tests only: payment is billing, so an order is paid only when a test says so. */
    fun markOrderPaid(orderId: String): Boolean = hub.markOrderPaid(orderId)

    /** For tests only: an operator publishes an event at [lat], [lng] by [organiser]; its code. */
    fun publishEvent(organiser: String, content: String, lat: Double, lng: Double, entryType: String = "map",
                     startsInMinutes: Long = 0, minutes: Int = 120): String =
        hub.publishEvent(organiser, content, lat, lng, entryType, startsInMinutes, minutes)

    /** For tests only: an operator puts a game in the shop; its id. */
    fun publishGame(name: String, summary: String = "", price: Double = 0.0, objects: List<JsonObject> = emptyList()): String =
        hub.publishGame(name, summary, price, objects)

    private fun envelope(http: Int, code: Int, message: String, data: Any?): MockResponse =
        MockResponse().setResponseCode(http).setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(obj("code" to code, "message" to message, "data" to data).toString())

    private fun ok(data: Any?) = envelope(200, 200, "success", data)
    private fun fail(code: Int, message: String) = envelope(200, code, message, null)
    private val unauthorized get() = envelope(401, 401, "unauthorized", null)

    private fun form(request: RecordedRequest): Map<String, String> =
        request.body.readUtf8().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return envelope(400, 400, "bad request", null)
        val path = url.encodedPath
        val method = request.method
        if (path == "/ws") return hub.upgrade(request) ?: unauthorized
        if (method == "GET" && path.startsWith("/files/")) {
            val file = synchronized(state.lock) { state.files[path.removePrefix("/files/")] }
                ?: return MockResponse().setResponseCode(404)
            return MockResponse().setHeader("Content-Type", file.first).setBody(okio.Buffer().write(file.second))
        }
        synchronized(state.lock) {
            when ("$method $path") {
                "POST /user-service/v1/login/sms-challenge" -> {
                    val phone = url.queryParameter("phone")?.trim().orEmpty()
                    if (!phone.matches(Regex("\\+?[0-9]{5,15}"))) return fail(11004, "invalid phone")
                    val challenge = "chal-" + newCode()
                    state.smsChallenges[challenge] = phone
                    return ok(challenge)
                }
                "POST /user-service/v1/login/sms-code" -> {
                    val phone = url.queryParameter("phone")?.trim().orEmpty()
                    if (state.smsChallenges.remove(request.getHeader("X-Sms-Challenge").orEmpty()) != phone) {
                        return fail(11005, "challenge not valid for this phone")
                    }
                    val last = state.smsCodes[phone]
                    if (last != null && System.currentTimeMillis() - last.second < 60_000) return fail(11001, "code already sent")
                    val code = (100000 + (Math.random() * 900000).toInt()).toString()
                    state.smsCodes[phone] = code to System.currentTimeMillis()
                    println("[backend stand-in] SMS code for $phone: $code")
                    return ok(true)
                }
                "POST /user-service/v1/login/token" -> {
                    val f = form(request)
                    val phone = f["phone"].orEmpty().trim()
                    val sent = state.smsCodes[phone]
                    if (sent == null || sent.first != f["smsCode"]?.trim() || System.currentTimeMillis() - sent.second > 600_000) {
                        return fail(11000, "sms code wrong or expired")
                    }
                    state.smsCodes.remove(phone)
                    val user = state.phoneToUser[phone]?.let(state.users::get) ?: state.newUser(phone)
                    return ok(state.issueTokens(user.userCode))
                }
                "POST /user-service/v1/login/refresh-token" -> {
                    val userCode = state.refreshTokens.remove(form(request)["refreshToken"].orEmpty())
                        ?: return fail(18888, "refresh token not valid")
                    // Rotation: the old access tokens of this user stop working.
                    state.accessTokens.values.removeAll { it == userCode }
                    return ok(state.issueTokens(userCode))
                }
                "GET /user-service/v1/runtime-config" -> {
                    val appId = System.getProperty("eltatec.stub.agoraAppId").orEmpty()
                    return ok(obj("agoraAppId" to appId, "configVersion" to "1", "agoraEnabled" to appId.isNotBlank()))
                }
                "GET /go-service/app-version" -> return ok(versionStatus(url.queryParameter("version").orEmpty()))
            }
            val user = state.userByAuth(request.getHeader("Authorization")) ?: return unauthorized
            return when {
                path.startsWith("/user-service/v1/agora/rtc-token-builder/") ->
                    ok("rtc-" + path.substringAfterLast('/') + "-" + user.userCode + "-" + newCode())
                path.startsWith("/user-service/v1/user/contact/") ->
                    state.users[url.pathSegments.last()]?.let { ok(state.userJson(it, user)) } ?: fail(404, "no such user")
                path == "/square-service/v1/user-interest/cryptolalia" -> { // kept; none of them does anything here
                    JsonParser.parseString(request.body.readUtf8()).asJsonObject.str("cryptolalia")?.let(user.hiddenCommands::add)
                    ok(false)
                }
                path == "/go-service/account/deletion" -> when (method) {
                    "POST" -> { user.deletionTime = LocalDateTime.now(zone).plusDays(7).toString().replace('T', ' ').take(19); ok(true) }
                    "DELETE" -> { user.deletionTime = ""; ok(true) }
                    else -> ok(user.deletionTime)
                }
                path == "/go-service/online-mode/location" -> {
                    val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
                    if (hub.relayLocation(user, body)) ok(obj("delivered" to true)) else fail(404, "no such binding")
                }
                path.startsWith("/go-service/upload-") && method == "POST" -> {
                    val urls = saveMultipart(request)
                    if (urls.isEmpty()) fail(400, "no file") else if (path.endsWith("chat-file")) ok(urls) else ok(urls.first())
                }
                else -> envelope(404, 404, "not found", null)
            }
        }
    }

    /** 2 below eltatec.stub.minVersion, 1 below eltatec.stub.latestVersion, else 0 (leading number of the version). */
    private fun versionStatus(version: String): Int {
        val v = version.trim().substringBefore(' ').toIntOrNull() ?: return 0
        val min = System.getProperty("eltatec.stub.minVersion")?.toIntOrNull() ?: 0
        val latest = System.getProperty("eltatec.stub.latestVersion")?.toIntOrNull() ?: 0
        return if (v < min) 2 else if (v < latest) 1 else 0
    }

    private fun saveMultipart(request: RecordedRequest): List<String> {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: return emptyList()
        val urls = mutableListOf<String>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                // Form fields (a picture's blurHash, previewVersion) carry no file name: they are not files.
                val name = part.headers["Content-Disposition"]?.substringAfter("filename=\"", "")?.substringBefore('"')
                    ?.takeIf { it.isNotBlank() } ?: continue
                urls += hub.storeFile(name, part.headers["Content-Type"] ?: "application/octet-stream", part.body.readByteArray())
            }
        }
        return urls
    }
}

fun main(args: Array<String>) {
    val standIn = BackendStandIn().start(args.firstOrNull()?.toInt() ?: 0)
    println("Backend stand-in listening at ${standIn.baseUrl} (the app takes it as -Deltatec.server=${standIn.baseUrl})")
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    CountDownLatch(1).await()
}
