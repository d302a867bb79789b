package com.dalbenex.eltatec

import android.location.Location
import android.location.LocationManager
import com.dalbenex.eltatec.utils.WebSocketClient
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import android.os.SystemClock
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import com.dalbenex.eltatec.utils.H3Location
import android.graphics.BitmapFactory
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import com.dalbenex.eltatec.ui.component.main.bottomsheet.TextCreationSheet
import com.eltatec.ui.component.main.screen.CreateScreen
import android.graphics.Bitmap
import android.graphics.Color
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalbenex.eltatec.ui.component.main.MainBackLayerScreen
import java.io.File
import android.view.View
import androidx.compose.ui.unit.dp
import android.provider.MediaStore
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.websocket.ContentListKey
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.screen.submitPublication
import com.eltatec.ui.component.main.screen.ContentDetailAction
import com.eltatec.ui.component.main.screen.MainScreen
import com.eltatec.ui.component.main.screen.SquareDetailRibbonActions
import com.eltatec.ui.component.main.screen.SquareDetailScreen
import com.eltatec.ui.component.main.screen.handleSquareInteraction
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import com.dalbenex.eltatec.stub.media.MediaStoreStandIn
import org.robolectric.annotation.GraphicsMode
import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import com.dalbenex.eltatec.utils.VideoPlaybackCoordinator
import com.google.gson.JsonArray
import org.robolectric.annotation.Config
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onFirst
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.hasAnySibling

class SquareJobsTest : BehindGate() {
    @get:Rule val compose = createComposeRule()

    private fun feed(cupSize: Boolean = false) = ContentListKey("square", servingSize = if (cupSize) 1 else 0)

    private fun feedShows(code: String, cupSize: Boolean = false) = main.squaresForList(feed(cupSize)).any { it.contentCode == code }

    /** The peer writes and publishes a square post over its own socket; its content code. */
    private fun Peer.publish(text: String): String {
        send("content_edit", JsonObject().apply { addProperty("type", "text"); addProperty("textContent", text) })
        next("content_edit")
        send("content_publish", JsonObject().apply { addProperty("visibilityType", 0) })
        return next("content_publish").getAsJsonObject("payload").getAsJsonObject("content").get("contentCode").asString
    }

    private val me get() = backend.state.users.getValue(main.userState.value.userCode)

    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** A test's photo posts leave the square at its end: their tall cards are packed first, ahead of later tests' posts. */
    @After
    fun takeDownPhotoPosts() = synchronized(backend.state.lock) {
        backend.state.contents.values.filter { "<link>" in it.dynamicLayout.toString() }.forEach { it.deleted = true }
    }

