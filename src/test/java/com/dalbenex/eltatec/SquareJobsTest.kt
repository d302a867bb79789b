package com.dalbenex.eltatec

import android.net.Uri
import android.graphics.BitmapFactory
import android.view.View
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.main.bottomsheet.TextCreationSheet
import android.provider.MediaStore
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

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

    /** The composer's text as the text sheet's field gives it (updateSquareText), on the server. */
    private fun write(text: String) {
        main.updateSquareText(text)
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
    fun textSheetWritesTheDraftAndTheComposerPublishesItToTheSquare() {
        logInAndConnect()
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity) {
                TextCreationSheet(rememberCoroutineScope(), LocalFocusManager.current, 0.dp, false) {}
            }
        }
        compose.onNode(hasSetTextAction()).performTextReplacement("tea on the square")
        await("typed text is the draft") { me.draft.get("textContent")?.asString == "tea on the square" }
        compose.onNodeWithContentDescription("Arrow Up").performClick()
        await("sent text is the draft") { compose.waitForIdle(); !main.composerSession.isSquareComposerUpdating() }
        assertEquals("tea on the square", main.composerSession.composerTextContent)
        assertTrue(submitPublication(true, activity, main, mutableStateOf(false)))
        await("publication done") { main.composerPublicationCompletion?.content?.textContent == "tea on the square" }
        assertFalse(main.composerSession.contentPublishing || main.composerSession.contentPublishWaiting)
        val code = main.composerPublicationCompletion!!.content!!.contentCode
        assertEquals("tea on the square", backend.state.contents.getValue(code).textContent)
        main.requestSquarePage(false)
        await("post in the square feed") { feedShows(code) }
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
    fun ownPostIsEditedFromTheSquare() {
        logInAndConnect()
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
        assertEquals(peer.userCode, main.startChat.contactUser.userCode)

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
        logInAndConnect()
        // As the planet's bubble opens a post: selected, then the detail route.
        main.selectSquare(Square(contentCode = "P1", dynamicLayout = DynamicLayout("<text>Morning at the cafe")))
        main.navigateTo("square_detail_screen")
        for (vm in listOf<ViewModel>(main, planet)) {
            activity.viewModelStore.put(ViewModelProvider::class.java.canonicalName + ".DefaultKey:" + vm.javaClass.canonicalName, vm)
        }
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity) {
                Column { SquareDetailRibbonActions(); SquareDetailScreen() }
            }
        }
        val resolver = shadowOf(activity.contentResolver).apply { setNextDatabaseIdForInserts(60) }
        val output = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/61"), output)
        compose.onNodeWithContentDescription(activity.getString(R.string.sd_order_list)).performClick()
        compose.onNodeWithText(activity.getString(R.string.share_sheet_share_to_gallery)).performClick()
        await("picture saved") { compose.waitForIdle(); main.ribbonAlert == activity.getString(R.string.square_dl_success) }
        assertEquals("image/png", resolver.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals(0, resolver.updateStatements.last().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        val picture = output.toByteArray().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(activity.findViewById<View>(android.R.id.content).width, picture.width)
    }
}
