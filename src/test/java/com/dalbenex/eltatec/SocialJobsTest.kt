/*
 * Tests social features, namely the timeline, contacts, chat delivery, notification modes,
 * online-mode binding and peer search, using a second connected Peer. The backend state is read to
 * confirm that a change reached the server. The compose rule is empty, so UI tests draw the
 * activity's own screen with showMainScreen. Tests poll with await, often settling composition
 * inside each poll, because answers arrive over the socket.
 */
package com.dalbenex.eltatec

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasImeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.stub.backend.ContentRec
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.eltatec.ui.component.main.screen.ContactAction
import com.google.gson.JsonObject
import com.uber.h3core.H3Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

class SocialJobsTest : BehindGate() {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun homeTimelineLoadsTheChatsOfTheUser() {
        val peer = Peer()
        logIn()
        val me = backend.state.phoneToUser.getValue(phone)
        // The peer's message to the logged-in user reaches the backend before the reconnection
        // loads the timeline.
        peer.send("send_message", message(me, "hello from the peer"))
        peer.next("new_message")
        // The timeline comes with the next connection.
        disconnect()
        connect()
        await("the peer's chat on the timeline") { main.timelines.any { it.eventType == "private chat" && it.`object` == peer.userCode } }
        peer.close()
    }

    @Test
    fun addedContactShowsInTheCircleGroup() {
        val peer = Peer()
        logInAndConnect()
        // The added contact appears asynchronously, so the test awaits it before reading the
        // sections, where it is expected under circle.
        main.negotiateContact(ContactAction.ADD, User(userCode = peer.userCode))
        await("contact in the list") { main.findUser(peer.userCode) != null }
        assertTrue(main.contactSections.any { it.category == "circle" && peer.userCode in it.userCodes })
        peer.close()
    }

    @Test
    fun chatMessageIsDeliveredToThePeer() {
        val peer = Peer()
        logInAndConnect()
        // A true result only means the send was accepted. Delivery is checked on the peer's
        // socket, whose payload carries the sender's user code.
        assertTrue(coordinator.sendMessage("hi there", 0, targetCode = peer.userCode))
        val received = peer.next("new_message").getAsJsonObject("payload")
        assertEquals("hi there", received.get("content").asString)
        assertEquals(main.userState.value.userCode, received.get("userCode").asString)
        await("delivery settled") { chat.deliveries.pendingById.isEmpty() }
        peer.close()
    }

    @Test
    fun notificationModeOfAContactIsSaved() {
        val peer = Peer()
        logInAndConnect()
        main.negotiateContact(ContactAction.ADD, User(userCode = peer.userCode))
        await("contact in the list") { main.findUser(peer.userCode) != null }
        chat.setNotificationMode(2, peer.userCode)
        await("mode saved") { chat.getIncomingNotificationModeFor(peer.userCode) == 2 }
        val me = backend.state.users.getValue(main.userState.value.userCode)
        // The mode is checked both in the chat model and on the backend's contact record of the
        // user, so the write is known to have reached the server.
        assertEquals(2, me.contacts.getValue(peer.userCode).incomingNotificationMode)
        peer.close()
    }

    @Test
    fun onlineModeBindsAndRelaysThePeersLocation() {
        val peer = Peer()
        logInAndConnect()
        await("online mode connected") { main.onlineModeManager.state.value.isConnected }
        main.bindOnlineDevice(3, peer.userCode)
        // single() fails the test unless exactly one incoming request is listed; the peer accepts
        // that request by its id.
        val incoming = peer.next("online_mode_binding_state").getAsJsonObject("payload").getAsJsonArray("incomingRequests")
        val requestId = incoming.single().asJsonObject.get("requestId").asString
        peer.send("online_mode_binding_decide", JsonObject().apply {
            addProperty("requestId", requestId); addProperty("decision", "accept")
        })
        await("bound") { main.onlineModeManager.state.value.binding?.peerUserCode == peer.userCode }

        // Encodes a coordinate pair as an H3 cell at resolution 15. The peer sends it tied to the
        // binding, and the app's latest peer location must carry the same cell.
        val cell = H3Core.newInstance().latLngToCellAddress(31.2304, 121.4737, 15)
        peer.send("online_mode_location", JsonObject().apply {
            addProperty("bindingId", main.onlineModeManager.state.value.binding!!.bindingId); addProperty("h3Cell", cell)
        })
        await("peer location") { main.onlineModeManager.state.value.latestPeerLocation?.payload?.h3Cell == cell }
        peer.close()
    }

