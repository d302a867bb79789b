/*
 * Robolectric tests that drive parts of the main page in Compose after logging in, then read back
 * the screen's semantics, the view models' state and the test backend's records. Each test
 * composes one part through show, which gives MainActivity as the context and the view-model
 * store. The composables therefore get their view models from the activity while the test reads
 * main and planet. Peers put content on the backend before the user logs in, by sending messages
 * through channel and publishAt. Map checks read feature ids from the GeoJSON sources of any
 * MapView found among the window manager's views. texts gathers every text and description from
 * the unmerged semantics tree of every root.
 */
package com.dalbenex.eltatec

import com.dalbenex.eltatec.stub.media.ShadowNativeSoundPool
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.ShortSoundEffectPlayer
import com.eltatec.ui.component.main.screen.MapTransitionItem
import com.eltatec.ui.component.main.screen.PlanetMarkerClickAction
import com.eltatec.ui.component.main.screen.PlanetPostMarkerState
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import android.Manifest
import android.os.Bundle
import android.speech.RecognitionSupport
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.hasText
import com.dalbenex.eltatec.data.model.websocket.ContentTime
import com.dalbenex.eltatec.data.model.websocket.ContentViewport
import com.eltatec.ui.component.main.screen.PlanetMapView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.core.view.children
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import com.dalbenex.eltatec.ui.component.main.ExperiencePurchasePhase
import com.dalbenex.eltatec.ui.component.main.PersonalPageIndex
import com.dalbenex.eltatec.ui.component.main.PlanetContentFilter
import com.dalbenex.eltatec.ui.component.main.requestExperienceOverview
import com.dalbenex.eltatec.ui.component.main.startExperience
import com.google.gson.JsonParser
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.MapView
import app.rive.runtime.kotlin.RiveAnimationView
import okhttp3.mockwebserver.MockResponse
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.google.gson.JsonObject
import com.uber.h3core.H3Core
import java.time.LocalDate
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.ui.component.common.voice.OnDeviceSpeech
import com.eltatec.ui.component.main.screen.MultiCaseFunction1
import com.eltatec.ui.component.main.screen.PersonalPageRibbon
import com.eltatec.ui.component.main.screen.PersonalWikiScreen
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.dalbenex.eltatec.data.model.websocket.HomeNotification
import com.dalbenex.eltatec.data.model.websocket.HomeNotificationEntity
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerHost
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerItem
import com.dalbenex.eltatec.ui.component.main.layout.MainPageMenu
import com.dalbenex.eltatec.ui.component.main.layout.rememberMainTabSelection
import com.eltatec.ui.component.main.screen.MainMenuToggle
import com.eltatec.ui.component.main.screen.MainScreen
import com.eltatec.ui.component.main.screen.MediaPlayerPanel
import com.eltatec.ui.component.main.screen.ProfileRibbonActions
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageOptions
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** The main page's tab bodies, the profile ribbon, the activity panel's media player and the map, drawn. */
class TabBodiesTest : BehindGate() {
    /**
     * The rule's own host activity holds the content; show points LocalContext and
     * LocalViewModelStoreOwner at MainActivity instead.
     */
    @get:Rule val compose = createComposeRule()

    @Test
    fun eachTabDrawsItsOwnBody() {
        logInAndConnect()
        // With the bot circle selected, the Circles body shows the bot's empty text, which the
        // loop below uses as the Circles marker.
        main.circlesSelectedMenu = activity.getString(R.string.circles_bot)
        show { MainMenuToggle(0.dp) }
        settle() // the server's own notifications arrive first
        // Appended to the list's state after settling, so Home's body has one known text, its
        // entity name, to look for.
        main.homeNotifications.items.value += HomeNotification(id = "n1", kind = "greeting", section = "social",
            entity = HomeNotificationEntity(name = "Tea at four"))
        // Pairs each tab with a text that only its own body shows. Planet has no entry, so on
        // Planet all four texts must be absent; on Circles, for example, "Tea at four" must be
        // missing and the empty-bot text present.
        val only = mapOf(MainScreen.Home to "Tea at four", MainScreen.Circles to activity.getString(R.string.circles_bot_empty),
            MainScreen.Square to activity.getString(R.string.square_preparing), MainScreen.Setting to "Commands you can type:")
        for (tab in listOf(MainScreen.Home, MainScreen.Circles, MainScreen.Square, MainScreen.Planet, MainScreen.Setting)) {
            // Tabs are switched through the view model, with the planet view model passed in, and
            // the composition is settled before the texts are read.
            main.onTabSelected(tab, planet)
            compose.waitForIdle()
            val shown = texts()
            // owner == tab gives the expected presence: true on the owning tab, false on every
            // other one. A body that leaks onto another tab therefore fails as well as one that is
            // missing.
            only.forEach { (owner, text) -> assertEquals("$text on $tab: $shown", owner == tab, text in shown) }
        }
    }

