/*
 * Runs the main screen's jobs end to end: each test logs in, often adds a second account as a Peer
 * that sends named socket events and reads the next event of a given name, then acts through
 * Compose semantics, direct view-model calls or a VIEW intent. Results are checked on two sides,
 * the client's view-model state and the stub backend's records, read live through backend.state.
 * Several tests reconnect after writing to the backend, so the client loads what was written.
 * Tests that need a single composable replace the activity's content with activity.setContent
 * after logging in, and the empty compose rule finds whatever the activity draws.
 */
package com.dalbenex.eltatec

import android.content.Intent
import android.content.ClipDescription
import android.content.ContextWrapper
import android.view.DragEvent
import android.view.ViewGroup
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.dalbenex.eltatec.data.model.websocket.ContentListKey
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.SquarePostDropZones
import org.robolectric.shadows.DragEventBuilder
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.activity.compose.setContent
import androidx.test.platform.app.InstrumentationRegistry
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.main.EventShareHost
import com.dalbenex.eltatec.ui.component.main.EventSharePhase
import com.dalbenex.eltatec.ui.component.main.ShareLinkKind
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.bottomsheet.ReportSheet
import com.dalbenex.eltatec.ui.component.main.bottomsheet.TextCreationSheet
import com.dalbenex.eltatec.ui.component.main.addUserTag
import com.dalbenex.eltatec.ui.component.main.removeUserTag
import com.dalbenex.eltatec.ui.component.main.requestContactCategoryChange
import com.eltatec.ui.component.main.screen.ContactAction
import com.eltatec.ui.component.main.screen.SettingBody
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.runtime.mutableStateOf
import com.dalbenex.eltatec.ui.component.main.screen.submitPublication
import com.dalbenex.eltatec.ui.component.main.MediaSelectionTarget
import com.dalbenex.eltatec.ui.component.main.SelectedMediaKind
import com.dalbenex.eltatec.ui.component.main.buildMediaSelectionContext
import com.eltatec.ui.component.main.screen.MainScreenCallback
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.File
import org.robolectric.annotation.GraphicsMode
import com.dalbenex.eltatec.stub.backend.GroupRec
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import com.dalbenex.eltatec.ui.component.main.navigation.ViewState

class MainJobsTest : BehindGate() {
    /**
     * An empty compose rule starts nothing itself; it only finds and drives the hierarchy
     * MainActivity draws, whether through showMainScreen or a test's own setContent.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Counts matches without asserting, so it returns false instead of throwing when no node or
     * more than one node matches; that makes it usable as an await condition that turns true once
     * the node appears.
     */
    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theOpenChatsControlsAreTouchedOnceTheSheetIsExpanded() {
        val peer = Peer()
        // The nickname is set and its get_user_info event read before logging in, so the timeline
        // row can later be found by that name.
        peer.send("update_user_info", JsonObject().apply { addProperty("nickname", "Meiling") })
        peer.next("get_user_info")
        logIn()
        peer.send("send_message", JsonObject().apply {
            // The message targets the logged-in user's code, taken from the backend's phone map
            // because the client has not connected yet.
            addProperty("targetCode", backend.state.phoneToUser.getValue(phone)); addProperty("type", 0); addProperty("mediaType", 0)
            addProperty("content", "hello"); addProperty("isSendNotification", 0)
        })
        peer.next("new_message")
        // The message is already stored on the server when the client reconnects, so the chat can
        // reach main.timelines without the test drawing anything first.
        disconnect()
        connect()
        await("the peer's chat on the timeline") { main.timelines.any { it.`object` == peer.userCode } }
        showMainScreen()
        // The peer's chat on the home timeline opens the conversation, the sheet expanded over the screen.
        compose.onNode(hasText("Meiling", substring = true) and !hasText("Message", substring = true)).performClick()
        val off = hasContentDescription(activity.getString(R.string.chat_control_notifications_unlocked))
        // The await polls waitForIdle too, so each check sees the tree after the conversation
        // sheet has recomposed.
        await("the chat open") { compose.waitForIdle(); shown(off) }
        compose.onNode(off).performClick()
        compose.waitForIdle()
        // One click turns the unlocked description into the locked one; finding the locked
        // description shows the toggle took effect.
        assertTrue(shown(hasContentDescription(activity.getString(R.string.chat_control_notifications_locked))))
        peer.close()
    }

