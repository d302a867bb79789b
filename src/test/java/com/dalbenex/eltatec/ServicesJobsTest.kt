/*
 * Drives the app's services and background jobs end to end under Robolectric, on top of the
 * activity, view models and backend that BehindGate provides. Each test reaches a component the
 * way the platform would: it builds services with Robolectric, takes the next started service or
 * activity from the shadow application, or fires a notification's or alarm's pending intent. It
 * then checks what the user would see, such as notification extras or screen text, or what the
 * backend recorded. The version test sets system properties, and the @After method clears them so
 * later tests see the default versions.
 */
package com.dalbenex.eltatec

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import com.dalbenex.eltatec.data.model.websocket.GeoGameState
import com.dalbenex.eltatec.data.model.websocket.PlanetLocationDemand
import com.dalbenex.eltatec.location.AppLocationManager
import com.dalbenex.eltatec.location.AppLocationManagerEntryPoint
import com.dalbenex.eltatec.service.AppBackgroundNotificationService
import com.dalbenex.eltatec.service.FcGtIntentService
import com.dalbenex.eltatec.service.FcGtPushService
import com.dalbenex.eltatec.service.GameLocationService
import com.dalbenex.eltatec.service.LocationSharingService
import com.dalbenex.eltatec.start.ScreenText
import com.dalbenex.eltatec.ui.component.login.emailLoginPwdActionSubmit
import com.dalbenex.eltatec.ui.component.login.setLoginActivityContent
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import com.dalbenex.eltatec.ui.component.login.PermissionAnswerSaver
import com.dalbenex.eltatec.ui.component.main.ExperiencePurchaseFailReason
import com.dalbenex.eltatec.ui.component.main.ExperiencePurchasePhase
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.applyGameState
import com.dalbenex.eltatec.ui.component.main.screen.ExperiencePayLaunchCollector
import com.dalbenex.eltatec.utils.GetuiPushHelper
import com.dalbenex.eltatec.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelpay.PayResp
import com.eltatec.ui.component.main.screen.ScheduleEventReminderAction
import dagger.hilt.android.EntryPointAccessors
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.util.ReflectionHelpers

class ServicesJobsTest : BehindGate() {
    @After
    fun supportedVersionsBack() {
        // Both properties are cleared, so the 9999 versions set by the version test cannot reach a
        // later test running in the same JVM.
        System.clearProperty("eltatec.stub.minVersion")
        System.clearProperty("eltatec.stub.latestVersion")
    }

    @Test
    fun versionCheckOffersAnUpdateThenLocksAnUnsupportedVersion() {
        login.acceptTerms() // the check runs once the terms are accepted
        // This waits for the key to exist rather than for a value, because 0 is also what the
        // status reads before any check; the stored key shows the check finished.
        await("version checked") { login.loginRepository.localData.preferences.contains("app_version_status") }
        assertEquals(0, login.appVersionStatus)

        // Only the latest version is raised above the installed build while the minimum stays put,
        // so the expected outcome is 1, an update offered but not required.
        System.setProperty("eltatec.stub.latestVersion", "9999")
        login.checkAppVersion()
        await("update offered") { login.appVersionStatus == 1 }

        // With the minimum raised to 9999 too, the installed build is below it and the status
        // becomes 2, the locked state.
        System.setProperty("eltatec.stub.minVersion", "9999")
        login.checkAppVersion()
        await("version locked") { login.appVersionStatus == 2 }
        // The stored status is what the activity's own login view model starts from; with 2, setAppContent
        // shows UnsupportedAppVersionScreen in place of any content (here the login's).
        assertEquals(2, activity.loginViewModel.appVersionStatus)
        // Drawn fresh in the content host BehindGate took down; the login gradient asks for a frame from each frame.
        ReflectionHelpers.setField(activity, "appContentHostInstalled", false)
        // With the choreographer paused, the gradient's frame-after-frame requests cannot keep the
        // looper busy, so the idle() below returns.
        ShadowChoreographer.setPaused(true)
        activity.setLoginActivityContent()
        shadowOf(Looper.getMainLooper()).idle()
        val shown = ScreenText.of(activity)
        // The gate's message among the collected screen text shows that the version screen
        // replaced the login content.
        assertTrue("$shown", shown.contains(activity.getString(R.string.login_pilha_estelar_version_gate_message)))
    }