    @Test
    fun choosingPlanetReCentresTheMapAndChoosingSettingsRefreshesThem() {
        logInAndConnect()
        // The tab labels clicked below are the names of the MainScreen entries.
        show { MainPageMenu(true, {}, rememberMainTabSelection()) }
        compose.onNodeWithText(MainScreen.Planet.name).performClick()
        compose.waitForIdle()
        assertEquals(MainScreen.Planet, main.currentScreen)
        // After the Planet click, the planet view model has its camera-reset flag set.
        assertTrue(planet.mapCameraOptionsReset)
        // A deletion asked for on another device shows once the settings are chosen.
        val time = "2099-01-01 00:00:00"
        // Changed directly in the backend's record, under its lock, with no message to the app.
        // The await below passes only once choosing Settings has made the app fetch the value
        // again.
        synchronized(backend.state.lock) { backend.state.users.getValue(main.userState.value.userCode).deletionTime = time }
        compose.onNodeWithText(MainScreen.Setting.name).performClick()
        // The flow must carry the backend's time string exactly as it was written.
        await("settings refreshed") { main.deleteUserTimeFlow.value == time }
        assertEquals(MainScreen.Setting, main.currentScreen)
    }

    @Test
    fun thePanelPlaysWhatItIsGiven() {
        // The panel is handed this same manager, so the assertions read the state the panel
        // drives.
        val manager = MediaPlayerHost.obtainManager(activity)
        // Two items with local file URLs; after composing, the first is current and playing.
        manager.playList(listOf(MediaPlayerItem(id = "a", title = "Morning walk", duration = 61.0, url = "file:///a.mp3"),
            MediaPlayerItem(id = "b", title = "Harbour tour", duration = 90.0, url = "file:///b.mp3")))
        show { MediaPlayerPanel(manager, true, {}, {}) }
        compose.onNodeWithText("Morning walk").assertExists()
        assertEquals("a", manager.currentItem?.id)
        assertTrue(manager.isPlaying)
        // Tapping another row switches to it and keeps playing. Tapping the row that is already
        // current then pauses, so the same tap toggles playback only on the current item.
        compose.onNodeWithText("Harbour tour").performClick()
        compose.waitForIdle()
        assertEquals("b", manager.currentItem?.id)
        assertTrue(manager.isPlaying)
        compose.onNodeWithText("Harbour tour").performClick()
        compose.waitForIdle()
        assertFalse(manager.isPlaying)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // the export takes its colour profile from a JPEG the graphics encode
    fun profileCardIsSavedToTheGalleryAndADeniedPermissionHasItsOwnMessage() {
        logInAndConnect()
        show { ProfileRibbonActions() }
        // Inserts are numbered from this id, and the output stream is registered on the image URI
        // that the save's insert is given, so opening it for writing finds a stream.
        val resolver = shadowOf(activity.contentResolver).apply { setNextDatabaseIdForInserts(40) }
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/41"), ByteArrayOutputStream())
        // Opens the profile's more menu and chooses Save; it is used once at the default SDK and
        // once at API 28.
        fun save() {
            compose.onNodeWithContentDescription(activity.getString(R.string.profile_more_menu)).performClick()
            compose.onNodeWithText("Save").performClick()
        }
        save()
        await("card saved") { main.ribbonAlert == activity.getString(R.string.profile_card_saved) }
        // The card is inserted as a PNG row, and the last update sets IS_PENDING to 0, which makes
        // the finished image visible in MediaStore.
        assertEquals("image/png", resolver.insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals(0, resolver.updateStatements.last().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))

        // On Android 9 the gallery needs the storage permission; refused, the card is not saved.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        // SDK_INT is put back to 35 in finally, so later tests see it even when an assertion in
        // this block fails.
        try {
            save()
            // The shadow activity records the permission request; the denial is then delivered by
            // hand with the same request code and permissions.
            await("permission asked") { shadowOf(activity).lastRequestedPermission != null }
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            // The denial has its own message; texts reads it from the unmerged tree, polled for up
            // to five seconds.
            compose.waitUntil(5_000) { activity.getString(R.string.profile_card_save_permission_denied) in texts() }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        // Still one insert, the first save's: the refused save at API 28 added no row.
        assertEquals(1, resolver.insertStatements.size)
    }

    @Test
    fun changedPhotoIsPickedCroppedToASquareAndBecomesTheAvatar() {
        logInAndConnect()
        show { ProfileRibbonActions() }
        compose.onNodeWithContentDescription(activity.getString(R.string.profile_more_menu)).performClick()
        compose.onNodeWithText("Change Photo").performClick()
        // Change Photo starts a content picker for a result; the shadow gives back that started
        // intent, so the answer can be delivered against it.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // A real 8×8 PNG in the cache, so the picked URI points at a file that decodes.
        val picture = File(activity.cacheDir, "face.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        compose.waitForIdle()

        // The cropper opens on the picked picture, fixed to a 1:1 square; its result comes back.
        val crop = shadowOf(activity).nextStartedActivityForResult
        // getParcelable without a class argument is deprecated; the options are read from the
        // bundle that the cropper launch carries.
        @Suppress("DEPRECATION")
        val options = crop.intent.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE)!!.getParcelable<CropImageOptions>(CropImage.CROP_IMAGE_EXTRA_OPTIONS)!!
        // The order is aspect X, aspect Y, fixed ratio, gallery source, camera source. The cropper
        // is fixed to a 1:1 square and offers neither image source, because the picture is already
        // given.
        assertEquals(listOf(1, 1, true, false, false), with(options) {
            listOf(aspectRatioX, aspectRatioY, fixAspectRatio, imageSourceIncludeGallery, imageSourceIncludeCamera) })
        // The result's original and cropped URIs both point at the picked file.
        val cropped = CropImage.ActivityResult(Uri.fromFile(picture), Uri.fromFile(picture), null, FloatArray(0), null, 0, null, 1)
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, cropped))
        // The user's own record on the backend. The wait ends once the upload has given it an
        // avatar URL and the app's user state shows that same URL.
        val me = backend.state.users.getValue(main.userState.value.userCode)
        await("avatar saved") { me.avatarImageUrl.isNotBlank() && main.userState.value.avatarImageUrl == me.avatarImageUrl }
    }

