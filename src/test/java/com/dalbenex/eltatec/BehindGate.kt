package com.dalbenex.eltatec

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.dalbenex.eltatec.start.startMainActivity
import com.dalbenex.eltatec.stub.backend.BackendStandIn
import com.dalbenex.eltatec.stub.keystore.SoftwareAndroidKeyStore
import com.dalbenex.eltatec.ui.component.chat.ChatCoordinator
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.login.LoginViewModel
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.WebSocketHandler
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import android.Manifest
import android.content.Context
import android.location.LocationManager
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.location.AppLocationManager
import com.dalbenex.eltatec.location.AppLocationManagerEntryPoint
import dagger.hilt.android.EntryPointAccessors
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf

/**
 * Tests begin behind the security gate: MainActivity starts (and shows the gate), then does what its
 * onCreate does once the gate has passed (MainActivity.startBehindGate). The tests use the activity's
 * own view models, coordinator and socket handler, the objects its screens use.
 */
@RunWith(RobolectricTestRunner::class)
abstract class BehindGate {
    companion object {
        val backend: BackendStandIn by lazy { BackendStandIn().start() }
        private var phones = 0

        /** A fresh 11-digit phone number per user. */
        fun newPhone() = "139" + (System.nanoTime() % 10_000_000).toString().padStart(7, '0').take(4) + (phones++).toString().padStart(4, '0')

        @BeforeClass @JvmStatic
        fun pointAppAtBackend() {
            SoftwareAndroidKeyStore.install()
            System.setProperty("eltatec.server", backend.baseUrl)
        }
    }

    lateinit var activity: MainActivity
    /** The activity's controller: it takes the activity down at the test's end. */
    private lateinit var controller: ActivityController<out Activity>
    val login: LoginViewModel get() = activity.loginViewModel
    val main: MainViewModel get() = activity.mainViewModel
    val chat: ChatViewModel get() = activity.chatViewModel
    val planet: PlanetViewModel get() = activity.planetViewModel
    val coordinator: ChatCoordinator get() = activity.chatCoordinator
    lateinit var phone: String
    /** The socket handler MainActivity made after the gate. */
    val handler: WebSocketHandler? get() = ReflectionHelpers.getField(activity, "webSocketHandler")

    /** The activity's own content (with no stored token, its login screen), taken down behind the gate. */
    private lateinit var activityContent: List<View>

    /** The login screen's content (setLoginActivityContent's), which the activity shows before a login. */
    private var loginContent: (@Composable () -> Unit)? = null