    @Test
    fun aPendingCommentsHomeNoticeOpensTheUnreadCommentsPageWithTheComment() {
        val peer = Peer()
        logInAndConnect()
        // The user's post, on the server.
        val post = synchronized(backend.state.lock) {
            // Creates a post directly in the backend's store under its lock, using the next
            // numeric id and a code made unique by the nano clock, with the user as author.
            ContentRec(backend.state.nextContentId++, "P" + System.nanoTime(), main.userState.value.userCode).apply {
                textContent = "tea at the pier"; publishTime = createTime; backend.state.contents[contentCode] = this
            }
        }
        showMainScreen()
        // The peer comments publicly on the user's post: the comment waits for the user's review.
        listOf(JsonObject().apply {
            addProperty("type", "relation")
            add("relation", JsonObject().apply { addProperty("type", "public_comment"); addProperty("targetContentCode", post.contentCode) })
        }, JsonObject().apply { addProperty("type", "text"); addProperty("textContent", "a fine view of the pier") }).forEach {
            peer.send("content_edit", it)
            peer.next("content_edit")
        }
        peer.send("content_publish", JsonObject())
        peer.next("content_publish")
        // Home's notice of it, tapped, opens the unread comments page, which shows the comment.
        val notice = activity.getString(R.string.home_notification_kind_unread_comments)
        await("the notice on Home") { compose.waitForIdle(); compose.onAllNodesWithText(notice).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(notice).assertIsDisplayed().performClick()
        await("the comment on the page") { compose.waitForIdle(); compose.onAllNodesWithText("a fine view of the pier").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(NavigationDestination.ReviewAuthor(peer.userCode), main.destinationStack.last())
        compose.onNodeWithText(activity.getString(R.string.unread_comments_title)).assertIsDisplayed()
        compose.onNodeWithText("a fine view of the pier").assertIsDisplayed()
        post.deleted = true // the square feeds of later tests are theirs
        peer.close()
    }

    @Test @Config(qualifiers = "w411dp-h891dp") // a phone
    fun aPeerSearchedByIdOpensTheirPageWithThePanelLowered() {
        val peer = Peer()
        peer.send("update_user_info", JsonObject().apply { addProperty("nickname", "Oskar Lind") })
        peer.next("get_user_info")
        logInAndConnect()
        showMainScreen()
        // What the screen shows once the pages' reveal stages have run.
        fun shown(matcher: SemanticsMatcher) = compose.onNode(matcher).also {
            await(matcher.description) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                compose.waitForIdle()
                compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
            }
        }
        // The collapsed panel, tapped at the foot of the screen, shows its entries: Nearby, then Search by ID.
        compose.onAllNodes(isRoot()).onFirst().performTouchInput { click(Offset(centerX, bottom - 20f)) }
        shown(hasText(activity.getString(R.string.panel_nearby)) and hasClickAction()).performClick()
        shown(hasText(activity.getString(R.string.chat_friends_id_search)) and hasClickAction()).performClick()
        shown(hasSetTextAction() and hasImeAction(ImeAction.Done)).apply { performTextReplacement(peer.userCode); performImeAction() }
        // The peer's page shows, the panel lowered with its sheet, and the page's ribbon's Left goes back.
        shown(hasText("Oskar Lind")).assertIsDisplayed()
        compose.onNodeWithText(activity.getString(R.string.chat_friends_id_search)).assertDoesNotExist()
        shown(hasContentDescription(activity.getString(R.string.left))).performClick()
        // Left pops the peer's page; an empty destination stack means the app is back where the
        // search began.
        await("back from the peer's page") { compose.waitForIdle(); main.destinationStack.isEmpty() }
        peer.close()
    }

    private fun message(to: String, text: String) = JsonObject().apply {
        addProperty("targetCode", to); addProperty("type", 0); addProperty("mediaType", 0)
        addProperty("content", text); addProperty("isSendNotification", 0)
    }
}