    @Test
    fun theRibbonsAvatarMenuOpensOnesOwnPageAndTheCirclesMenuShowsAGroupThatOpensItsChat() {
        logIn()
        val me = backend.state.phoneToUser.getValue(phone)
        // nanoTime keeps this group code distinct from codes made earlier in the same run.
        val code = "G" + System.nanoTime()
        synchronized(backend.state.lock) {
            // The group is written straight into the backend's state under its lock, owned by the
            // user, named "Chess club" and holding the user as a member; nextId++ hands it the
            // next free id.
            backend.state.groups[code] = GroupRec(backend.state.nextId++, code, me, "Chess club").apply { members[me] = JsonObject() }
        }
        // The reconnect makes the client load the group that was just written on the server.
        disconnect()
        connect()
        showMainScreen()
        // Each click is followed by waitForIdle, so the next matcher searches the recomposed tree.
        fun tap(matcher: SemanticsMatcher) { compose.onNode(matcher).performClick(); compose.waitForIdle() }
        // Home's avatar at the ribbon's end: its menu's entry for oneself opens one's own page.
        tap(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
        // Nothing requested: the menu offers to go online and shows no requesting status.
        compose.onNodeWithText(activity.getString(R.string.main_menu_request_online)).assertIsDisplayed()
        assertFalse(shown(hasText(activity.getString(R.string.main_menu_requesting_online))))
        // The menu's own-page entry is labelled with the user's numeric id, so the label is built
        // from the same string resource.
        tap(hasText(activity.getString(R.string.main_menu_session_profile_label, main.observableUser.id.toString())))
        assertEquals(ViewState.Destination(NavigationDestination.PersonalPage(me)), main.viewState)
        compose.onNodeWithText(activity.getString(R.string.personal_page_overview)).assertIsDisplayed()
        // Back home, the ribbon's page menu opens Circles; its menu's Friends shows the group, whose cell opens its chat.
        tap(hasContentDescription(activity.getString(R.string.left)))
        tap(hasContentDescription(activity.getString(R.string.right)))
        tap(hasText("Circles"))
        tap(hasText(activity.getString(R.string.circles_all)))
        tap(hasText(activity.getString(R.string.friends)))
        await("the group shown") { compose.waitForIdle(); shown(hasText("Chess club")) }
        compose.onNodeWithText("Chess club").assertIsDisplayed().performClick()
        // Both sides must agree: the view model's startChat names the group, and the chat's
        // conversation targets the same code.
        await("the group's chat") { compose.waitForIdle(); main.startChat.group?.groupCode == code && chat.conversation.targetCode == code }
    }

    @Test
    fun aNonContactsChatFromTheTimelineRowIsWithTheLookedUpUser() {
        val peer = Peer()
        peer.send("update_user_info", JsonObject().apply { addProperty("nickname", "Jiahui") })
        peer.next("get_user_info")
        logInAndConnect()
        showMainScreen()
        peer.send("send_message", JsonObject().apply {
            // Here the client is already connected, so the target is the client's own user code.
            addProperty("targetCode", main.userState.value.userCode); addProperty("type", 0); addProperty("mediaType", 0)
            addProperty("content", "hello"); addProperty("isSendNotification", 0)
        })
        val row = hasText("Jiahui", substring = true) and !hasText("Message", substring = true)
        await("the peer's chat on the timeline") { compose.waitForIdle(); shown(row) }
        compose.onNode(row).performClick()
        // Both sides name the call channel by the two ids, the smaller first, apart (1 with 12 and 11 with 2 are two calls).
        val ids = listOf(main.userState.value.id, backend.state.users.getValue(peer.userCode).id).sorted()
        // Example: ids 12 and 5 sort numerically to [5, 12] and join as "5_12"; both come from Int
        // ids, so there is no string sort that would give "12_5".
        await("the chat's call channel") { compose.waitForIdle(); coordinator.rtcChannelName == ids.joinToString("_") }
        peer.close()
    }

    @Test
    fun onlineModeRequestedBoundAndStopped() {
        val peer = Peer()
        logInAndConnect()
        // Binding waits for the online-mode connection to be up.
        await("online mode connected") { main.onlineModeManager.state.value.isConnected }
        main.bindOnlineDevice(3, peer.userCode)
        await("requesting") { main.onlineModeState.value.isRequesting }
        // The peer's binding-state event lists its pending incoming requests; single() fails
        // unless exactly one is pending, and that requestId is what the decision has to echo.
        val requestId = peer.next("online_mode_binding_state").getAsJsonObject("payload")
            .getAsJsonArray("incomingRequests").single().asJsonObject.get("requestId").asString
        peer.send("online_mode_binding_decide", JsonObject().apply {
            addProperty("requestId", requestId); addProperty("decision", "accept")
        })
        await("bound") { main.onlineModeState.value.binding?.peerUserCode == peer.userCode }
        // Once the binding exists, the requesting flag is cleared.
        assertFalse(main.onlineModeState.value.isRequesting)

        main.exitOnlineMode()
        await("stopped") { main.onlineModeState.value.binding == null }
        assertEquals("unbound", main.onlineModeManager.state.value.changeReason)
        // The do-while reads the peer's binding-state events in turn and skips any still "bound",
        // for example the one sent for the accepted binding, until the unbound one arrives.
        var peerSide: JsonObject
        do peerSide = peer.next("online_mode_binding_state").getAsJsonObject("payload")
        while (peerSide.get("bindingStatus").asString == "bound")
        assertEquals("unbound", peerSide.get("changeReason").asString)
        // No binding left on the server names the peer on either side.
        assertTrue(backend.state.bindings.values.none { peer.userCode in it.toList() })
        peer.close()
    }

    @Test
    fun aContactIsBlockedAndUnblockedAndARefusedChangeRollsBack() {
        val peer = Peer()
        logInAndConnect()
        main.negotiateContact(ContactAction.ADD, User(userCode = peer.userCode))
        // ADD goes through the server; the contact appears in findUser only after the server
        // answers.
        await("contact") { main.findUser(peer.userCode) != null }
        val contact = main.findUser(peer.userCode)!!
        // This is the server's live contact map for the logged-in user, so later reads see each
        // category change as it lands.
        val mine = backend.state.users.getValue(main.userState.value.userCode).contacts

        // The same call toggles the category, first from circle to blocklist and then back. Each
        // await also waits for changingContact to clear, because that field marks a change still
        // in flight.
        main.requestContactCategoryChange(contact)
        await("blocked") { peer.userCode in main.personalPages.blocked && main.personalPages.changingContact == null }
        assertEquals("blocklist", mine.getValue(peer.userCode).category)
        main.requestContactCategoryChange(contact)
        await("unblocked") { peer.userCode !in main.personalPages.blocked && main.personalPages.changingContact == null }
        assertEquals("circle", mine.getValue(peer.userCode).category)

        synchronized(backend.state.lock) { backend.state.users.remove(peer.userCode) } // the account is gone
        main.requestContactCategoryChange(contact)
        // Right after the call the change is marked in flight, before any answer. With the account
        // gone the server refuses it, so the marker clears, a toast reports the failure and the
        // contact stays out of blocked.
        assertEquals(peer.userCode, main.personalPages.changingContact)
        await("rolled back") { main.personalPages.changingContact == null }
        assertEquals(activity.getString(R.string.personal_contact_change_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(peer.userCode in main.personalPages.blocked)
        peer.close()
    }

    @Test
    fun publicTagsAreAddedAndRemoved() {
        logInAndConnect()
        val me = backend.state.users.getValue(main.userState.value.userCode)
        // The title is given with spaces around it, and the server records "hiking", so it is
        // trimmed before it is sent.
        main.addUserTag(" hiking ")
        await("tag saved") { me.userTags.any { it.asJsonObject.get("title")?.asString == "hiking" } }
        val tag = main.observableUser.userTags.single()
        assertEquals("hiking", tag.title)
        main.removeUserTag(tag)
        // Both sides are checked: the server's JsonArray is empty and the client's list is empty.
        await("tag removed") { me.userTags.size() == 0 && main.observableUser.userTags.isEmpty() }
    }

    @Test
    fun shareLinksOfTheAcceptedFormsStartLoadingAndMalformedOnesAreRefused() {
        val share = activity.mainViewModel.eventShare
        // The link arrives through onNewIntent, the path for a link opened while the activity
        // already runs.
        fun open(link: String) = InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // Three forms are accepted: an https event path, the app scheme's city-explorer shop path,
        // and the same shop path over https. Each one sets the share state to its kind and code.
        open("https://www.cafe-share.example/event/EV1")
        assertEquals(ShareLinkKind.EVENT to "EV1", share.state.value?.let { it.kind to it.code })
        open("eltatec://city-explorer/shop/G42")
        assertEquals(ShareLinkKind.EXPERIENCE to "G42", share.state.value?.let { it.kind to it.code })
        open("https://www.cafe-share.example/city-explorer/shop/G43")
        assertEquals(ShareLinkKind.EXPERIENCE to "G43", share.state.value?.let { it.kind to it.code })
        // The state is cleared first, so each refused link must leave it null and cannot pass on
        // an earlier link's state.
        share.reset()
        // Refused forms are an extra path segment, plain http, another host, an explicit port and
        // an empty path segment.
        for (link in listOf("https://www.cafe-share.example/event/a/b", "http://www.cafe-share.example/event/EV1",
            "https://evil.example/event/EV1", "https://www.cafe-share.example:444/event/EV1", "eltatec://city-explorer//shop/G42")) {
            open(link)
            assertNull(link, share.state.value)
        }
    }

    @Test
    fun theTextPostSheetWritesTheDraftAndTheReportSheetSends() {
        logInAndConnect()
        // The text sheet's close adds 1 and the report sheet's close adds 10. A total of 11 means
        // each closed exactly once; a second text-sheet close would give 2 or 12.
        var closed = 0
        activity.setContent {
            val scope = rememberCoroutineScope()
            Column {
                Column(Modifier.height(300.dp)) { TextCreationSheet(scope, LocalFocusManager.current, 300.dp, false) { closed++ } }
                Column(Modifier.height(300.dp)) { ReportSheet(scope, 0.dp, false) { closed += 10 } }
            }
        }
        // The text sheet is drawn first in the Column, so its field is the first SetText node and
        // the report's field is the second.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("a post from the sheet")
        compose.onNodeWithContentDescription("Arrow Up").performClick()
        await("the composer's draft") {
            // The draft is read under the backend's lock because the server side writes it from
            // its own thread.
            synchronized(backend.state.lock) { backend.state.users.getValue(main.userState.value.userCode).draft.get("textContent")?.asString == "a post from the sheet" }
        }
        assertEquals(1, closed)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("spam")
        compose.onNodeWithText(activity.getString(R.string.send_report)).performClick()
        compose.waitForIdle()
        assertEquals(11, closed)
    }

    @Test
    fun aShopLinkOpensItsShopDetailAndAnUnknownGameIsUnavailable() {
        logInAndConnect()
        val gameId = backend.publishGame("City walk", "The old town on foot")
        var opened = 0
        // EventShareHost calls the lambda each time it opens a share's target; the counter records
        // how many times that happened.
        activity.setContent { EventShareHost(main, planet) { opened++ } }
        val share = main.eventShare
        share.beginLoad("Gnone", ShareLinkKind.EXPERIENCE) // what MainActivity does with a shop link
        // No game exists for this code, so the load ends in UNAVAILABLE rather than opening
        // anything.
        await("unavailable") { compose.waitForIdle(); share.state.value?.phase == EventSharePhase.UNAVAILABLE }
        // The reset drops the UNAVAILABLE state, so the second load starts with no state.
        share.reset()
        share.beginLoad(gameId, ShareLinkKind.EXPERIENCE)
        await("shop detail opened") { compose.waitForIdle(); opened == 1 }
        assertEquals(NavigationDestination.ExperienceDetail(gameId, false), main.destinationStack.last())
        assertEquals("City walk", planet.experienceMapDetail.game?.name)
        // Once the shop detail has opened, the share state is cleared.
        assertNull(share.state.value)
    }

    @Test
    fun aPostDroppedOnAFreezeZoneIsFrozen() {
        logInAndConnect()
        main.updateSquareText("keep me a while") // the text sheet's field, then the composer's slide
        await("draft text") { backend.state.users.getValue(main.userState.value.userCode).draft.get("textContent")?.asString == "keep me a while" }
        // submitPublication returns true when the publication goes out; the composer's completion
        // then carries the published content and its code.
        assertTrue(submitPublication(true, activity, main, mutableStateOf(false)))
        await("published") { main.composerPublicationCompletion?.content?.textContent == "keep me a while" }
        val code = main.composerPublicationCompletion!!.content!!.contentCode
        main.requestSquarePage(false)
        // The same ContentListKey is used for the wait and for the lookup, so both read one list.
        await("in the feed") { main.squaresForList(ContentListKey("square", servingSize = 0)).any { it.contentCode == code } }
        val id = main.squaresForList(ContentListKey("square", servingSize = 0)).first { it.contentCode == code }.id
        // The zones take their view model from the context, as the activity gives it.
        val host = object : ContextWrapper(activity), ViewModelStoreOwner {
            override val viewModelStore = ViewModelStore().apply {
                // This is the key ViewModelProvider uses for a class with no explicit key, so a
                // viewModel<MainViewModel>() lookup in the zones gets main instead of building a
                // new instance.
                put(ViewModelProvider::class.java.canonicalName + ".DefaultKey:" + MainViewModel::class.java.canonicalName, main)
            }
        }
        activity.setContent { CompositionLocalProvider(LocalContext provides host) { SquarePostDropZones(true) } }
        val label = activity.getString(R.string.square_drop_live_hours)
        // The zone's centre in root coordinates becomes the position of every drag event below.
        val zone = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.center
        // The first child of the content frame is the ComposeView, and its first child is the view
        // that receives Compose's drag events.
        val view = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
        fun drag(action: Int) = view.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(zone.x).setY(zone.y)
            .setLocalState(id).setClipDescription(ClipDescription("square-post", arrayOf("application/vnd.com.pkf.eltatec.square-post"))).build())
        drag(DragEvent.ACTION_DRAG_STARTED)
        // ACTION_DRAG_STARTED sets the dragging flag, and ACTION_DRAG_ENDED clears it again.
        assertTrue(main.squarePostIsBeingDragged)
        drag(DragEvent.ACTION_DRAG_LOCATION)
        drag(DragEvent.ACTION_DROP)
        drag(DragEvent.ACTION_DRAG_ENDED)
        assertFalse(main.squarePostIsBeingDragged)
        // Right after the drop, the post's content code maps to the zone's label until the server
        // answers. The answer empties the map and sets the ribbon alert.
        assertEquals(label, main.pendingUnifiedFreezeLabels[code])
        await("freeze answered") { main.pendingUnifiedFreezeLabels.isEmpty() }
        assertEquals(activity.getString(R.string.content_seen_feedback_freeze_soon), main.ribbonAlert)
    }

    @Test
    fun settingsCommandsDeleteAndUndeleteTheAccountToggleYouthModeSendHiddenCommandsAndSignOut() {
        logInAndConnect()
        // This is the backend's live record for the user; the deletion time, the hidden commands
        // and the draft are read from it.
        val me = backend.state.users.getValue(main.userState.value.userCode)
        val vm = activity.mainViewModel
        vm.logout.observe(activity) { if (it) activity.signOutAndResetSession() } // what onCreate joins after the gate
        activity.setContent { SettingBody(0.dp, vm) }
        // The first SetText node is the command field; its IME action submits the command.
        fun type(command: String) {
            compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(command)
            compose.onAllNodes(hasSetTextAction())[0].performImeAction()
            compose.waitForIdle()
        }
        // The second SetText node is the password field of the dialog a youth-mode command opens;
        // the dialog's OK submits it.
        fun password(text: String) {
            compose.onAllNodes(hasSetTextAction())[1].performTextReplacement(text)
            compose.onNodeWithText(activity.getString(R.string.common_ok)).performClick()
            compose.waitForIdle()
        }
        type("delete account")
        // Deletion asks for confirmation through the platform's OK string before anything is sent.
        compose.onNodeWithText(activity.getString(android.R.string.ok)).performClick()
        // The deletion is set only when both the server's deletion time and the view model's flow
        // hold the same non-blank value.
        await("deletion set") { me.deletionTime.isNotBlank() && vm.deleteUserTimeFlow.value == me.deletionTime }
        type("undelete account")
        await("deletion cancelled") { me.deletionTime.isBlank() && vm.deleteUserTimeFlow.value.isEmpty() }

        // Opening with 1357 locks the app. Closing with 0000 leaves it locked, and only 1357
        // unlocks it.
        type("open youth mode")
        password("1357")
        type("close youth mode")
        password("0000")
        assertTrue(vm.appLocked)
        type("close youth mode")
        password("1357")
        assertFalse(vm.appLocked)

        // A command the settings do not know goes to the server as a hidden command.
        type("xyzzy")
        await("hidden command sent") { "xyzzy" in me.hiddenCommands }
        type("sign out")
        // Signing out empties the stored access token.
        await("signed out") { login.loginRepository.localData.accessToken.isBlank() }
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // the card is a picture the platform decodes
    fun aProfileCardIsImportedFromItsBarcodeAndOwnSeveralOrNoCodesAreRefused() {
        val peer = Peer()
        logInAndConnect()
        val peerId = backend.state.users.getValue(peer.userCode).id
        main.showFindPeopleIdSearch() // the card picker lives on the id search page
        val card = main.cardImport
        // A picture holding a Code 128 barcode of each id, one under the other.
        fun pick(vararg ids: Int) {
            // Each id gets a 120 px band. Two ids make a 340×240 picture, with the 300×80 barcodes
            // drawn at x 20 to 319 and at y 20 to 99 and 140 to 219. With no ids, maxOf keeps one
            // blank 120 px band.
            val bitmap = Bitmap.createBitmap(340, 120 * maxOf(ids.size, 1), Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            ids.forEachIndexed { i, id ->
                val bars = MultiFormatWriter().encode("$id", BarcodeFormat.CODE_128, 300, 80)
                // Each set module of the BitMatrix becomes a black pixel, offset 20 px into its
                // band.
                for (x in 0 until bars.width) for (y in 0 until bars.height) if (bars[x, y]) bitmap.setPixel(20 + x, 120 * i + 20 + y, Color.BLACK)
            }
            val file = File(activity.cacheDir, "card-${ids.joinToString("-")}.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The ticket reserves the card slot for this pick; the !! fails if no slot is free.
            val ticket = main.mediaSelections.requestTicket(main.buildMediaSelectionContext(MediaSelectionTarget.Card, SelectedMediaKind.Image))!!
            MainScreenCallback(main, card, activity, mutableStateOf(ticket.id), 1)(Uri.fromFile(file)) // the picker's result
            // The import ends and frees the card slot, so the picker opens again.
            await("card read") { (card.phase == "found" || card.phase == "failed") && !main.mediaSelections.isFull(MediaSelectionTarget.Card) }
        }
        pick(peerId)
        // A single barcode of another member's id finds that person.
        assertEquals(peer.userCode, card.person?.userCode)
        pick(main.observableUser.id)
        // One's own id is refused, two codes in one picture are refused, and a blank picture is
        // refused. Each case sets its own error string.
        assertEquals(R.string.profile_recommend_card_not_member, card.error)
        pick(peerId, main.observableUser.id)
        assertEquals(R.string.profile_recommend_card_multiple_codes, card.error)
        pick()
        assertEquals(R.string.profile_recommend_card_no_code, card.error)
        peer.close()
    }
}