    @Before
    fun behindTheGate() {
        controller = startMainActivity()
        activity = controller.get() as MainActivity
        activity.startBehindGate(null)
        // The tests draw the screens they drive: the activity's own content is taken down.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        activityContent = content.children.toList()
        loginContent = ReflectionHelpers.getField<MutableState<(@Composable () -> Unit)?>>(activity, "appContent\$delegate").value
        content.removeAllViews()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Puts the activity's own content back, for a test that drives it. */
    fun showActivityContent() = activityContent.forEach(activity.findViewById<ViewGroup>(android.R.id.content)::addView)

    /**
     * The test's end: the activity is paused, stopped and destroyed as Android does, so its onDestroy lets go of the
     * socket and its view models are cleared (their collectors leave the shared socket client): none answers in a later test.
     */
    @After
    fun takeDown() {
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What MainActivity.onDestroy does with its socket handler. */
    fun disconnect() {
        handler?.let {
            it.socketJob?.cancel()
            EltaTecApplication.webSocketClient.socketListeners.remove(it.socketListener)
            EltaTecApplication.webSocketClient.disconnect()
        }
    }

    /** Runs the main looper until [condition] holds (the view models work on Main, the repositories on IO). */
    fun await(what: String, seconds: Int = 15, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Lets the socket and the main looper run for [millis] of real time. */
    fun settle(millis: Long = 1000) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /** The login screen's steps: accept the terms, ask for the SMS code, enter it. */
    fun logIn(phone: String = newPhone()) {
        this.phone = phone
        login.acceptTerms()
        login.sendSmsCode(phone, null)
        await("SMS code sent") { login.sendSmsCodeResult.value == true }
        login.login(phone, backend.smsCode(phone)!!)
        await("login result") { login.loginResult.value != null }
        assertNotNull("login failed: ${login.loginResult.value}", login.loginResult.value?.success)
    }

    /**
     * Logged in, MainActivity opens the socket with the stored token (loginSuccess); the user info comes over it. As a
     * user sees the main screen before acting, it returns once the start-up that the login set going is answered: the
     * main screen's content is up and its contact list (initMainActivity's loadMainData) is no longer pending.
     */
    fun logInAndConnect(phone: String = newPhone()) {
        logIn(phone)
        connect()
        mainScreenContent()
        val requests = EltaTecApplication.webSocketClient.requests
        await("the start-up contact list") { synchronized(requests) { requests.pending.values.none { it.type == "get_contact_groups" } } }
    }

    /** Waits for the user info over the activity's socket, opening it again (as loginSuccess does) if it was closed. */
    fun connect() {
        val handler = handler!!
        if (handler.socketListener !in EltaTecApplication.webSocketClient.socketListeners) {
            handler.connect(login.loginRepository.localData.accessToken)
            await("socket open") { EltaTecApplication.webSocketClient.connectStatus }
        }
        await("user info over the socket") { main.userState.value.userCode.isNotBlank() }
    }

    /** The main screen back in the activity: the content its login put up (initMainActivity's setAppContent). */
    fun showMainScreen() {
        val content = mainScreenContent()
        activity.setContent { content.value?.invoke() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun mainScreenContent(): MutableState<(@Composable () -> Unit)?> {
        val content = ReflectionHelpers.getField<MutableState<(@Composable () -> Unit)?>>(activity, "appContent\$delegate")
        await("the main screen's content") { content.value.let { it != null && it !== loginContent } }
        return content
    }

    /** Location permission granted and GPS the only provider on, where the app's location source asks. */
    fun locationOn(): Pair<AppLocationManager, ShadowLocationManager> {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = EntryPointAccessors.fromApplication(activity, AppLocationManagerEntryPoint::class.java).getAppLocationManager()
        // It asks through its own attribution context, and Robolectric keeps one location manager per context.
        val context = ReflectionHelpers.getField<Lazy<Context>>(locations, "locationContext\$delegate").value
        val device = shadowOf(context.getSystemService(LocationManager::class.java))
        device.setLocationEnabled(true)
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        device.setProviderEnabled(LocationManager.FUSED_PROVIDER, false)
        locations.refreshState()
        return locations to device
    }

    /** Another user on another device: logs in over REST and holds a socket of its own. */
    inner class Peer(val phone: String = newPhone()) {
        private val http = OkHttpClient.Builder().readTimeout(0, TimeUnit.SECONDS).build()
        val received = LinkedBlockingQueue<JsonObject>()
        val userCode: String
        private val ws: WebSocket

        init {
            val base = backend.baseUrl
            val challenge = post(Request.Builder().url("${base}user-service/v1/login/sms-challenge?phone=$phone")
                .post(ByteArray(0).toRequestBody()).build()).get("data").asString
            post(Request.Builder().url("${base}user-service/v1/login/sms-code?phone=$phone").header("X-Sms-Challenge", challenge)
                .post(ByteArray(0).toRequestBody()).build())
            val token = post(Request.Builder().url("${base}user-service/v1/login/token")
                .post(FormBody.Builder().add("phone", phone).add("smsCode", backend.smsCode(phone)!!).build()).build())
                .getAsJsonObject("data").get("access_token").asString
            ws = http.newWebSocket(Request.Builder().url(base.replaceFirst("http", "ws") + "ws").header("Authorization", "bearer $token").build(),
                object : WebSocketListener() {
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        received += JsonParser.parseString(text).asJsonObject
                    }
                })
            send("get_user_info", JsonObject())
            userCode = next("get_user_info").getAsJsonObject("payload").get("userCode").asString
        }

        private fun post(request: Request): JsonObject = http.newCall(request).execute().use { r: Response ->
            JsonParser.parseString(r.body!!.string()).asJsonObject
        }

        fun send(type: String, payload: JsonObject) = ws.send(JsonObject().apply {
            addProperty("type", type); add("payload", payload); addProperty("requestId", type + System.nanoTime())
        }.toString())

        /** The next event of [type] this device receives. */
        fun next(type: String): JsonObject {
            val end = System.currentTimeMillis() + 15_000
            while (System.currentTimeMillis() < end) {
                val e = received.poll(100, TimeUnit.MILLISECONDS)
                shadowOf(Looper.getMainLooper()).idle()
                if (e?.get("type")?.asString == type) return e
            }
            throw AssertionError("peer got no $type")
        }

        fun close() = ws.close(1000, null)
    }
}