    @Test
    fun permissionStepsAreSavedThenLogOutClearsTheSession() {
        val screen = activity.loginViewModel
        // backend.smsCode(phone) later reads back the code the backend issued for this same
        // number.
        val phone = newPhone()
        screen.acceptTerms()
        screen.sendSmsCode(phone, null)
        await("SMS code sent") { screen.sendSmsCodeResult.value == true }
        // The code step's submit; location and notifications are not granted, so both steps follow the login.
        activity.emailLoginPwdActionSubmit(object : FocusManager {
            override fun clearFocus(force: Boolean) {}
            override fun moveFocus(focusDirection: FocusDirection) = false
        }, backend.smsCode(phone)!!)
        await("location step") { screen.selected == 3 }
        assertNull("no result before the steps", screen.loginResult.value)

        // The permission launchers' answers, as the login screen hands them on.
        PermissionAnswerSaver(activity, screen, 0).invoke(mapOf<String, Boolean>())
        assertEquals(4, screen.selected)
        PermissionAnswerSaver(activity, screen, 1).invoke(true)
        // Once the last step is answered, the login result that was held back is published.
        assertNotNull(screen.loginResult.value?.success)
        val answers = activity.getSharedPreferences("login_permission_answers", 0)
        // Location reads true even though the map passed was empty, and both lookups default to
        // false, so a missing key would fail.
        assertTrue(answers.getBoolean("location", false) && answers.getBoolean("notifications", false))
        connect()

        // Signing out must drop the access token, the refresh token and the terms agreement from
        // local storage.
        activity.signOutAndResetSession()
        val local = login.loginRepository.localData
        assertTrue(local.accessToken.isBlank())
        assertFalse(local.preferences.contains("refreshToken"))
        assertFalse(local.preferences.contains("privacy_policy_agreed"))
    }

    @Test
    fun pushMessageShowsAConversationNotificationThatOpensTheChat() {
        val peer = Peer()
        logIn()
        connect()
        GetuiPushHelper.initializePushIfConsented(activity) // MainActivity's start, once the terms are agreed
        // These extras are what a tap on the notification must bring back to MainActivity, sent as
        // an intent URI in intentUri.
        val open = Intent(activity, MainActivity::class.java).putExtra("conversationType", "single")
            .putExtra("conversationCode", peer.userCode).putExtra("senderUserCode", peer.userCode).putExtra("messageId", "m1")
        // The push channel hands the message to the SDK's service, which shows it and passes it on.
        Robolectric.buildService(FcGtPushService::class.java, Intent().putExtra("title", "Peer")
            .putExtra("content", "hello").putExtra("intentUri", open.toUri(Intent.URI_INTENT_SCHEME))).create().startCommand(0, 1)
        // nextStartedService removes the intent from the shadow's queue, so it can be replayed
        // into FcGtIntentService just once.
        val handedOn = shadowOf(activity.application).nextStartedService
        assertEquals(FcGtIntentService::class.java.name, handedOn.component?.className)
        Robolectric.buildService(FcGtIntentService::class.java, handedOn).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()

        // single() fails if the push produced no notification or more than one.
        val shown = shadowOf(notifications()).allNotifications.single()
        // EXTRA_TEMPLATE holds the style's class name, so MessagingStyle here means a conversation
        // notification.
        assertEquals(Notification.MessagingStyle::class.java.name, shown.extras.getString(Notification.EXTRA_TEMPLATE))
        shown.contentIntent.send()
        val opened = shadowOf(activity.application).nextStartedActivity
        // onNewIntent is protected in Activity, so reflection delivers the tapped intent the way a
        // running activity would receive it.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent", ReflectionHelpers.ClassParameter(Intent::class.java, opened))
        // The clock is advanced because opening the chat waits on delayed work on the main looper.
        awaitAdvancing("chat opened") { activity.mainViewModel.startChat.contactUser.userCode == peer.userCode }
        assertEquals(1, activity.mainViewModel.frontLayerContentSign)
        peer.close()
    }