    @Test
    fun wikiParagraphEditorTranscribesWhatIsSpoken() {
        logInAndConnect()
        // Invoked with "Teas", MultiCaseFunction1 answers true, and the await then finds exactly
        // one section in the profile's encyclopedia.
        assertTrue(MultiCaseFunction1(emptyList<UserEncyclopediaItem>(), 4, main, activity)("Teas") as Boolean)
        await("section") { wiki().size == 1 }
        // The device: on-device speech in English, a microphone that may be used.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every read fills the whole requested size and then sleeps 20 ms, so the recording is fed
        // at a steady pace.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) =
                sizeInBytes.also { Thread.sleep(20) }
        })
        // Evaluated on each call, because getLatestSpeechRecognizer gives whichever recognizer was
        // created last.
        fun recognizer() = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        val me = main.observableUser.userCode
        // The wiki page is chosen before composing, so the ribbon and the wiki screen open on it.
        main.personalPages.selectIndex(main.getUser(me), me, PersonalPageIndex.Wiki)
        show { Column { PersonalPageRibbon(me, main); PersonalWikiScreen(me) } }
        // The support answer lists en-US as installed on the device; the language button clicked
        // below is found by that language's display name.
        recognizer().triggerSupportResult(RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("en-US")).build())
        // The section opened from the contents, then the ribbon's "Add paragraph".
        compose.onNodeWithContentDescription("1. Teas").performClick()
        compose.onNodeWithContentDescription(activity.getString(R.string.menu)).performClick()
        compose.onNodeWithText(activity.getString(R.string.wiki_edit_add_paragraph)).performClick()

        // Starting the take; the wait ends when a recognizer exists and has been handed a
        // recognizer intent.
        compose.onNodeWithContentDescription(OnDeviceSpeech.displayNameOf("en-US")).performClick()
        await("take started") { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null && recognizer().lastRecognizerIntent != null }
        // Ready for speech first, then 500 ms, then a segment result holding one recognized
        // sentence.
        recognizer().triggerOnReadyForSpeech(Bundle())
        settle(500)
        recognizer().triggerOnSegmentResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Oolong first."))
        })
        // The recognized sentence shows as a row of the transcript.
        compose.mainClock.autoAdvance = false // the recording waveform moves on every frame
        // Frames are stepped by hand: each pass advances one frame and settles 50 ms, for at most
        // ten seconds of wall time.
        val end = System.currentTimeMillis() + 10_000
        while (compose.onAllNodes(hasText("Oolong first."), true).fetchSemanticsNodes().isEmpty()) {
            assertTrue("no transcript row", System.currentTimeMillis() < end)
            compose.mainClock.advanceTimeByFrame(); settle(50)
        }
        // The recognizer was asked for the language of the button that was pressed.
        assertEquals("en-US", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // Sending uploads the take's .m4a, which MediaRecorder's native AAC encoder writes: Robolectric's writes none.
        compose.onNodeWithContentDescription(activity.getString(R.string.delete)).performClick() // ends the take
    }

    @Test
    fun planetMapPlacesASquarePostThatHasALocation() {
        // A friend's post in their channel, with a place by West Lake: a square post standing on the planet.
        val peer = Peer()
        // Published before logging in, so the post is already on the backend when the map loads.
        peer.publishAt(peer.channel("Teas"), "oolong at the pier", 30.25, 120.15)
        logInAndConnect()
        show { PlanetMapView(isVisible = true) }
        // Map requests are switched on by hand, and the viewport is set to a box from 29.5 to 31.0
        // and from 119.5 to 121.0, which encloses the post's place at 30.25, 120.15.
        planet.mapRequestDispatchEnabled = true
        planet.updateContentViewport(ContentViewport(31.0, 29.5, 119.5, 121.0), null)
        // The date is taken in ContentTime.BUSINESS_ZONE, not in the JVM's default zone.
        planet.loadCheckinsForDate(LocalDate.now(ContentTime.BUSINESS_ZONE))

        await("square post listed") { planet.currentDateSquares.value.any { it.textContent == "oolong at the pier" } }
        // The post is listed among the square posts and not among the displayed check-ins.
        assertTrue(planet.displayedCheckins.value.none { it.textContent == "oolong at the pier" })
        // Its avatar tapped (the marker's callback as the map builds it): selected with the Open sound, and the bubble
        // at its place shows the post's text.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        // The pool's shadow records the sample ids that were played; the clock jump just above
        // keeps an earlier test's cue from holding Open within its repeat interval.
        val pool = Shadow.extract<ShadowNativeSoundPool>(ShortSoundEffectPlayer.soundPool)
        val square = planet.currentDateSquares.value.single { it.textContent == "oolong at the pier" }
        // Rebuilds the marker's click action from the post's current selection state on each call
        // and invokes it, so the second tap sees the post as selected.
        fun tap() = PlanetMarkerClickAction(MapTransitionItem(square, square.contentCode, false),
            PlanetPostMarkerState(square.id == planet.selectedSquarePostId, false), main, square, activity, planet, 1)()
        tap()
        assertEquals(square.id, planet.selectedSquarePostId)
        await("open sound") { ShortSoundEffectPlayer.soundIdByAsset[InterfaceSoundCue.Open.assetName] in pool.playedSampleIds }
        // The bubble's text is searched for in the unmerged tree for up to ten seconds.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("oolong at the pier"), true).fetchSemanticsNodes().isNotEmpty() }
        // Tapped again while selected: its author's page opens.
        tap()
        // The second tap pushes the author's personal page as the last destination on the stack.
        assertEquals(NavigationDestination.PersonalPage(peer.userCode), main.destinationStack.last())
        peer.close()
    }

    @Test
    fun planetMapPlacesTheShapesModelsAndRiveCharactersOfTheRunningGame() {
        // A game whose map holds an area by West Lake, a boat (a glTF model the server keeps) and a guide drawn
        // by Rive (its file over https only), paid for and started through the app.
        PlanetJobsTest.trustThisMachine()
        // A mock https server answers once with the body RIVE, which is not a Rive file; the
        // guide's asset URL points at it.
        val rive = PlanetJobsTest.httpsServer().apply { enqueue(MockResponse().setBody("RIVE")) }
        // Stored in the backend's files under its lock with a glTF JSON type. The accessor bounds
        // span 2 × 3 × 4 units (from −1..1, 0..3 and −2..2), and the boat asks for 8 m of width.
        val boat = synchronized(backend.state.lock) {
            backend.state.files["boat.gltf"] = "model/gltf+json" to """{"nodes":[{"mesh":0}],"meshes":[{"primitives":[{"attributes":
                {"POSITION":0}}]}],"accessors":[{"min":[-1,0,-2],"max":[1,3,2]}]}""".toByteArray()
            backend.baseUrl + "files/boat.gltf"
        }
        // Three objects: an area polygon, a circle prop carrying the model and a sector NPC
        // carrying the Rive asset. Their ids are the map features checked below.
        val objects = JsonParser.parseString("""[{"id":"pier","type":"area","shape":{"type":"polygon",
            "points":[[30.25,120.15],[30.26,120.15],[30.26,120.16]]}},
            {"id":"boat","type":"prop","shape":{"type":"circle","center":[30.255,120.155],"radius":4},
            "assets":{"model3d":"$boat","modelSize":{"widthMeters":8}}},
            {"id":"guide","type":"npc","shape":{"type":"sector","center":[30.252,120.152],"radius":20,"direction":90},
            "assets":{"type":"rive2d","rive2d":{"url":"${rive.url("/guide.riv")}","artboard":"Guide","stateMachine":"Walk",
            "outerArcRadius":128}}}]""").asJsonArray.map { it.asJsonObject }
        val gameId = backend.publishGame("Lake walk", objects = objects)
        logInAndConnect()
        // The purchase moves to PAYING once the backend has an order, and to SUCCESS after the
        // test marks that order paid on the backend.
        planet.purchaseExperience(GameCatalogDetail(gameId = gameId, storeProductId = gameId), "self", true, "")
        await("order created") { planet.experiencePurchasePhase == ExperiencePurchasePhase.PAYING }
        backend.markOrderPaid(backend.state.orders.values.single { it.gameId == gameId }.orderId)
        await("paid") { planet.experiencePurchasePhase == ExperiencePurchasePhase.SUCCESS }
        // Started after the payment succeeded, then awaited until the session reports running.
        planet.startExperience(gameId)
        await("session running") { planet.experienceSession?.status == "running" }
        show { PlanetMapView(isVisible = true) }

        // The game view opened: the server's snapshot of the game's objects becomes shapes on the map's shape layer,
        // the measured boat a feature of the model layer, and the guide an annotation holding a Rive view.
        planet.requestExperienceOverview()
        await("map state") { planet.experienceRuntimeState != null }
        // Shape features are named ca-obj plus the object's id, while the boat appears on the
        // model source under its bare id.
        compose.waitUntil(10_000) { "ca-obj-pier" in features("ca-shapes-src") }
        // The model's size and the Rive file are fetched off the main thread and handed back to it.
        await("model placed") { compose.waitForIdle(); "boat" in features("ca-models-src") }
        // The host has no Rive runtime to read the file: the guide's annotation holds an empty Rive view, and
        // its sector stays drawn on the shape layer in its place.
        await("Rive view placed") { compose.waitForIdle(); views().any { it is RiveAnimationView } }
        // The guide's sector is still a feature of the shape source after its Rive view was
        // placed.
        assertTrue("ca-obj-guide" in features("ca-shapes-src"))
        // The https server is shut down and the earlier trust setting restored, after every
        // assertion has passed.
        rive.shutdown()
        PlanetJobsTest.trustAsBefore()
    }

    @Test
    fun planetMapConnectsThePostsOfASeries() {
        // A friend's two posts in their channel, by West Lake and by Jiaxing; the second published as the next of the first's series.
        val peer = Peer()
        val channel = peer.channel("Walks")
        val first = peer.publishAt(channel, "the pier", 30.25, 120.15)
        // seriesOf makes publishAt send the first post's code as the series target of the second
        // post.
        peer.publishAt(channel, "the canal", 30.9, 120.85, seriesOf = first)
        logInAndConnect()
        show { PlanetMapView(isVisible = true) }
        planet.mapRequestDispatchEnabled = true
        planet.updateContentViewport(ContentViewport(31.0, 29.5, 119.5, 121.0), null)
        planet.loadCheckinsForDate(LocalDate.now(ContentTime.BUSINESS_ZONE))

        // Both listed with their series: under the user-posts filter a dashed line runs from the first to the second.
        assertEquals(PlanetContentFilter.USER_POSTS, planet.contentFilter)
        await("connector drawn") { compose.waitForIdle(); features("series-connectors-path-src").isNotEmpty() }
        // Exactly one connector feature, whose id is S followed by the first post's code and :0.
        assertEquals(listOf("S$first:0"), features("series-connectors-path-src"))
        peer.close()
    }

    /** Opens the peer's channel [name] and gives its code. */
    private fun Peer.channel(name: String): String {
        // Each request is followed by reading its reply, here an eltatec_notification, before the
        // backend's state is looked at.
        send("update_channel", JsonObject().apply { addProperty("channelName", name) })
        next("eltatec_notification")
        // single fails when the peer owns no channel or more than one, so each peer is meant to
        // open one channel.
        return backend.state.channels.values.single { it.userCode == userCode }.channelCode
    }

    /** Publishes [text] in [channel] with a place at [lat], [lng] (the next of [seriesOf]'s series when given); gives its code. */
    private fun Peer.publishAt(channel: String, text: String, lat: Double, lng: Double, seriesOf: String? = null): String {
        // Three content_edit messages fill the draft in order: the text, the channel, then the
        // place as an H3 cell at resolution 12 computed from lat and lng. Each one waits for its
        // own content_edit reply.
        listOf("text" to ("textContent" to text), "channelCode" to ("channelCode" to channel),
            "contentLocation" to ("h3Cell" to H3Core.newInstance().latLngToCellAddress(lat, lng, 12))).forEach { (type, field) ->
            send("content_edit", JsonObject().apply { addProperty("type", type); addProperty(field.first, field.second) })
            next("content_edit")
        }
        // When seriesOf is null, Gson adds the property as JSON null, so a post with no series
        // target still sends the key.
        send("content_publish", JsonObject().apply { addProperty("seriesTargetContentCode", seriesOf) })
        // The new content's code is read from payload.content.contentCode in the content_publish
        // reply.
        return next("content_publish").getAsJsonObject("payload").getAsJsonObject("content").get("contentCode").asString
    }

    /**
     * Depth-first: the view itself, then each child's whole subtree.
     */
    private fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.children?.flatMap(::views) ?: emptySequence())
    /**
     * The window roots are read by reflection from WindowManagerGlobal's private mViews list, so
     * views of every attached window are searched, not just the activity's.
     */
    private fun views() = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").asSequence().flatMap(::views)
    /** The ids of the features a GeoJSON source of the shown map holds. */
    private fun features(source: String) = views().filterIsInstance<MapView>()
        .mapNotNull { it.mapboxMap.getSourceAs<GeoJsonSource>(source)?.data as? FeatureCollection }
        .flatMap { it.features().orEmpty() }.map { it.id() }.toList()

    /**
     * The profile user's encyclopedia, or an empty list when it is null.
     */
    private fun wiki() = main.profileUser.value.personalEncyclopedia.orEmpty()

    /** Texts and descriptions on every root, unmerged. */
    private fun texts(): Set<String> {
        // A set, so repeated texts collapse; the tests only check membership.
        val out = mutableSetOf<String>()
        fun walk(node: SemanticsNode) {
            // A node may carry several text parts, and each is added on its own.
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { out += it }
            node.children.forEach(::walk)
        }
        // The unmerged tree keeps texts inside merged or clickable nodes separate, and every root
        // is walked, popups and dialogs included.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    /** Shows [content] with MainActivity as its context and its view models from the activity's store. */
    private fun show(content: @Composable () -> Unit) {
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity, content = content)
        }
        // Settles the first composition before the caller clicks or reads anything.
        compose.waitForIdle()
    }
}
