package com.dalbenex.eltatec

import androidx.compose.runtime.mutableStateOf
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.ContentTime
import com.dalbenex.eltatec.data.model.websocket.ContentViewport
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import com.dalbenex.eltatec.ui.component.main.ExperiencePurchasePhase
import com.dalbenex.eltatec.ui.component.main.RoutePlaybackState
import com.dalbenex.eltatec.ui.component.main.finishSession
import com.dalbenex.eltatec.ui.component.main.requestChapterDetail
import com.dalbenex.eltatec.ui.component.main.resumeSession
import com.dalbenex.eltatec.ui.component.main.sendChapterAction
import com.dalbenex.eltatec.ui.component.main.setRelationshipTree
import com.dalbenex.eltatec.ui.component.main.PendingRelationshipTrees
import com.dalbenex.eltatec.ui.component.main.startExperience
import com.eltatec.ui.component.main.screen.ContactAction
import com.eltatec.ui.component.main.screen.GameSessionDetailRibbonActions
import com.eltatec.ui.component.main.screen.PlanetSpotlightController
import com.dalbenex.eltatec.data.model.websocket.GeoGameObject
import com.dalbenex.eltatec.ui.component.main.screen.characters.CharacterScene
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.mapbox.maps.MapView
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import com.uber.h3core.H3Core
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.AfterClass
import org.junit.BeforeClass
import com.dalbenex.eltatec.ui.component.main.screen.characters.CharacterLayer
import com.mapbox.maps.extension.style.layers.CustomLayer
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.security.auth.x500.X500Principal
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.x509.X509V3CertificateGenerator
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaCodec
import android.media.MediaFormat
import android.provider.MediaStore
import java.util.zip.Deflater
import com.dalbenex.eltatec.stub.media.MediaStoreStandIn
import com.dalbenex.eltatec.stub.media.ShadowImageMediaCodec
import com.dalbenex.eltatec.ui.component.main.screen.playback.AdventureSummaryScreen
import org.junit.Test
import com.dalbenex.eltatec.utils.WebSocketClient
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.eltatec.ui.component.main.screen.PlanetMapView
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.dalbenex.eltatec.service.LocationSharingService
import com.dalbenex.eltatec.stub.backend.GroupRec
import com.dalbenex.eltatec.ui.component.main.prependLiveEventNotification
import com.eltatec.ui.component.main.screen.performAction
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.swipeLeft
import com.eltatec.ui.component.main.screen.ExperienceNavigationDetail
import com.eltatec.ui.component.main.screen.GameSessionDetailPage
import com.google.gson.JsonParser
import com.dalbenex.eltatec.ui.component.main.requestExperienceOverview
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.core.view.children
import androidx.compose.ui.test.onAllNodesWithText
import android.net.Uri
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.geometry.Offset
import com.mapbox.geojson.Point
import com.eltatec.ui.component.main.screen.MainScreen
import com.dalbenex.eltatec.ui.component.main.EventShareHost
import com.dalbenex.eltatec.ui.component.main.LocationTrackingEffect
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.MainBackLayerScreen
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.navigation.ViewState
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class PlanetJobsTest : BehindGate() {
    companion object {
        private val keys by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair() }

        /** A self-signed certificate for this machine, made with the BouncyCastle provider Robolectric brings. */
        private val certificate by lazy {
            val name = X500Principal("CN=localhost")
            @Suppress("DEPRECATION")
            X509V3CertificateGenerator().apply {
                setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()))
                setIssuerDN(name)
                setSubjectDN(name)
                setNotBefore(Date(System.currentTimeMillis() - 60_000))
                setNotAfter(Date(System.currentTimeMillis() + 3_600_000))
                setPublicKey(keys.public)
                setSignatureAlgorithm("SHA256withRSA")
                addExtension(Extension.subjectAlternativeName, false, GeneralNames(arrayOf(GeneralName(GeneralName.dNSName, "localhost"),
                    GeneralName(GeneralName.dNSName, InetAddress.getByName("localhost").canonicalHostName), GeneralName(GeneralName.iPAddress, "127.0.0.1"))))
            }.generate(keys.private)
        }

        /** The JVM's default trust (which the app's model client takes) holds this machine's certificate while this class runs. */
        @BeforeClass @JvmStatic
        fun trustThisMachine() {
            val store = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("localhost", certificate) }
            val file = File.createTempFile("trust", ".p12").apply { deleteOnExit(); outputStream().use { store.store(it, "test".toCharArray()) } }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", "test")
        }

        @AfterClass @JvmStatic
        fun trustAsBefore() = listOf("", "Type", "Password").forEach { System.clearProperty("javax.net.ssl.trustStore$it") }

        /** A server on this machine that answers over https with [certificate]. */
        fun httpsServer() = MockWebServer().apply {
            val identity = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("localhost", keys.private, CharArray(0), arrayOf(certificate)) }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(identity, CharArray(0)) }.keyManagers
            useHttps(SSLContext.getInstance("TLS").apply { init(managers, null, null) }.socketFactory, false)
        }
    }

    @get:Rule val compose = createComposeRule()

    private val me get() = backend.state.users.getValue(main.userState.value.userCode)

    private fun withContact(peer: Peer) {
        main.negotiateContact(ContactAction.ADD, User(userCode = peer.userCode))
        await("contact in the list") { main.findUser(peer.userCode) != null }
    }

    private fun Peer.ask(type: String, vararg fields: Pair<String, Any>): JsonObject {
        send(type, JsonObject().apply {
            fields.forEach { (k, v) -> if (v is Number) addProperty(k, v) else addProperty(k, v.toString()) }
        })
        return next(type).getAsJsonObject("payload") ?: JsonObject()
    }

    private fun Peer.checkIn(text: String, lat: Double = 30.25, lng: Double = 120.15) {
        ask("content_edit", "type" to "text", "textContent" to text)
        ask("content_edit", "type" to "contentLocation", "h3Cell" to H3Core.newInstance().latLngToCellAddress(lat, lng, 12))
        ask("content_publish")
    }

    /** What the map does when it shows today's area around West Lake. */
    private fun showPlanetToday() {
        planet.mapRequestDispatchEnabled = true
        planet.updateContentViewport(ContentViewport(31.0, 29.5, 119.5, 121.0), null)
        planet.loadCheckinsForDate(LocalDate.now(ContentTime.BUSINESS_ZONE))
    }

    private fun onMap(text: String) = planet.displayedCheckins.value.firstOrNull { it.textContent == text }

    /** A paid ticket for a game: ordered through the app, marked paid by the test (billing never pays here). */
    private fun paidGame(planet: PlanetViewModel = this.planet, gameId: String = "city-walk"): GameCatalogDetail {
        val game = GameCatalogDetail(gameId = gameId, storeProductId = "$gameId-ticket")
        planet.purchaseExperience(game, "self", true, "")
        await("order created") { planet.experiencePurchasePhase == ExperiencePurchasePhase.PAYING }
        backend.markOrderPaid(planet.experiencePendingOrderId)
        await("paid") { planet.experiencePurchasePhase == ExperiencePurchasePhase.SUCCESS }
        return game
    }

    private fun runningSession(planet: PlanetViewModel = this.planet): String {
        planet.startExperience(paidGame(planet).gameId)
        await("session running") { planet.experienceSession?.status == "running" }
        return planet.experienceSession!!.sessionId
    }

    /** The ribbon's actions button, once the ribbon takes taps. */
    private fun ribbonActions(): SemanticsNodeInteraction {
        val actions = activity.getString(R.string.app_introduction_actions)
        await("ribbon's actions") {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); compose.mainClock.advanceTimeBy(200)
            compose.onAllNodesWithContentDescription(actions).fetchSemanticsNodes().size >= 2
        }
        return compose.onAllNodesWithContentDescription(actions).onLast()
    }

    /** The user as the server knows them, before the socket tells the app who they are. */
    private fun signedIn() = synchronized(backend.state.lock) { backend.state.users.values.single { it.phone == phone } }

    /** A live event of a new group that the user and [peer] are in; its code and the group's. */
    private fun liveEventOfAGroup(me: String, peer: Peer, name: String): Pair<String, String> {
        val group = "G" + System.nanoTime()
        val eventCode = backend.publishEvent(peer.userCode, name, 30.25, 120.15)
        synchronized(backend.state.lock) {
            backend.state.groups[group] = GroupRec(backend.state.nextId++, group, peer.userCode, name).apply {
                members[me] = JsonObject()
                members[peer.userCode] = JsonObject().apply { addProperty("groupRole", "scout") }
            }
            backend.state.events.getValue(eventCode).groupCode = group
        }
        return eventCode to group
    }

    @Test
    fun treeLeanIsClampedAndRestoredOnFailure() {
        val peer = Peer()
        logInAndConnect()
        withContact(peer)
        main.setRelationshipTree(peer.userCode, null, 1.7, false)
        await("lean stored") { me.contacts[peer.userCode]?.treeLean == 1.0 }
        await("its answer") { PendingRelationshipTrees.trees.values.none { it.userCode == peer.userCode } }
        assertEquals(1.0, main.findUser(peer.userCode)?.treeLean)

        // The peer is no longer a contact on the server: the request fails and the lean goes back.
        synchronized(backend.state.lock) { me.contacts.remove(peer.userCode) }
        main.setRelationshipTree(peer.userCode, null, -0.5, false)
        assertEquals(-0.5, main.findUser(peer.userCode)?.treeLean)
        await("lean restored") { main.findUser(peer.userCode)?.treeLean == 1.0 }
        peer.close()
    }

    @Test
    fun planetShowsCheckinsAndEventsAndMarksEventsSeen() {
        val peer = Peer()
        peer.checkIn("tea by the lake")
        val eventCode = backend.publishEvent(peer.userCode, "lantern walk", 30.25, 120.15)
        peer.ask("add_event_participant", "eventCode" to eventCode)
        peer.ask("set_event_item", "eventCode" to eventCode, "setItem" to "lantern", "latitude" to "30.25", "longitude" to "120.15")
        logInAndConnect()

        showPlanetToday()
        await("check-in on the map") { onMap("tea by the lake")?.userCode == peer.userCode }
        await("event listed") { planet.events.any { it.eventCode == eventCode } }
        planet.repository.watchLiveEvent(eventCode)
        await("event items") { planet.eventItems.any { it.item == "lantern" } }

        // The event label is a spotlight candidate while unseen; featured, it is marked seen.
        planet.spotlight.putCandidates("events", listOf(PlanetSpotlightController.Candidate("event:$eventCode", 30.25, 120.15, null, true)))
        planet.onSelectedMarkerChanged("event:$eventCode")
        await("event seen") { eventCode in planet.seenEventCodes }
        assertTrue(me.userCode in backend.state.events.getValue(eventCode).seenBy)
        peer.close()
    }

    @Test
    fun planetMapCheckinTakesPlusOneAndOwnCheckinIsDeleted() {
        val peer = Peer()
        peer.checkIn("tea by the lake")
        logInAndConnect()
        main.updateSquareText("my bench") // the text sheet's field
        await("draft text") { main.composerHasReceivedSnapshot }
        main.setComposerLocation(H3Core.newInstance().latLngToCellAddress(30.26, 120.16, 12)) // the location sheet's confirm
        main.studioService.publishContent(null, null, false)
        showPlanetToday()
        await("both on the map") { onMap("tea by the lake") != null && onMap("my bench") != null }

        // A tap on a marker opens its check-in; its bubble offers +1, or delete on one's own.
        val theirs = onMap("tea by the lake")!!
        planet.openCheckin(theirs.checkinCode)
        await("opened") { planet.contentService.store.getResolvedItem(theirs.checkinCode) != null }
        planet.plusOneCheckin(activity, theirs)
        await("+1 stored") { backend.state.contents.getValue(theirs.checkinCode).lifetimePlus[me.userCode] == 1 }
        val own = onMap("my bench")!!
        planet.openCheckin(own.checkinCode)
        await("own opened") { planet.contentService.store.getResolvedItem(own.checkinCode) != null }
        planet.deleteCheckin(own)
        await("deleted") { backend.state.contents.getValue(own.checkinCode).deleted }
        await("marker gone") { onMap("my bench") == null }
        // The store's reset after the delete emptied the map: the others' check-ins are asked for again.
        await("others still on the map") { onMap("tea by the lake") != null }
        assertNull(onMap("my bench"))
        peer.close()
    }

    @Test
    fun planetMapDrawsTheCheckinMarkers() {
        val peer = Peer()
        peer.checkIn("tea by the lake")
        logInAndConnect()
        // The map's panels take MainActivity as their context.
        compose.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides activity, LocalContext provides activity) { PlanetMapView(isVisible = true) }
        }
        showPlanetToday()
        await("check-in listed") { onMap("tea by the lake") != null }

        // Its marker tapped: the bubble on the map shows the check-in's text.
        planet.selectCheckin(onMap("tea by the lake")!!)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("tea by the lake", substring = true), true).fetchSemanticsNodes().isNotEmpty() }
        peer.close()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's width: the ribbon's trailing actions lie inside it
    fun planetTabListsTheCheckinsOfItsAreaAndAMarkerTakesAPlusOne() {
        // A peer's check-in below the middle of the map's first view, one's own (from another device) to the north-west.
        val peer = Peer().apply { checkIn("tea at the ferry", 29.54, 120.16) }
        val phone = newPhone()
        Peer(phone).run { checkIn("my bench", 30.9, 119.5); close() }
        logInAndConnect(phone)
        showMainScreen()
        // The ribbon's menu, Planet: the map asks for the check-ins of the area it shows.
        compose.onAllNodesWithContentDescription(activity.getString(R.string.right), useUnmergedTree = true).onLast().performClick()
        compose.onNodeWithText(MainScreen.Planet.name).performClick()
        await("both listed") { tick(); onMap("tea at the ferry") != null && onMap("my bench") != null }

        // The peer's marker, standing in the map's spotlight over its place, tapped: its +1 goes to the server.
        plusOneOnItsMarker("tea at the ferry")
        peer.close()
    }

    /** The check-in [text]'s marker, drawn over its place on the map, tapped, then its bubble's +1: the server counts it. */
    private fun plusOneOnItsMarker(text: String): String {
        fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.children?.flatMap(::views) ?: emptySequence())
        val map = views(activity.window.decorView).filterIsInstance<MapView>().single().mapboxMap
        val theirs = onMap(text)!!
        val place = H3Core.newInstance().cellToLatLng(theirs.h3Cell).let { map.pixelForCoordinate(Point.fromLngLat(it.lng, it.lat)) }
        val marker = hasClickAction() and SemanticsMatcher("over its place") { Offset(place.x.toFloat(), place.y.toFloat()) in it.boundsInRoot }
        await("its marker") { tick(); compose.onAllNodes(marker).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(marker).assertIsDisplayed().performClick()
        await("its +1") { tick(); compose.onAllNodesWithText("+1").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("+1").assertIsDisplayed().performClick()
        await("+1 stored") { backend.state.contents.getValue(theirs.checkinCode).lifetimePlus[me.userCode] == 1 }
        return theirs.checkinCode
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's width: the ribbon's trailing actions lie inside it
    fun aMarkerDrawnFromAnOverrunViewportReplyTakesItsPlusOne() {
        val peer = Peer().apply { checkIn("tea at the landing", 29.7, 120.2) }
        logInAndConnect()
        showMainScreen()
        // A slow server: the opening map's viewport requests (the first overrun by the second) are sent before either
        // is answered, and the second's reply is held on its way to the app while the user taps.
        var viewportReplies = 0
        val held = CountDownLatch(1)
        val holdSecondReply = WebSocketClient.SocketListener {
            if ("\"type\":\"get_content_list\"" in it.text && "\"resultToken\"" in it.text && ++viewportReplies == 2) held.await(15, TimeUnit.SECONDS)
        }
        EltaTecApplication.webSocketClient.socketListeners.add(0, holdSecondReply)
        try {
            synchronized(backend.state.lock) {
                compose.onAllNodesWithContentDescription(activity.getString(R.string.right), useUnmergedTree = true).onLast().performClick()
                compose.onNodeWithText(MainScreen.Planet.name).performClick()
                repeat(30) { tick() }
            }
            await("listed") { tick(); onMap("tea at the landing") != null }

            // The marker drawn over its place, tapped, then its bubble's +1: the +1 goes to the server.
            val code = plusOneOnItsMarker("tea at the landing")
            // The peer takes its check-in down again: the map's area holds the same posts for the tests after this one.
            peer.ask("content_delete", "contentCode" to code)
        } finally {
            held.countDown()
            EltaTecApplication.webSocketClient.socketListeners.remove(holdSecondReply)
        }
        peer.close()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone: the date strip stands above the collapsed panel
    fun aDayTappedOnTheMapsDateStripShowsThatDaysEvent() {
        val peer = Peer()
        val events = listOf(backend.publishEvent(peer.userCode, "lanterns on the causeway", 30.25, 120.15, startsInMinutes = 2 * 24 * 60L),
            backend.publishEvent(peer.userCode, "paper boats at the dyke", 30.25, 120.15))
        logInAndConnect()
        showTheMapsActivities()
        // The date strip's day after tomorrow is tapped.
        fun day(plus: Long) = hasText(LocalDate.now(ContentTime.BUSINESS_ZONE).plusDays(plus).dayOfMonth.toString()) and hasClickAction()
        fun drawn(text: String) = compose.onAllNodes(hasText(text, substring = true), true).fetchSemanticsNodes().isNotEmpty()
        await("today's event") { tick(); drawn("paper boats at the dyke") }
        await("the date strip") { tick(); compose.onAllNodes(day(2)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(day(2)).assertIsDisplayed().performClick()
        // That day's event is asked for and drawn on the map, in place of today's; back on today, today's only.
        await("its event drawn") { tick(); drawn("lanterns on the causeway") && !drawn("paper boats at the dyke") }
        compose.onNode(day(0)).performClick()
        await("today's drawn again") { tick(); drawn("paper boats at the dyke") && !drawn("lanterns on the causeway") }
        synchronized(backend.state.lock) { events.forEach(backend.state.events::remove) }
        peer.close()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone
    fun anEventsMarkerOpensItsPageWhichShowsTheEvent() {
        val peer = Peer()
        val code = backend.publishEvent(peer.userCode, "kites over the harbour wall", 30.25, 120.45)
        logInAndConnect()
        showTheMapsActivities()
        // Today's event's marker is tapped.
        val marker = hasContentDescription("kites over the harbour wall") and hasClickAction()
        await("its marker") { tick(); compose.onAllNodes(marker).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(marker).assertIsDisplayed().performClick()
        // Its page's Overview draws what the organiser wrote (the marker's label reads it as a description, not a text); the
        // layout's measuring copy of the text is never placed.
        await("its page") { tick(); compose.onAllNodesWithText("kites over the harbour wall").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("kites over the harbour wall") and SemanticsMatcher("placed") { it.layoutInfo.isPlaced }).assertIsDisplayed()
        // Taken down again: the event stands on no later test's map.
        synchronized(backend.state.lock) { backend.state.events.remove(code) }
        peer.close()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone: the panel lies collapsed at the bottom, not in a column
    fun aMarkersMatchPillStandsAboveThePanelAndOpensTheNearbySearch() {
        val peer = Peer().apply { checkIn("kites on the causeway", 30.25, 120.85) }
        logInAndConnect()
        showMainScreen()
        compose.onAllNodesWithContentDescription(activity.getString(R.string.right), useUnmergedTree = true).onLast().performClick()
        compose.onNodeWithText(MainScreen.Planet.name).performClick()
        await("listed") { tick(); onMap("kites on the causeway") != null }
        fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.children?.flatMap(::views) ?: emptySequence())
        val map = views(activity.window.decorView).filterIsInstance<MapView>().single().mapboxMap
        val place = H3Core.newInstance().cellToLatLng(onMap("kites on the causeway")!!.h3Cell).let { map.pixelForCoordinate(Point.fromLngLat(it.lng, it.lat)) }
        val marker = hasClickAction() and SemanticsMatcher("over its place") { Offset(place.x.toFloat(), place.y.toFloat()) in it.boundsInRoot }
        await("its marker") { tick(); compose.onAllNodes(marker).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(marker).performClick()
        // Its bubble's Match pill, standing above the collapsed panel's handle, takes the tap: the panel opens on the nearby search.
        val match = activity.getString(R.string.checkin_match)
        await("its Match") { tick(); compose.onAllNodesWithText(match).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(match).performClick()
        await("the nearby search") { tick(); compose.onAllNodesWithText(activity.getString(R.string.chat_home_nearby_people)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(activity.getString(R.string.chat_home_nearby_people)).assertIsDisplayed()
        peer.close()
    }

    @Test
    fun liveEventSharesTheLocationWithItsGroupOnTheMap() {
        val peer = Peer()
        logIn()
        val gps = locationOn().second
        // A live event of a group the user and the peer (its scout) are in.
        val (eventCode, group) = liveEventOfAGroup(signedIn().userCode, peer, "lantern walk")
        synchronized(backend.state.lock) {
            backend.state.events.getValue(eventCode).apply { setItem = "lantern"; radii += listOf("visibleRadius", "itemVisibleRadius", "itemUseRadius", "killRadius").zip(listOf("1000", "1000", "50", "30")); participants += signedIn().userCode }
        }
        // On the next connection, the planet asks for the upcoming events.
        disconnect()
        connect()
        await("upcoming event") { planet.upcomingEvents.firstOrNull()?.eventCode == eventCode }
        main.userGroupApi.getUserGroup()
        await("group listed") { main.groupItems.any { it.groupCode == group } }

        // Home's live-event entry opens the event map; the map starts sharing to the event's group.
        performAction(main, planet, activity.lifecycleScope, mutableStateOf(true),
            prependLiveEventNotification(emptyList(), planet.upcomingEvents[0])[0], {}, "open_live_event")
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity) { PlanetMapView(isVisible = true) }
        }
        compose.waitUntil(10_000) { EltaTecApplication.locationSharingToCode == group && planet.locationSharing.value == true }
        compose.onAllNodes(hasText(activity.getString(R.string.locationSharing)), true).fetchSemanticsNodes().single()

        // What MainActivity.onLocationSharingToggled starts: the fix goes to the group.
        val service = Robolectric.buildService(LocationSharingService::class.java, Intent(activity, LocationSharingService::class.java))
            .create().startCommand(0, 1)
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 30.2501; longitude = 120.1501; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        fun fromMe() = generateSequence { peer.next("new_message").getAsJsonObject("payload") }.first { it["userCode"].asString == me.userCode }
        assertEquals(group to "30.2501,120.1501", fromMe().let { it["targetCode"].asString to it["content"].asString })
        assertEquals(30.2501 to 120.1501, me.lastLatLng)
        // The map takes the fix too; measured from its default spot the peer would be beyond the visible radius.
        compose.waitUntil(10_000) { planet.lastLatitude == 30.2501 }

        // The peer shares too: its avatar, badged with its role in the group, is drawn on the map.
        peer.send("send_message", JsonObject().apply {
            addProperty("targetCode", group); addProperty("type", 4); addProperty("mediaType", 0); addProperty("content", "30.2502,120.1502")
        })
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("scout"), true).fetchSemanticsNodes().isNotEmpty() }

        // The event map's place button, pressed and released: the event's item is placed where the user stands.
        compose.onAllNodes(isNotEnabled() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button), true)
            .onLast().performTouchInput { down(center); up() }
        await("item placed") { backend.state.events.getValue(eventCode).items.isNotEmpty() }
        assertEquals(listOf("lantern", "30.2501", "120.1501"), backend.state.events.getValue(eventCode).items[0].let { i -> listOf("item", "latitude", "longitude").map { i[it].asString } })

        // The event card's menu, "close event": the event map closes, sharing stops and the stopped service tells the group.
        assertEquals(eventCode to "30", planet.eventUserStats.let { it.eventCode to it.killRadius })
        compose.onNodeWithContentDescription("\u83dc\u5355").performClick()
        compose.onNodeWithText(activity.getString(R.string.planet_close_event)).performClick()
        await("sharing stopped") { compose.mainClock.advanceTimeByFrame(); planet.locationSharing.value == false }
        await("event ended") { backend.state.events.getValue(eventCode).ended }
        service.destroy()
        generateSequence(::fromMe).first { it["content"].asString == "" }
        peer.close()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's width: the ribbon's trailing actions lie inside it
    fun sharedEventLinkOpensThatEventWhoseMapSharesToItsGroupUntilLeft() {
        val peer = Peer()
        logIn()
        locationOn()
        val me = signedIn().userCode
        val first = liveEventOfAGroup(me, peer, "lantern walk")
        val second = liveEventOfAGroup(me, peer, "tea walk")
        // On the next connection, the planet asks for the upcoming events.
        disconnect()
        connect()
        await("upcoming events") { planet.upcomingEvents.map { it.eventCode } == listOf(first.first, second.first) }
        // The second event's page, its ribbon's "share": the link it hands on opens in the app.
        val secondEvent = planet.upcomingEvents[1]
        main.clickOnShowEvent(secondEvent, activity)
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity) {
                // The back layer as the app draws it: the event's page with its ribbon, over the map.
                EventShareHost(main, planet) {}
                MainBackLayerScreen()
            }
        }
        ribbonActions().performClick()
        compose.onNodeWithContentDescription(activity.getString(R.string.share)).performClick()
        val link = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent",
            ReflectionHelpers.ClassParameter(Intent::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))))
        compose.waitUntil(10_000) { planet.openedLiveEventCode == second.first }

        // Its map shares the location with its own group, not the first event's.
        compose.waitUntil(10_000) { EltaTecApplication.locationSharingToCode.isNotEmpty() && planet.locationSharing.value == true }
        assertEquals(second.second, EltaTecApplication.locationSharingToCode)

        // The link joined the event. Its page again, its ribbon's "leave event": the user leaves it, and the app no longer
        // shows it nor shares.
        main.clickOnShowEvent(secondEvent, activity)
        await("joined") { me in backend.state.events.getValue(second.first).participants && main.eventParticipant.participantUsers.any { it.userCode == me } }
        ribbonActions().performClick()
        compose.onAllNodesWithText(activity.getString(R.string.leave_event)).onFirst().performClick() // the Filter's item follows
        await("left") { me !in backend.state.events.getValue(second.first).participants }
        await("closed, not sharing") { planet.openedLiveEventCode == null && planet.locationSharing.value == false }
        peer.close()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's width: the ribbon's trailing actions lie inside it
    fun leavingAnotherEventKeepsTheOpenedEventsSharing() {
        val peer = Peer()
        logIn()
        locationOn()
        val me = signedIn().userCode
        val first = liveEventOfAGroup(me, peer, "lantern walk")
        val second = liveEventOfAGroup(me, peer, "tea walk")
        synchronized(backend.state.lock) { backend.state.events.getValue(second.first).participants += me }
        disconnect()
        connect()
        await("upcoming events") { planet.upcomingEvents.map { it.eventCode } == listOf(first.first, second.first) }
        // Home's live-event entry opens the first event; then the second event's page, its ribbon drawn over it.
        performAction(main, planet, activity.lifecycleScope, mutableStateOf(true),
            prependLiveEventNotification(emptyList(), planet.upcomingEvents[0])[0], {}, "open_live_event")
        main.clickOnShowEvent(planet.upcomingEvents[1], activity)
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity) { MainBackLayerScreen() }
        }
        // The opened event's map shares to its group.
        compose.waitUntil(10_000) { EltaTecApplication.locationSharingToCode == first.second && planet.locationSharing.value == true }
        await("participant") { main.eventParticipant.participantUsers.any { it.userCode == me } }
        // The second event's ribbon: "leave event". The first event stays open and shared.
        ribbonActions().performClick()
        compose.onAllNodesWithText(activity.getString(R.string.leave_event)).onFirst().performClick()
        await("left") { me !in backend.state.events.getValue(second.first).participants }
        assertEquals(first.first, planet.openedLiveEventCode)
        assertEquals(true, planet.locationSharing.value)
        peer.close()
    }

    @Test
    fun gameLocationDemandReportsRealFixesOnly() {
        logIn()
        val (locations, gps) = locationOn()
        connect()
        // The map, with the location tracking MainScreen attaches to the planet.
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity) {
                DisposableEffect(activity, locations, effect = LocationTrackingEffect(locations, activity, activity))
                PlanetMapView(isVisible = true)
            }
        }
        // The started game demands the location before the device has a fix: the map's fallback is not reported.
        val id = runningSession(planet)
        // The sampler asks every second of the looper's clock; the map recomposes as the test's clock moves.
        val looper = shadowOf(android.os.Looper.getMainLooper())
        fun tick() { compose.mainClock.advanceTimeBy(300); looper.idleFor(java.time.Duration.ofMillis(300)) }
        repeat(10) { tick(); Thread.sleep(20) }
        assertTrue(backend.state.sessions.getValue(id).route.isEmpty())

        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 30.2501; longitude = 120.1501; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        await("fix reported") { tick(); synchronized(backend.state.lock) { backend.state.sessions.getValue(id).route.isNotEmpty() } }
        assertEquals(30.2501 to 120.1501, backend.state.sessions.getValue(id).route.last().let { it["lat"].asDouble to it["lng"].asDouble })
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's width: the ribbon's trailing actions lie inside it
    fun experienceSessionStartsPausesResumesAndFinishes() {
        val gameId = backend.publishGame("City walk")
        logInAndConnect()
        paidGame(gameId = gameId)
        // The back layer as the app draws it, on the game's page: the page, and over it the ribbon with the game's action.
        main.navigate(NavigationDestination.ExperienceDetail(gameId, false))
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity) { MainBackLayerScreen() }
        }
        await("ticket listed") { planet.experiencePurchasedGames.any { it.gameId == gameId } }
        // The ribbon's menu (drawn after the page's own). Just bought: the start button reads "Redeemed".
        ribbonActions().performClick()
        compose.onNodeWithText(activity.getString(R.string.experience_redeemed)).assertIsEnabled().performClick()
        await("running") { planet.experienceSession?.status == "running" }
        val id = planet.experienceSession!!.sessionId
        fun serverStatus() = synchronized(backend.state.lock) { backend.state.sessions.getValue(id).status }
        fun sessionPageOpen() = (main.viewState as? ViewState.Destination)?.destination == NavigationDestination.GameSessionDetail(id)
        // The started session's page opens.
        await("session page") { sessionPageOpen() }

        // The session's ribbon menu: "Leave" pauses it.
        await("session detail") { planet.experienceSessionDetail?.session?.sessionId == id }
        compose.onAllNodesWithContentDescription(activity.getString(R.string.sumire_menu_open)).onLast().performClick()
        compose.onNodeWithText("Leave").performClick()
        await("paused") { serverStatus() == "paused" && planet.experienceSession == null && !planet.experienceControlLoading }
        // The game's page again: the ribbon's button, the purchase's feedback gone once it started, now continues the paused session.
        await("paused session recoverable") { planet.experiencePurchasedGames.any { it.gameId == gameId && it.recoverableSessionId == id } }
        main.navigate(NavigationDestination.ExperienceDetail(gameId, false))
        ribbonActions().performClick()
        compose.onNodeWithText(activity.getString(R.string.experience_continue)).performClick()
        await("resumed") { serverStatus() == "running" && planet.experienceSession?.status == "running" && sessionPageOpen() }
        planet.finishSession(id)
        await("finished") { serverStatus() == "finished" && planet.experienceSession == null }
        assertNull(planet.experienceErrorMessage)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's width: the ribbon's trailing actions lie inside it
    fun purchasedGamesPageStartsAndContinuesThatGame() {
        val oldTown = backend.publishGame("Old town")
        val canal = backend.publishGame("Canal boats")
        logInAndConnect()
        paidGame(gameId = canal)
        // Old town's page was opened earlier; now one's own page, its avatar menu's purchased list, Canal boats' page.
        main.navigate(NavigationDestination.ExperienceDetail(oldTown, false))
        main.navigate(NavigationDestination.PersonalPage(main.userState.value.userCode))
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity) { MainBackLayerScreen() }
        }
        await("the ribbon's controls") { compose.waitForIdle(); main.ribbonAlert == null }
        compose.onAllNodesWithContentDescription(activity.getString(R.string.right), useUnmergedTree = true).onLast().performClick()
        compose.onNodeWithText(activity.getString(R.string.experience_menu_purchased)).performClick()
        // Its one card (the purchase list names no game: the card's placeholder) opens Canal boats' page.
        val card = activity.getString(R.string.experience_game_name_placeholder)
        compose.waitUntil(10_000) { compose.onAllNodesWithText(card).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(card).performClick()
        // The ribbon's button ("Redeemed", just bought) starts Canal boats.
        ribbonActions().performClick()
        compose.onNodeWithText(activity.getString(R.string.experience_redeemed)).performClick()
        await("Canal boats running") { planet.experienceSession?.let { it.gameId == canal && it.status == "running" } == true }
        val id = planet.experienceSession!!.sessionId
        // Its session's ribbon: "Leave" pauses it and leaves its page. Back on Canal boats' page, the ribbon's Continue resumes it.
        await("session detail") { planet.experienceSessionDetail?.session?.sessionId == id }
        compose.onAllNodesWithContentDescription(activity.getString(R.string.sumire_menu_open)).onLast().performClick()
        compose.onNodeWithText("Leave").performClick()
        await("paused session recoverable") { planet.experiencePurchasedGames.any { it.gameId == canal && it.recoverableSessionId == id } }
        await("Canal boats' page") { compose.waitForIdle(); main.viewState == ViewState.Destination(NavigationDestination.PurchasedAdventureDetail(canal)) }
        ribbonActions().performClick()
        compose.onNodeWithText(activity.getString(R.string.experience_continue)).performClick()
        await("resumed") { synchronized(backend.state.lock) { backend.state.sessions.getValue(id).status } == "running" }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's width: the ribbon's trailing actions lie inside it
    fun aGamesMarkerOnTheMapOpensItsPageWhereItIsBought() {
        val hill = JsonParser.parseString("""{"id":"hill","type":"area","shape":{"type":"circle","center":[30.45,119.95],"radius":10}}""")
        val gameId = backend.publishGame("Kite hill walk", objects = listOf(hill.asJsonObject))
        logInAndConnect()
        // A new user: the map's activities show the games of its area too; the game's marker opens out at a tap, and a second tap
        // opens the game's page.
        showTheMapsActivities()
        val marker = hasContentDescription("Kite hill walk") and hasClickAction()
        await("its marker") { tick(); compose.onAllNodes(marker).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(marker).assertIsDisplayed().performClick()
        repeat(5) { tick() }
        compose.onNode(marker).performClick()
        await("its page") { tick(); main.viewState == ViewState.Destination(NavigationDestination.ExperienceDetail(gameId, true)) }
        // The ribbon's Buy, for oneself, with Alipay: the order stays unpaid.
        ribbonActions().performClick()
        compose.onNodeWithText(activity.getString(R.string.experience_purchase)).performClick()
        compose.onNodeWithText(activity.getString(R.string.experience_purchase_for_self)).performClick()
        compose.onNodeWithText(activity.getString(R.string.experience_pay_alipay)).performClick()
        await("order created") { planet.experiencePurchasePhase == ExperiencePurchasePhase.PAYING }
        assertEquals("pending", backend.state.orders.values.single { it.userCode == me.userCode && it.gameId == gameId }.status)
        synchronized(backend.state.lock) { backend.state.games.remove(gameId) } // the shop as the tests after this one find it
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's width: the banner takes the ribbon's place on the Planet page
    fun theGameBannerClosesAndGivesThePlanetItsRibbonBack() {
        val gameId = showTheGameBanner()
        compose.onNodeWithContentDescription(activity.getString(R.string.close_banner_description)).performClick()
        // The ribbon's Left and the tab row's filter are back.
        val left = compose.onAllNodesWithContentDescription(activity.getString(R.string.left), useUnmergedTree = true).onLast()
        val filter = compose.onNodeWithContentDescription(activity.getString(R.string.planet_filter_show_activities))
        await("the ribbon's controls") { tick(); runCatching { left.assertIsDisplayed(); filter.assertIsDisplayed() }.isSuccess }
        synchronized(backend.state.lock) { backend.state.games.remove(gameId) }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun aTapOnTheGameBannerOpensTheShopWithTheGame() {
        val gameId = showTheGameBanner()
        // A tap on the banner itself, not its Close, opens the shop, whose deck holds the game.
        compose.onNodeWithText("Lantern walk").performClick()
        val purchases = compose.onNodeWithText(activity.getString(R.string.experience_my_purchases))
        await("the shop with the game") {
            tick(); runCatching { purchases.assertIsDisplayed() }.isSuccess && planet.experienceShopGames.any { it.gameId == gameId }
        }
        synchronized(backend.state.lock) { backend.state.games.remove(gameId) }
    }

    /** A user without a ticket, on Planet: the banner into the shop stands where the ribbon was. Gives the game's id. */
    private fun showTheGameBanner(): String {
        val gameId = backend.publishGame("Lantern walk")
        logIn()
        locationOn()
        connect()
        showMainScreen()
        compose.onAllNodesWithContentDescription(activity.getString(R.string.right), useUnmergedTree = true).onLast().performClick()
        compose.onNodeWithText(MainScreen.Planet.name).performClick()
        val close = compose.onNodeWithContentDescription(activity.getString(R.string.close_banner_description))
        await("the banner") { tick(); runCatching { close.assertIsDisplayed() }.isSuccess }
        return gameId
    }

    private fun tick() { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); compose.mainClock.advanceTimeBy(100) }

    /** From the drawn main screen: the ribbon's menu opens Planet, whose tab row's filter turns the map to the activities. */
    private fun showTheMapsActivities() {
        showMainScreen()
        compose.onAllNodesWithContentDescription(activity.getString(R.string.right), useUnmergedTree = true).onLast().performClick()
        compose.onNodeWithText(MainScreen.Planet.name).performClick()
        val activities = activity.getString(R.string.planet_filter_show_activities)
        await("the filter") { tick(); compose.onAllNodesWithContentDescription(activities).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(activities).assertIsDisplayed().performClick()
    }

    /** The ribbon's Left, tapped until Home shows. */
    private fun backHome() = await("Home") {
        compose.waitForIdle()
        ((main.viewState as? ViewState.MainPage)?.page == MainScreen.Home).also {
            if (!it) compose.onAllNodesWithContentDescription(activity.getString(R.string.left), useUnmergedTree = true).onLast().performClick()
        }
    }

    /** On the drawn main screen, by taps: back Home, its avatar's menu to one's own page, that page's avatar menu to the
     *  purchased games, the card [swipes] cards on, and on its page the ribbon's start. The started session's page opens. */
    private fun startPurchasedGame(swipes: Int): String {
        backHome()
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).performClick()
        compose.onNodeWithText(activity.getString(R.string.main_menu_session_profile_label, main.observableUser.id.toString())).performClick()
        await("the ribbon's controls") { compose.waitForIdle(); main.ribbonAlert == null }
        compose.onAllNodesWithContentDescription(activity.getString(R.string.right), useUnmergedTree = true).onLast().performClick()
        compose.onNodeWithText(activity.getString(R.string.experience_menu_purchased)).performClick()
        val card = activity.getString(R.string.experience_game_name_placeholder)
        compose.waitUntil(10_000) { compose.onAllNodesWithText(card).fetchSemanticsNodes().isNotEmpty() }
        repeat(swipes) { compose.onAllNodesWithText(card).onFirst().performTouchInput { swipeLeft() } }
        await("the card") { compose.waitForIdle(); planet.experiencePurchasedPage == swipes }
        compose.onNode(hasText(card) and isEnabled()).performClick()
        ribbonActions().performClick()
        compose.onNode(hasText(activity.getString(R.string.experience_launch)) or hasText(activity.getString(R.string.experience_redeemed))).performClick()
        await("running") { planet.experienceSession?.status == "running" }
        val id = planet.experienceSession!!.sessionId
        await("its page") { (main.viewState as? ViewState.Destination)?.destination == NavigationDestination.GameSessionDetail(id) }
        return id
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's width: the ribbon's trailing actions lie inside it
    fun twoGamesPlayedOneAfterTheOtherRecordTheirWalks() {
        fun place(lat: Double) = JsonParser.parseString("""{"id":"p$lat","type":"area","shape":{"type":"circle","center":[$lat,120.15],"radius":10}}""").asJsonObject
        val games = listOf(30.25, 30.26).map { lat -> lat to backend.publishGame("Walk to $lat", objects = listOf(place(lat))) }
        logIn()
        val gps = locationOn().second
        connect()
        games.forEach { paidGame(gameId = it.second) }
        showMainScreen()
        fun tick() { compose.mainClock.advanceTimeBy(300); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)) }
        // In one connection, the first game is walked and finished, then the second: at each game's place the Planet shows
        // where one is, the game starts from its page, and that fix is its walk's.
        for ((index, game) in games.withIndex()) {
            backHome()
            compose.onAllNodesWithContentDescription(activity.getString(R.string.right), useUnmergedTree = true).onLast().performClick()
            compose.onNodeWithText(MainScreen.Planet.name).performClick()
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = game.first; longitude = 120.15; accuracy = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            await("the fix on the map") { tick(); planet.lastLatitude == game.first }
            val id = startPurchasedGame(index)
            await("walk of game ${index + 1} recorded") { tick(); synchronized(backend.state.lock) { backend.state.sessions.getValue(id).route.any { it["lat"].asDouble == game.first } } }
            if (index == 0) {
                await("its finishing step") { tick(); compose.onAllNodesWithText("Finish").fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithText("Finish").performClick()
                await("finished") { synchronized(backend.state.lock) { backend.state.sessions.getValue(id).status } == "finished" && planet.experienceSession == null }
                // The finished game's page is left, without a tap, for the game's page it was started from.
                await("the game's page") { compose.waitForIdle(); main.viewState == ViewState.Destination(NavigationDestination.PurchasedAdventureDetail(game.second)) }
                assertTrue(compose.onAllNodesWithText(activity.getString(R.string.sumire_game_session_loading)).fetchSemanticsNodes().isEmpty())
            }
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's width: the ribbon's trailing actions lie inside it
    fun aGamesStepIsReachedByAFixTakenWhileItsSessionPageIsShown() {
        val gate = JsonParser.parseString("""{"id":"gate","type":"area","shape":{"type":"circle","center":[30.27,120.15],"radius":10}}""")
        val gameId = backend.publishGame("Gate walk", objects = listOf(gate.asJsonObject))
        logIn()
        val gps = locationOn().second
        connect()
        paidGame(gameId = gameId)
        showMainScreen()
        val id = startPurchasedGame(0)
        // The session's page, not the map, is on screen when the player reaches the gate: its finishing step shows.
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 30.27; longitude = 120.15; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        await("its finishing step") {
            compose.mainClock.advanceTimeBy(300); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
            compose.onAllNodesWithText("Finish").fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(NavigationDestination.GameSessionDetail(id), (main.viewState as ViewState.Destination).destination)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's width: the ribbon's trailing actions lie inside it
    fun aRunningGameLeftByTheRibbonIsContinuedAndHomesRowPlaysItsRouteBack() {
        val gameId = backend.publishGame("Harbour walk")
        logInAndConnect()
        paidGame(gameId = gameId)
        showMainScreen()
        val id = startPurchasedGame(0)
        // The ribbon's Left (not Leave): back on the game's page, the still running session is continued.
        compose.onAllNodesWithContentDescription(activity.getString(R.string.left), useUnmergedTree = true).onLast().performClick()
        await("the game's page") { compose.waitForIdle(); main.viewState == ViewState.Destination(NavigationDestination.PurchasedAdventureDetail(gameId)) }
        ribbonActions().performClick()
        // Continue stands in the menu once the page has the ticket of the session to recover from the server.
        val resume = activity.getString(R.string.experience_continue)
        await("Continue") { compose.waitForIdle(); compose.onAllNodesWithText(resume).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(resume).performClick()
        await("its page again") { compose.waitForIdle(); (main.viewState as? ViewState.Destination)?.destination == NavigationDestination.GameSessionDetail(id) }
        // Home's timeline: the game's row opens the playback of its route.
        backHome()
        compose.onNode(hasText("Harbour walk") and hasClickAction()).assertIsDisplayed().performClick()
        await("its route played back") {
            compose.mainClock.advanceTimeBy(100)
            main.viewState == ViewState.Destination(NavigationDestination.RoutePlayback(id)) && planet.routePlayback.phase == RoutePlaybackState.Phase.LOADED
        }
    }

    @Test
    fun theSessionsPageOffersItsFinishingStepOnceTheGamesStepsAreDone() {
        val pier = JsonParser.parseString("""{"id":"pier","type":"area","shape":{"type":"circle","center":[30.25,120.15],"radius":10}}""")
        val gameId = backend.publishGame("Pier walk", objects = listOf(pier.asJsonObject))
        logInAndConnect()
        planet.startExperience(paidGame(gameId = gameId).gameId)
        await("running") { planet.experienceSession?.status == "running" }
        val id = planet.experienceSession!!.sessionId
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity) { GameSessionDetailPage(planet, {}, {}) }
        }
        // The pier is still to be reached: its step is the chapter's, with no finishing step yet.
        await("session detail") { planet.experienceSessionDetail?.session?.sessionId == id }
        compose.onNodeWithText("pier").assertExists()
        assertTrue(compose.onAllNodesWithText("Finish").fetchSemanticsNodes().isEmpty())

        // The player reaches the pier: the server sends the chapter's finishing step, which finishes the session.
        planet.lastLatitude = 30.25
        planet.lastLongitude = 120.15
        planet.planetLocation.readCurrentLocation()
        await("finishing step") { compose.onAllNodesWithText("Finish").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Finish").performClick()
        await("finished") { backend.state.sessions.getValue(id).status == "finished" && planet.experienceSession == null }
    }

    @Test
    fun chapterActionsFinishOrShowTheirErrorCode() {
        val organiser = Peer()
        val eventCode = backend.publishEvent(organiser.userCode, "old town chapters", 30.25, 120.15, entryType = "chapters")
        logInAndConnect()
        main.joinEvent(com.dalbenex.eltatec.data.model.websocket.EventParticipantResponse(eventCode = eventCode), null)
        await("joined") { me.userCode in backend.state.events.getValue(eventCode).participants }
        planet.requestChapterDetail(eventCode)
        await("chapters") { planet.chapterActivities.details[eventCode]?.activity?.canLeave == true }

        // The organiser ended it meanwhile: leaving is refused with its code, shown as its own message.
        organiser.ask("activity_game_control", "eventCode" to eventCode, "action" to "end")
        planet.sendChapterAction(eventCode, "leave")
        await("refused") { planet.experienceErrorMessage != null }
        assertEquals(activity.getString(R.string.experience_chapter_error_exit_unavailable), planet.experienceErrorMessage)
        await("detail reloaded") { planet.chapterActivities.details[eventCode]?.activity?.hasEnded == true }
        organiser.close()
    }

    /** A session walked over three points and finished. */
    private fun finishedRoute(): String {
        val id = runningSession()
        for ((lat, lng) in listOf(30.25 to 120.15, 30.25 to 120.15002, 30.25 to 120.15004)) { // a walk: 2 m a step
            planet.lastLatitude = lat
            planet.lastLongitude = lng
            planet.planetLocation.readCurrentLocation()
            settle(200)
        }
        await("route recorded") { backend.state.sessions.getValue(id).route.size == 3 }
        planet.finishSession(id)
        await("finished") { backend.state.sessions.getValue(id).status == "finished" }
        return id
    }

    @Test
    fun routeOfASessionPlaysBack() {
        logInAndConnect()
        val id = finishedRoute()
        planet.loadRoutePlayback(id, planet.currentAccount())
        await("route loaded") { planet.routePlayback.phase == RoutePlaybackState.Phase.LOADED }
        assertEquals(listOf(120.15, 120.15002, 120.15004), planet.routePlayback.detail!!.points.map { it.lng })
    }

    @Test
    @Config(shadows = [ShadowImageMediaCodec::class])
    fun playedBackRouteIsExportedAsAVideoToTheMediaStore() {
        val media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        // The host has no H.264 encoder: Robolectric's codec for video/avc here deflates each 1080x1920 YUV frame.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1080 * 1920 * 3 / 2, 1080 * 1920 * 3 / 2) { input, output ->
            Deflater(1).run { setInput(input); finish(); while (!finished()) deflate(output); end() }
        })
        logInAndConnect()
        val id = finishedRoute()
        // The replay runs frame by frame; the test steps its clock.
        compose.mainClock.autoAdvance = false
        compose.setContent { AdventureSummaryScreen(planet, main, sessionId = id) {} }
        await("route shown") { compose.mainClock.advanceTimeByFrame(); main.experiencePlayback?.playable == true }

        // The ribbon's export item: frames from the snapshotter, encoded and muxed, then copied to the gallery.
        val ui = main.experiencePlayback!!
        ui.onExport!!()
        await("exported", 300) { ui.progress == null }
        val video = media.items.values.single()
        assertEquals(0, video.values.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertTrue(video.values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".mp4"))
        assertTrue(video.file.length() > 0)
        ShadowMediaCodec.clearCodecs()
    }

    /** A one-triangle skinned GLB 2.0 model, 1.8 m tall. */
    private fun glb(): ByteArray {
        val bin = ByteBuffer.allocate(132).order(ByteOrder.LITTLE_ENDIAN)
        floatArrayOf(0f, 0f, 0f, 0.5f, 1.8f, 0f, 1f, 0f, 0.3f).forEach(bin::putFloat) // POSITION
        repeat(12) { bin.putFloat(0f) } // JOINTS_0: all on joint 0
        repeat(3) { floatArrayOf(1f, 0f, 0f, 0f).forEach(bin::putFloat) } // WEIGHTS_0
        val json = """{"asset":{"version":"2.0"},"buffers":[{"byteLength":132}],"bufferViews":[{"buffer":0,"byteLength":132}],
            "accessors":[{"bufferView":0,"componentType":5126,"count":3,"type":"VEC3"},
            {"bufferView":0,"byteOffset":36,"componentType":5126,"count":3,"type":"VEC4"},
            {"bufferView":0,"byteOffset":84,"componentType":5126,"count":3,"type":"VEC4"}],
            "meshes":[{"primitives":[{"attributes":{"POSITION":0,"JOINTS_0":1,"WEIGHTS_0":2}}]}],
            "skins":[{"joints":[1]}],"nodes":[{"mesh":0,"skin":0},{}]}""".replace(Regex("\\s+"), "")
        val text = json.padEnd((json.length + 3) / 4 * 4, ' ').toByteArray()
        val out = ByteBuffer.allocate(12 + 8 + text.size + 8 + 132).order(ByteOrder.LITTLE_ENDIAN)
        out.putInt(0x46546c67).putInt(2).putInt(out.capacity())
        out.putInt(text.size).putInt(0x4e4f534a).put(text)
        out.putInt(132).putInt(0x004e4942).put(bin.array())
        return out.array()
    }

    private fun serve(name: String, bytes: ByteArray?): String = synchronized(backend.state.lock) {
        if (bytes == null) backend.state.files.remove(name) else backend.state.files[name] = "model/gltf-binary" to bytes
        backend.baseUrl + "files/" + name
    }

    @Test
    fun characterModelIsDownloadedCachedPerAccountAndPlacedOnTheMap() {
        val url = serve("walker.glb", glb())
        runBlocking {
            assertEquals(3, CharacterScene.loadAsset(activity, "alice", url).vertexCount)
            serve("walker.glb", null)
            // Gone from the server: alice's copy is cached, bob has none.
            assertEquals(3, CharacterScene.loadAsset(activity, "alice", url).vertexCount)
            assertTrue(runCatching { CharacterScene.loadAsset(activity, "bob", url) }.exceptionOrNull() is IOException)
        }

        // The scene draws on every frame; frames come only when the clock moves.
        ShadowChoreographer.setPaused(true)
        val map = MapView(activity).mapboxMap
        val scene = CharacterScene(activity, CoroutineScope(Dispatchers.Main), "alice") {}
        scene.map = map
        // The scene takes models over https only: served here by a server this test trusts.
        val server = httpsServer().apply { enqueue(MockResponse().setBody(Buffer().write(glb()))) }
        val walker = Gson().fromJson("""{"id":"walker","shape":{"center":[30.25,120.15]},"assets":{"type":"character3d",
            "character3d":{"url":"${server.url("/walker.glb")}"},"modelSize":{"heightMeters":1.8}}}""", GeoGameObject::class.java)
        scene.update(listOf(walker), emptySet(), null, false)
        val layer = map.style!!.contents.layers.single { it.layerId == "planet-characters" } as CustomLayer
        await("model placed on the map") { (layer.host as CharacterLayer).draws.singleOrNull()?.asset?.vertexCount == 3 }
        scene.release()
        server.shutdown()
        assertFalse(map.style!!.styleLayerExists("planet-characters"))
    }

    @Test
    fun runningGameKeepsItsCharacterDrawnOnTheMap() {
        val server = httpsServer().apply { enqueue(MockResponse().setBody(Buffer().write(glb()))) }
        val walker = JsonParser.parseString("""{"id":"walker","type":"npc","shape":{"type":"circle","center":[30.25,120.15],"radius":2},
            "assets":{"type":"character3d","character3d":{"url":"${server.url("/walker.glb")}"},"modelSize":{"heightMeters":1.8}}}""").asJsonObject
        val gameId = backend.publishGame("Lake walk", objects = listOf(walker))
        logInAndConnect()
        planet.startExperience(paidGame(gameId = gameId).gameId)
        await("session running") { planet.experienceSession?.status == "running" }
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity) { PlanetMapView(isVisible = true) }
        }
        // The scene draws on every frame; frames come only as the clock moves.
        ShadowChoreographer.setPaused(true)
        // The game view opened: the walker's model is fetched once and drawn on the map's character layer, and stays while
        // the game runs (the fetch is handed back to the main thread, where the scene's frames run).
        planet.requestExperienceOverview()
        fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.children?.flatMap(::views) ?: emptySequence())
        fun draws() = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").asSequence().flatMap(::views)
            .filterIsInstance<MapView>().mapNotNull { it.mapboxMap.style?.contents?.layers?.singleOrNull { l -> l.layerId == "planet-characters" } }
            .mapNotNull { ((it as CustomLayer).host as CharacterLayer).draws.singleOrNull()?.asset?.vertexCount }.toList()
        val looper = shadowOf(android.os.Looper.getMainLooper())
        fun tick() { compose.mainClock.advanceTimeBy(100); looper.idleFor(java.time.Duration.ofMillis(100)) }
        try {
            await("character drawn") { tick(); draws() == listOf(3) }
            repeat(20) { tick(); Thread.sleep(20) }
            assertEquals(listOf(3), draws())
        } finally { ShadowChoreographer.setPaused(false) }
        server.shutdown()
    }

    @Test
    fun characterModelOver25MbIsRefused() {
        val url = serve("giant.glb", ByteArray(25 * 1024 * 1024 + 1))
        val failure = runBlocking { runCatching { CharacterScene.loadAsset(activity, "alice", url) }.exceptionOrNull() }
        assertEquals("Model exceeds 25 MB", failure?.message)
        serve("giant.glb", null)
    }

    @Test
    fun spotlightPostIsReportedSeenWithItsSource() {
        val peer = Peer()
        peer.checkIn("tea in the spotlight")
        val code = backend.state.contents.values.single { it.textContent == "tea in the spotlight" }.contentCode
        logInAndConnect()
        // The featured post goes out as seen from the planet's spotlight.
        planet.spotlight.putCandidates("posts", listOf(PlanetSpotlightController.Candidate(code, 30.25, 120.15, null, true)))
        planet.onSelectedMarkerChanged(code)
        await("seen from the spotlight") { "planet_spotlight" in backend.state.contents.getValue(code).seenFrom }
        assertTrue(me.userCode in backend.state.contents.getValue(code).seenBy)
        peer.close()
    }
}