    @Test
    fun liveLocationSharingPostsItsNotificationAndSendsTheLocationToThePeer() {
        val peer = Peer()
        logInAndConnect()
        // The pair's second element is the shadow location manager, which can inject fixes; the
        // first is the manager itself.
        val gps = locationOn().second
        // The target peer is set before the service starts, as the toggle does.
        EltaTecApplication.locationSharingToCode = peer.userCode
        // What MainActivity.onLocationSharingToggled starts.
        val service = Robolectric.buildService(LocationSharingService::class.java,
            Intent(activity, LocationSharingService::class.java)).create().startCommand(0, 1).get()
        assertEquals(activity.getString(R.string.locationSharing),
            shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        // Time, elapsed realtime and accuracy are filled in so the fix is a complete Location that
        // the provider will deliver.
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2304; longitude = 121.4737; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // The peer's next new_message event carries the shared location in its payload.
        val shared = peer.next("new_message").getAsJsonObject("payload")
        assertEquals(4, shared.get("type").asInt)
        // The content is the latitude and longitude joined by a comma, with no space.
        assertEquals("31.2304,121.4737", shared.get("content").asString)
        peer.close()
    }

    @Test
    fun backgroundGameTrackingStartsItsForegroundServiceAndKeepsSampling() {
        logInAndConnect()
        val locations = locationOn().first
        planet.attachLocationManager(locations, isInitiallyVisible = true) // MainScreen's LocationTrackingEffect
        // The planet game demands the player's location (planet_map_state, mode demand).
        planet.applyGameState(GeoGameState(mode = "demand", locationDemand = PlanetLocationDemand(active = true, intervalMs = 1000)))
        shadowOf(Looper.getMainLooper()).idle()
        // generateSequence ends at the first null, and first throws if GameLocationService was
        // never started, skipping any other services started before it.
        val start = generateSequence { shadowOf(activity.application).nextStartedService }
            .first { it.component?.className == GameLocationService::class.java.name }
        val service = Robolectric.buildService(GameLocationService::class.java, start).create().startCommand(0, 1)
        // running turns true only once the service has been created and started.
        assertTrue(GameLocationService.running.value)
        assertEquals(activity.getString(R.string.game_notification_fallback),
            shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        // The app goes to the background (LocationStateObserver on stop): the running service keeps samples going.
        planet.updateLocationTracking(locations, started = false)
        // The last position is set directly, so the sample the service sends carries known values.
        planet.lastLatitude = 31.2304
        planet.lastLongitude = 121.4737
        val me = backend.state.users.getValue(main.userState.value.userCode)
        // With the demand's 1000 ms interval, roughly ten 100 ms steps of awaitAdvancing move the
        // clock far enough for a sample to reach the backend.
        awaitAdvancing("sample sent") { me.lastLatLng == 31.2304 to 121.4737 }
        assertTrue(planet.gameLocationTracking!!.canSample)

        // The game's demand ends: the service is stopped.
        planet.applyGameState(GeoGameState(mode = "demand", locationDemand = PlanetLocationDemand(active = false)))
        // Idling runs the state change that stops the service.
        shadowOf(Looper.getMainLooper()).idle()
        // any() scans every stopped intent, because others may sit in the queue ahead of the game
        // service.
        assertTrue(generateSequence { shadowOf(activity.application).nextStoppedService }.any { it.component?.className == GameLocationService::class.java.name })
        // The service built above is destroyed by hand, since Robolectric leaves it in the created
        // state.
        service.destroy()
    }

    @Test
    fun inCallNotificationShowsWhileTheAppIsInTheBackground() {
        // What MainActivity's doDelayed starts when the app leaves the foreground during a call.
        val service = Robolectric.buildService(AppBackgroundNotificationService::class.java).create().get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals(activity.getString(R.string.app_background_notification), shown.extras.getString(Notification.EXTRA_TITLE))
        // The notification must also be posted under id 555 in NotificationManager, not only
        // recorded as the foreground notification.
        assertNotNull(shadowOf(notifications()).getNotification(555))
    }

    @Test
    fun eventReminderAlarmFiresItsNotification() {
        logInAndConnect()
        // POST_NOTIFICATIONS is granted so the reminder's notification can be posted when the
        // alarm fires.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The event is three days ahead in that zone, so a reminder one day before falls about two
        // days from now, still in the future, and an alarm gets scheduled.
        val start = LocalDateTime.now(ZoneId.of("Asia/Shanghai")).plusDays(3).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        main.updateEventDetail(EventResponse(eventCode = "picnic", eventContent = "Picnic at the lake", eventTime = start))
        // The event dialog's "remind me one day before".
        ScheduleEventReminderAction({}, 0, main, planet, "picnic", "", mutableStateOf(true), mutableStateOf(main.userState.value)).invoke()
        // nextScheduledAlarm is null if the action scheduled nothing, which the next assertion
        // catches.
        val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        assertNotNull(alarm)
        alarm!!.operation!!.send() // the alarm's time comes
        // Idling lets the alarm's receiver finish posting its notification.
        shadowOf(Looper.getMainLooper()).idle()
        val shown = shadowOf(notifications()).allNotifications.single()
        // The notification text is the event's content, not its code.
        assertEquals("Picnic at the lake", shown.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun wechatPayCancelAndFailureReachThePurchaseAndBillingStaysUnpaid() {
        logInAndConnect()
        val game = GameCatalogDetail(gameId = "city-walk", storeProductId = "city-walk-ticket")
        // The shop's launch: WeChat is not installed here, so the purchase fails and says why.
        planet.purchaseExperience(game, "self", true, "")
        await("paying") { planet.experiencePurchasePhase == ExperiencePurchasePhase.PAYING }
        // emit is a suspend function, so runBlocking drives the collector with the first launch
        // command the purchase put out.
        runBlocking { ExperiencePayLaunchCollector(planet, activity, activity, activity.lifecycleScope).emit(planet.experienceLaunchCommands.first()) }
        assertEquals(ExperiencePurchaseFailReason.NOT_INSTALLED, planet.experiencePurchaseFailReason)

        // WeChat's answers reach WXPayEntryActivity: a cancel, then a failure.
        for ((errCode, phase) in listOf(-2 to ExperiencePurchasePhase.CANCELLED, -1 to ExperiencePurchasePhase.FAILED)) {
            // The previous round's phase is cleared first, so the PAYING wait cannot pass on stale
            // state.
            planet.clearPurchaseState()
            planet.purchaseExperience(game, "self", true, "")
            await("paying") { planet.experiencePurchasePhase == ExperiencePurchasePhase.PAYING }
            wechatAnswers(errCode)
            await("$phase") { planet.experiencePurchasePhase == phase }
        }
        val mine = backend.state.orders.values.filter { it.userCode == main.userState.value.userCode }
        // Three purchaseExperience calls were made, one before the loop and two inside it, so
        // three orders are expected, and none of them may be paid.
        assertEquals(3, mine.size)
        assertTrue(mine.all { it.status == "pending" })
    }

    /** WeChat hands its pay response back as the OpenSDK carries it: to <package>.wxapi.WXPayEntryActivity. */
    private fun wechatAnswers(errCode: Int) {
        val extras = Bundle().apply {
            // toBundle writes the response fields, here only the error code, into the bundle the
            // entry activity parses.
            PayResp().also { it.errCode = errCode }.toBundle(this)
            // The token entry marks the bundle as an OpenSDK message for the receiver.
            putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        }
        // MMessageActV2.send starts the target activity by package and class name; under
        // Robolectric the start is only recorded.
        MMessageActV2.send(activity, MMessageActV2.Args().apply {
            targetPkgName = activity.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            content = "weixin://pay"
            bundle = extras
        })
        // The recorded intent is built into a real WXPayEntryActivity, and setup() runs its
        // lifecycle so it handles the response.
        Robolectric.buildActivity(WXPayEntryActivity::class.java, shadowOf(activity.application).nextStartedActivity).setup()
    }

    private fun notifications() = activity.getSystemService(NotificationManager::class.java)

    /** Like await, with the main looper's clock moved on, for work that waits on delay(). */
    private fun awaitAdvancing(what: String, condition: () -> Boolean) {
        // The deadline is wall-clock time, separate from the looper clock that idleFor moves on.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // Each pass moves the main looper's clock on 100 ms and runs what became due, and the
            // short sleep gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }
}