    /** The peer's post of [text] under a tall photo it uploads as its composer does; its content code. */
    private fun Peer.publishPhoto(text: String): String {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(20, 600, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        send("smart_upload_start", JsonObject().apply {
            addProperty("uploadType", "content_edit")
            add("files", JsonArray().apply { add(JsonObject().apply { addProperty("name", "pier.png"); addProperty("size", png.size); addProperty("type", "image") }) })
        })
        val session = next("smart_upload_request_chunk").getAsJsonObject("payload").get("sessionId").asString
        send("smart_upload_chunk_response", JsonObject().apply {
            addProperty("sessionId", session); addProperty("fileIndex", 0); addProperty("chunkIndex", 0)
            addProperty("chunkData", Base64.getEncoder().encodeToString(png))
            addProperty("chunkHash", MessageDigest.getInstance("MD5").digest(png).joinToString("") { "%02x".format(it) })
        })
        next("smart_upload_complete")
        return publish(text)
    }

    /** The composer's text, typed into the text sheet's field, on the server. */
    private fun write(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        await("draft text") { me.draft.get("textContent")?.asString == text && main.composerSession.composerTextContent == text }
    }

    /** One's own post: its text, then the composer's slide; the completion is dismissed as the screen does. */
    private fun publishOwn(text: String): String {
        write(text)
        assertTrue(submitPublication(true, activity, main, mutableStateOf(false)))
        await("publication done") { main.composerPublicationCompletion?.content?.textContent == text }
        val completion = main.composerPublicationCompletion!!
        main.dismissPublicationCompletion(true, completion.generation)
        return completion.content!!.contentCode
    }

    /** What the detail screen does when it opens on [code]: the post is fetched into the store. */
    private fun openDetail(code: String) {
        main.openContent(code)
        assertEquals(NavigationDestination.ContentDetail(code), main.destinationStack.last())
        main.unifiedContentService.getContent(code)
        await("post in the store") { main.unifiedContentService.store.getResolvedItem(code) != null }
    }

    private fun act(code: String, action: ContentDetailAction) =
        handleSquareInteraction(code, main, planet, mutableStateOf(true), action)

    @Test
    fun theComposersSlidePublishesItsDraftToTheSquare() {
        logInAndConnect()
        drawPanel()
        write("tea on the square")
        assertTrue(submitPublication(true, activity, main, mutableStateOf(false)))
        await("publication done") { main.composerPublicationCompletion?.content?.textContent == "tea on the square" }
        assertFalse(main.composerSession.contentPublishing || main.composerSession.contentPublishWaiting)
        val code = main.composerPublicationCompletion!!.content!!.contentCode
        assertEquals("tea on the square", backend.state.contents.getValue(code).textContent)
        main.requestSquarePage(false)
        await("post in the square feed") { feedShows(code) }
    }

    @Test
    fun aComposerOpenedBeforeTheServersDraftComesGetsIt() {
        // The server's draft, pushed after app_init, is held on its way to the app until Create has been tapped.
        val created = CountDownLatch(1)
        val holdDraft = WebSocketClient.SocketListener { if ("\"type\":\"get_content_edit\"" in it.text) created.await(15, TimeUnit.SECONDS) }
        EltaTecApplication.webSocketClient.socketListeners.add(0, holdDraft)
        try {
            // Not logInAndConnect: the held draft holds the socket's later answers too, the start-up contact list among them.
            logIn()
            connect()
            showMainScreen()
            // A tap on the activity panel's edge, peeking at the foot of the main screen, unfolds it; then its Create entry.
            val screen = compose.onNode(isRoot() and hasAnyDescendant(hasContentDescription(activity.getString(R.string.right))))
            screen.performTouchInput { click(Offset(centerX, bottom - 24.dp.toPx())) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            compose.onNodeWithText(activity.getString(R.string.panel_create)).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // the page's change
            assertEquals(ActivityPanelPage.Create, main.activityPanelPage)
            assertFalse(main.composerHasReceivedSnapshot)
            // The draft comes now, to the open composer.
            created.countDown()
            awaitComposersActions()
        } finally {
            created.countDown()
            EltaTecApplication.webSocketClient.socketListeners.remove(holdDraft)
        }
    }

    /** The back of the window the activity panel is drawn in. */
    private var back: OnBackPressedDispatcher? = null

    /** The unfolded activity panel, as the front layer draws it, with the text sheet under it. */
    private fun drawPanel() {
        compose.setContent {
            back = LocalOnBackPressedDispatcherOwner.current!!.onBackPressedDispatcher
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity, LocalLifecycleOwner provides activity) {
                Column {
                    Box(Modifier.weight(1f)) { CreateScreen(DynamicLayout(), 0.dp, 0.dp, main.selfChannelListAll, "", locked = true) }
                    Box(Modifier.height(200.dp)) { TextCreationSheet(rememberCoroutineScope(), LocalFocusManager.current, 200.dp, false) {} }
                }
            }
        }
    }

    /** The composer's actions show once the server's composer snapshot has come. */
    private fun awaitComposersActions() = await("the composer's actions") {
        compose.waitForIdle()
        compose.onAllNodesWithText(activity.getString(R.string.map_your_location), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun composerLocationSheetGivesTheDraftTheUsersCell() {
        logInAndConnect()
        drawPanel()
        // The server sends the draft after app_init; then the panel's Create entry opens the composer on it.
        await("the server's draft") { main.composerHasReceivedSnapshot }
        compose.onNodeWithText(activity.getString(R.string.panel_create)).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // the page's change
        val (locations, gps) = locationOn()
        awaitComposersActions()
        compose.onNodeWithText(activity.getString(R.string.map_your_location), useUnmergedTree = true).performScrollTo().performClick()
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 30.26; longitude = 120.16; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        await("a fix") { compose.waitForIdle(); locations.state.value.currentBestLocation?.latitude == 30.26 }
        compose.onAllNodesWithText(activity.getString(R.string.common_ok)).onLast().performClick()
        val cell = H3Location.toCellAddress(30.26, 120.16, 4)
        await("the draft's cell") { compose.waitForIdle(); me.draft.get("h3Cell")?.asString == cell }
        assertTrue(compose.onAllNodesWithText(activity.getString(R.string.common_ok)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun backOnTheLocationSheetPutsTheSavedDraftBack() {
        logIn()
        // A draft saved on the server in an earlier run of the app.
        synchronized(backend.state.lock) { backend.state.users.getValue(backend.state.phoneToUser.getValue(phone)).draft.addProperty("textContent", "a bench by the lake") }
        // The app starts again: the new connection brings the draft back into the composer.
        disconnect()
        connect()
        drawPanel()
        awaitComposersActions()
        // The socket drops, so a new text typed in the text sheet stays on the phone and the server keeps the saved draft.
        disconnect()
        compose.onNode(hasSetTextAction()).performTextReplacement("a boat on the lake")
        assertEquals("a boat on the lake", main.composerSession.composerTextContent)
        compose.onNodeWithText(activity.getString(R.string.map_your_location), useUnmergedTree = true).performScrollTo().performClick()
        await("the sheet") { compose.waitForIdle(); compose.onAllNodesWithText(activity.getString(R.string.common_ok)).fetchSemanticsNodes().isNotEmpty() }
        back!!.onBackPressed()
        await("the sheet closed") { compose.waitForIdle(); compose.onAllNodesWithText(activity.getString(R.string.common_ok)).fetchSemanticsNodes().isEmpty() }
        assertEquals("a bench by the lake", main.composerSession.composerTextContent)
    }

    @Test
    fun squareFeedBrowsesLikesOpensTagsAndCupSize() {
        val peer = Peer()
        val code = peer.publish("noodles at noon")
        logInAndConnect()
        main.requestSquarePage(false)
        await("peer's post in the feed") { feedShows(code) }
        val square = main.squaresForList(feed()).first { it.contentCode == code }

        main.likeSquare(square.id)
        await("+1 counted") { main.getSquare(code).selfPlus == 1 }
        assertEquals(1, backend.state.contents.getValue(code).lifetimePlus[main.userState.value.userCode])

        main.openSquare(square)
        assertEquals(NavigationDestination.ContentDetail(code), main.destinationStack.last())

        main.openTag("noodles")
        assertEquals("noodles", main.squareTag)
        assertEquals(MainScreen.Square, main.currentScreen)

        main.toggleSquareCupSize(activity)
        assertTrue(main.squareCupSize)
        main.loadNextSquarePage()
        await("half-cup feed") { feedShows(code, cupSize = true) }
        peer.close()
    }

    @Test
    fun theSquareTabOfTheBackLayerShowsThePosts() {
        val peer = Peer()
        peer.publish("noodles at noon")
        peer.publish("tea at four")
        logInAndConnect()
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity, LocalLifecycleOwner provides activity) {
                MainBackLayerScreen()
            }
        }
        // The ribbon's menu (its controls take taps once no alert shows), then its Square entry.
        await("the ribbon's controls") { compose.waitForIdle(); main.ribbonAlert == null }
        compose.onNodeWithContentDescription(activity.getString(R.string.right), useUnmergedTree = true).performClick()
        await("the menu") { compose.waitForIdle(); compose.onAllNodesWithText(MainScreen.Square.name, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(MainScreen.Square.name, useUnmergedTree = true).performClick()
        for (text in listOf("noodles at noon", "tea at four")) await(text) {
            compose.waitForIdle()
            compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        peer.close()
    }

    @Test
    fun ownPostIsEditedFromTheSquare() {
        logInAndConnect()
        drawPanel()
        val code = publishOwn("first words")
        openDetail(code)
        act(code, ContentDetailAction.Edit)
        await("post loaded into the composer") { main.composerSession.composerSourceContentCode == code }
        assertEquals("first words", main.composerSession.composerTextContent)
        write("second words")
        main.composerSession.publishContent(null, false)
        await("post republished") { main.composerPublicationCompletion != null }
        assertEquals("second words", backend.state.contents.getValue(code).textContent)
    }

    @Test
    fun squareDetailCommentsQuotesEchoesAcknowledgesAndReports() {
        val peer = Peer()
        val code = peer.publish("a view of the lake")
        logInAndConnect()
        openDetail(code)

        act(code, ContentDetailAction.PrivateComment)
        assertEquals(code, main.privateCommentSquare?.contentCode)
        await("the author's chat") { main.startChat.contactUser.userCode == peer.userCode } // once the author is looked up

        act(code, ContentDetailAction.PublicComment)
        await("public comment draft") { main.composerSession.composerRelationType == "public_comment" }
        act(code, ContentDetailAction.Quote)
        await("quote draft") { main.composerSession.composerRelationType == "quote" }
        planet.lastLatitude = 31.2304
        planet.lastLongitude = 121.4737
        act(code, ContentDetailAction.Echo)
        await("echo draft on the planet") { main.composerSession.composerRelationType == "reply" }
        assertEquals("planet", main.composerSession.composerEditingRoute)

        act(code, ContentDetailAction.Acknowledge)
        assertTrue(main.isAcknowledged(code))
        await("seen on the server") { main.userState.value.userCode in backend.state.contents.getValue(code).seenBy }

        act(code, ContentDetailAction.Report)
        assertEquals(activity.getString(R.string.menu_report_content), main.ribbonAlert)
        peer.close()
    }

    @Test
    fun onlyTheOwnerDeletesAPost() {
        val peer = Peer()
        val theirs = peer.publish("not yours")
        logInAndConnect()
        drawPanel()
        val mine = publishOwn("mine to remove")
        openDetail(mine)
        act(mine, ContentDetailAction.Delete)
        await("own post gone from the store") { main.unifiedContentService.store.getResolvedItem(mine) == null }
        assertTrue(backend.state.contents.getValue(mine).deleted)

        openDetail(theirs)
        act(theirs, ContentDetailAction.Delete)
        await("refusal shown") { main.ribbonAlert == "not_owner" }
        assertFalse(backend.state.contents.getValue(theirs).deleted)
        assertFalse(main.unifiedContentService.store.isHidden(theirs))
        peer.close()
    }

    @Test
    fun refusedPublishKeepsTheDraft() {
        val peer = Peer()
        val code = peer.publish("soon gone")
        logInAndConnect()
        drawPanel()
        openDetail(code)
        act(code, ContentDetailAction.Quote)
        await("quote draft") { main.composerSession.composerRelationType == "quote" }
        write("my quote")
        peer.send("content_delete", JsonObject().apply { addProperty("contentCode", code) })
        peer.next("content_delete")

        main.composerSession.publishContent(null, false)
        await("refusal shown") { main.ribbonAlert == "target_unavailable" }
        assertFalse(main.composerSession.contentPublishing || main.composerSession.contentPublishWaiting)
        assertEquals("my quote", main.composerSession.composerTextContent)
        assertEquals("quote", main.composerSession.composerRelationType)
        peer.close()
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // the export takes its colour profile from a JPEG the graphics encode
    fun squarePreviewIsSavedToTheGallery() {
        val media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        logInAndConnect()
        // Two photos, one red and one blue, under the post's text.
        val photos = listOf(Color.RED, Color.BLUE).map { colour ->
            File(activity.cacheDir, "photo$colour.png").apply {
                outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        val layout = DynamicLayout("<layout> 2 blocks up to down", listOf(DynamicLayout("<text>Morning at the cafe"),
            DynamicLayout("<photo group>", photos.map { DynamicLayout("<link>file://${it.path}") })))
        // As the planet's bubble opens a post: selected, then the detail route.
        main.selectSquare(Square(contentCode = "P1", dynamicLayout = layout))
        main.navigateTo("square_detail_screen")
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity) {
                Column { SquareDetailRibbonActions(); SquareDetailScreen() }
            }
        }
        compose.onNodeWithContentDescription(activity.getString(R.string.sd_order_list)).performClick()
        compose.onNodeWithText(activity.getString(R.string.share_sheet_share_to_gallery)).performClick()
        await("picture saved") { compose.waitForIdle(); main.ribbonAlert == activity.getString(R.string.square_dl_success) }
        val saved = media.items.values.single()
        assertEquals("image/png", saved.values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals(0, saved.values.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        // A PNG that decodes, as wide as the screen it was drawn for.
        val picture = BitmapFactory.decodeFile(saved.file.path)
        assertEquals(activity.findViewById<View>(android.R.id.content).width, picture.width)
        // The group's first photo is drawn in it.
        val pixels = IntArray(picture.width * picture.height).also { picture.getPixels(it, 0, picture.width, 0, 0, picture.width, picture.height) }
        assertTrue(pixels.any { Color.red(it) > 200 && Color.green(it) < 60 && Color.blue(it) < 60 })
    }

    /** The panel's composer, open once the server's draft has come: its media menu's [item] picks [picked], which the upload puts in the draft. */
    private fun pickInTheComposer(item: Int, picked: List<Uri>) {
        drawPanel()
        await("the server's draft") { main.composerHasReceivedSnapshot }
        compose.onNodeWithText(activity.getString(R.string.panel_create)).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // the page's change
        awaitComposersActions()
        compose.onNodeWithText(activity.getString(R.string.send_photos), useUnmergedTree = true).performScrollTo().performClick()
        compose.onNodeWithText(activity.getString(item)).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        val clip = ClipData.newRawUri(null, picked[0]).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        await("the upload in the draft") { compose.waitForIdle(); (me.draft.get("media") as? JsonArray)?.size() == picked.size && main.composerHasDynamicLayout }
    }

    /** The back layer in the activity, as the app hosts it (or what [draw] draws): its ribbon's menu, then its Square entry. */
    private fun showTheSquare(draw: () -> Unit = { activity.setContent { MainBackLayerScreen() } }) {
        draw()
        await("the ribbon's controls") { compose.waitForIdle(); main.ribbonAlert == null }
        compose.onNodeWithContentDescription(activity.getString(R.string.right), useUnmergedTree = true).performClick()
        await("the menu") { compose.waitForIdle(); compose.onAllNodesWithText(MainScreen.Square.name, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(MainScreen.Square.name, useUnmergedTree = true).performClick()
    }

    /** A card whose content is taller than it has a grabber; the newest such card's (packed first), pulled up, opens its page. */
    private fun pullTheGrabber() {
        val grabber = hasContentDescription(activity.getString(R.string.post_card_expand_preview))
        await("the card's grabber") { compose.waitForIdle(); shown(grabber) }
        compose.onAllNodes(grabber).onFirst().assertIsDisplayed().performTouchInput { swipeUp(centerY, centerY - 150.dp.toPx()) }
    }

    /** A red and a blue photo, each taller than a card will be (so the card has a grabber), picked in the composer. */
    private fun pickTwoTallPhotos() {
        val photos = listOf(Color.RED, Color.BLUE).map { colour ->
            Uri.fromFile(File(activity.cacheDir, "pick$colour.png").apply {
                outputStream().use { Bitmap.createBitmap(40, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            })
        }
        pickInTheComposer(R.string.content_image_description, photos)
    }

    @Test
    fun aTwoPhotoPostFromTheComposerShowsInTheFeedAndOnItsPage() {
        logInAndConnect()
        pickTwoTallPhotos()
        val code = publishOwn("two cups by the window")
        // The post's card on the square, then its page, scrolled to its end, where the group's marks (below the tall photo) lie
        // above the activity panel's edge: a tap on them shows the second photo.
        showTheSquare(::showMainScreen)
        fun photo(index: Int) = hasContentDescription(activity.getString(R.string.dynamic_layout_photo_group_description, index, 2))
        await("the card") { compose.waitForIdle(); compose.onAllNodes(photo(1)).fetchSemanticsNodes().isNotEmpty() }
        pullTheGrabber()
        await("its page") { compose.waitForIdle(); main.destinationStack.lastOrNull() == NavigationDestination.ContentDetail(code) }
        val page = compose.onAllNodes(hasScrollAction() and hasAnyDescendant(photo(1))).onLast()
        fun atItsEnd() = page.fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].let { it.value() == it.maxValue() }
        // Swipes from the page's middle, above the panel's edge, until the page's end.
        repeat(40) { if (!atItsEnd()) { page.performTouchInput { swipeUp(centerY, top) }; compose.waitForIdle() } }
        compose.onAllNodes(photo(1)).onLast().performClick()
        await("its second photo") { compose.waitForIdle(); compose.onAllNodes(photo(2)).fetchSemanticsNodes().isNotEmpty() }
        // The page stays at its end while the second photo loads (its size is declared in the layout): no further swipe.
        compose.onAllNodes(photo(2)).onLast().assertIsDisplayed()
    }

    @Test
    fun aPhotoPostWrittenWithACaptionShowsTheCaptionOnItsCard() {
        logInAndConnect()
        pickTwoTallPhotos()
        val code = publishOwn("a red door and a blue shutter on Quay Lane")
        showTheSquare()
        // On its card, not in the composer's text field (which stays in the tree).
        val caption = hasText("a red door and a blue shutter on Quay Lane") and !hasSetTextAction()
        await("the caption on its card") { compose.waitForIdle(); shown(caption) }
        compose.onNode(caption).assertIsDisplayed()
        // Its page, pulled open by the card's grabber, starts below the ribbon: the caption under its Left button.
        pullTheGrabber()
        await("its page") { compose.waitForIdle(); main.destinationStack.lastOrNull() == NavigationDestination.ContentDetail(code) }
        val left = compose.onNode(hasContentDescription(activity.getString(R.string.left))).assertIsDisplayed().fetchSemanticsNode().boundsInRoot
        val onPage = compose.onAllNodes(caption).onLast().assertIsDisplayed().fetchSemanticsNode().boundsInRoot
        assertTrue("caption $onPage under the ribbon's Left $left", onPage.top >= left.bottom)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w411dp") // the saved picture; the ribbon's trailing actions
    fun aPhotoPostIsSavedToTheGalleryWithItsPhoto() {
        val media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        logInAndConnect()
        // A post of one photo, its layout as the server makes it from the composer's photos.
        val photo = File(activity.cacheDir, "post.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val layout = DynamicLayout("<photo group>", listOf(DynamicLayout("<link>file://${photo.path}")))
        // As the planet's bubble opens a post: selected, then the detail route, which the back layer shows with its ribbon.
        main.selectSquare(Square(contentCode = "P2", dynamicLayout = layout))
        main.navigateTo("square_detail_screen")
        activity.setContent { MainBackLayerScreen() }
        await("the preview's menu") { compose.waitForIdle(); compose.onAllNodes(hasContentDescription(activity.getString(R.string.sd_order_list))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(activity.getString(R.string.sd_order_list)).performClick()
        compose.onNodeWithText(activity.getString(R.string.share_sheet_share_to_gallery)).performClick()
        await("picture saved") { compose.waitForIdle(); main.ribbonAlert == activity.getString(R.string.square_dl_success) }
        val picture = BitmapFactory.decodeFile(media.items.values.single().file.path)
        val pixels = IntArray(picture.width * picture.height).also { picture.getPixels(it, 0, picture.width, 0, 0, picture.width, picture.height) }
        assertTrue(pixels.any { Color.red(it) > 200 && Color.green(it) < 60 && Color.blue(it) < 60 })
    }

    @Test
    fun aWebmVideoPostedFromTheComposerShowsAsAVideo() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        logInAndConnect()
        // A .webm video in the phone's gallery.
        val video = activity.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaStore.MediaColumns.MIME_TYPE, "video/webm") })!!
        activity.contentResolver.openOutputStream(video)!!.use { it.write(ByteArray(64)) }
        pickInTheComposer(R.string.composer_media_video, listOf(video))
        val url = (me.draft.get("media") as JsonArray)[0].asString
        publishOwn("rain on the window")
        showTheSquare()
        // The post's card draws its link as a video: its photo group hands it to the playback coordinator.
        await("the video") { compose.waitForIdle(); VideoPlaybackCoordinator.activeUrl == url }
    }

    @Test
    fun aFeedCardsMenuGivesAPeersPostAPlusOneAndDeletesOnesOwn() {
        val peer = Peer()
        val theirs = peer.publish("kites over the bay")
        logInAndConnect()
        drawPanel()
        val mine = publishOwn("my kite is red")
        showTheSquare(::showMainScreen)
        fun card(text: String) = hasClickAction() and hasText(text, substring = true) and !hasSetTextAction()
        await("both cards") { compose.waitForIdle(); shown(card("kites over the bay")) && shown(card("my kite is red")) }
        // A tap on the peer's card opens its menu, whose +1 goes to the post.
        compose.onNode(card("kites over the bay")).assertIsDisplayed().performClick()
        await("the card's menu") { compose.waitForIdle(); shown(hasText("+1")) }
        // Tapped on its lower part: the menu opens at the finger, so for a card right under the ribbon the +1's top lies under it.
        compose.onNodeWithText("+1").assertIsDisplayed().performTouchInput { click(percentOffset(0.5f, 0.8f)) }
        await("+1 on the server") { backend.state.contents.getValue(theirs).lifetimePlus[main.userState.value.userCode] == 1 }
        // A tap beside the menu closes it; one's own card's menu deletes the post, and its card goes.
        compose.onNode(card("my kite is red")).performClick()
        await("the menu closed") { compose.waitForIdle(); !shown(hasText("+1")) }
        compose.onNode(card("my kite is red")).performClick()
        val delete = hasContentDescription(activity.getString(R.string.square_delete_description))
        await("its menu") { compose.waitForIdle(); shown(delete) }
        compose.onNode(delete).assertIsDisplayed().performClick()
        await("the post deleted, its card gone") { compose.waitForIdle(); backend.state.contents.getValue(mine).deleted && !shown(card("my kite is red")) }
        peer.close()
    }

    @Test
    fun aPeersPhotoPostsPageHasItsMenuAndItsPublicCommentGoesToTheServer() {
        val peer = Peer()
        val code = peer.publishPhoto("gulls on the pier")
        logInAndConnect()
        showTheSquare(::showMainScreen)
        pullTheGrabber()
        await("its page") { compose.waitForIdle(); main.destinationStack.lastOrNull() == NavigationDestination.ContentDetail(code) }
        val menu = hasContentDescription(activity.getString(R.string.sd_order_list))
        await("the page's menu") { compose.waitForIdle(); shown(menu) }
        // The post not yet acknowledged: its menu's Share offers Acknowledge, which the app takes.
        compose.onNode(menu).assertIsDisplayed().performClick()
        // Share has only a trailing icon and Send only a leading one; each keeps the other's slot, so their texts line up.
        fun textLeft(id: Int) = compose.onNodeWithText(activity.getString(id), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.left
        assertEquals(textLeft(R.string.action_share), textLeft(R.string.action_send), 0.5f)
        compose.onNodeWithText(activity.getString(R.string.action_share)).performClick()
        compose.onNodeWithText(activity.getString(R.string.action_acknowledge)).assertIsDisplayed().performClick()
        await("acknowledged") { compose.waitForIdle(); main.isAcknowledged(code) && me.userCode in backend.state.contents.getValue(code).seenBy }
        compose.onNode(menu).assertIsDisplayed().performClick()
        compose.onNodeWithText(activity.getString(R.string.action_share)).performClick()
        compose.onNodeWithText(activity.getString(R.string.action_public_comment_public)).performClick()
        await("the comment's draft on the server") { me.draft.getAsJsonObject("relation")?.get("targetContentCode")?.asString == code }
        peer.close()
    }

    @Test
    fun aPeersFeedCardsCommentButtonOpensAPublicCommentOnIt() {
        val peer = Peer()
        val code = peer.publish("a heron in the reeds")
        logInAndConnect()
        showTheSquare(::showMainScreen)
        val card = hasClickAction() and hasText("a heron in the reeds", substring = true) and !hasSetTextAction()
        await("the card") { compose.waitForIdle(); shown(card) }
        // The card's menu, its comment button, and the item of that button's menu that opens the composer.
        compose.onNode(card).assertIsDisplayed().performClick()
        val comment = hasContentDescription(activity.getString(R.string.more_options))
        await("the card's menu") { compose.waitForIdle(); shown(comment) }
        compose.onNode(comment).assertIsDisplayed().performClick()
        compose.onNodeWithText(activity.getString(R.string.delete)).assertIsDisplayed().performClick()
        await("the composer on a public comment to the post") {
            compose.waitForIdle()
            me.draft.getAsJsonObject("relation")?.get("targetContentCode")?.asString == code &&
                main.composerSession.composerRelationType == "public_comment" && main.activityPanelPage == ActivityPanelPage.Create
        }
        assertTrue(main.ribbonAlert != "not_owner")
        peer.close()
    }

    private val grabber get() = hasContentDescription(activity.getString(R.string.post_card_expand_preview))

    /** A finger's pull up [steps] × 8 dp on the [index]th card grabber, in small steps over frames drawn between them, then
     *  lifted; it is sent to the root, as the grabber's own node may go while the finger is down. */
    private fun fingersPull(index: Int, steps: Int) {
        await("the card's grabber") { compose.waitForIdle(); compose.onAllNodes(grabber).fetchSemanticsNodes().size > index }
        val start = compose.onAllNodes(grabber)[index].assertIsDisplayed().fetchSemanticsNode().boundsInRoot.center
        val screen = compose.onAllNodes(isRoot()).onFirst()
        screen.performTouchInput { down(start) }
        repeat(steps) {
            screen.performTouchInput { moveBy(Offset(0f, -8.dp.toPx())) }
            compose.mainClock.advanceTimeBy(50)
        }
        screen.performTouchInput { up() }
        compose.mainClock.advanceTimeBy(3000)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun fingersPullsOnTwoTallCardsOpenTheirPagesAndTheFeedStillAnswers() {
        val peer = Peer()
        val codes = listOf(peer.publishPhoto("lanterns along the quay"), peer.publishPhoto("boats by the jetty"))
        logInAndConnect()
        showTheSquare(::showMainScreen)
        // A photo card: the clickable beside its grabber.
        val card = hasClickAction() and hasAnySibling(grabber)
        val opened = mutableListOf<NavigationDestination?>()
        // The two newest photo cards are packed first (an earlier test's posts may follow them).
        await("the cards' grabbers") { compose.waitForIdle(); compose.onAllNodes(grabber).fetchSemanticsNodes().size >= 2 }
        val feed = compose.onAllNodes(grabber).fetchSemanticsNodes().map { it.boundsInRoot }
        // A pull on each card's grabber in turn opens its page and it stays; Left goes back, the card lands and the feed
        // stands whole again (its grabbers where they stood), and it still answers: a tap on a card opens its menu,
        // another closes it.
        repeat(2) { index ->
            fingersPull(index, 20)
            val menu = hasContentDescription(activity.getString(R.string.sd_order_list))
            await("its page") { compose.waitForIdle(); shown(menu) }
            opened += main.destinationStack.lastOrNull()
            compose.onNode(hasContentDescription(activity.getString(R.string.left))).performClick()
            await("back from the page") { compose.waitForIdle(); main.destinationStack.isEmpty() }
            await("the feed whole again") { compose.waitForIdle(); compose.onAllNodes(grabber).fetchSemanticsNodes().map { it.boundsInRoot } == feed }
            compose.onAllNodes(card).onFirst().assertIsDisplayed().performClick()
            compose.mainClock.advanceTimeBy(1000)
            await("the card's menu") { compose.waitForIdle(); shown(hasText("+1")) }
            compose.onAllNodes(card).onFirst().performClick()
            await("the menu closed") { compose.waitForIdle(); !shown(hasText("+1")) }
        }
        assertEquals(codes.map { NavigationDestination.ContentDetail(it) }.toSet(), opened.toSet())
        peer.close()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun aShortPullOnAGrabberOpensNoPage() {
        val peer = Peer()
        peer.publishPhoto("lanterns along the quay")
        logInAndConnect()
        showTheSquare(::showMainScreen)
        // 32 dp of finger, under the grabber's 56 dp release band: the card goes back and no page stays.
        fingersPull(0, 4)
        compose.waitForIdle()
        assertFalse(shown(hasContentDescription(activity.getString(R.string.sd_order_list))))
        assertTrue(main.destinationStack.isEmpty())
        peer.close()
    }
}
