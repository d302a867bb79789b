/*
 * Exercises the home screen's jobs through Compose under Robolectric: notification bands and their
 * menus, the find-people pages, the activity panel and the composer, the update banner, and group
 * and single chats. Peers send socket messages that the backend turns into notifications or chat
 * for the logged-in user, and the tests wait on main's state before tapping drawn nodes. Content
 * is drawn either with the activity as context only, or also as view model store and lifecycle, so
 * screens share main and planet with the test. advance moves the main looper's clock so delayed
 * reveals run before nodes are looked for.
 */
package com.dalbenex.eltatec

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.websocket.HomeNotification
import com.dalbenex.eltatec.location.AppLocationManagerEntryPoint
import com.dalbenex.eltatec.stub.backend.GroupRec
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerHost
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerItem
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.utils.AppFeedback
import com.eltatec.ui.component.main.screen.AppUpdateReminderBanner
import com.eltatec.ui.component.main.screen.CreateScreen
import com.eltatec.ui.component.main.screen.FindPeopleScreen
import com.eltatec.ui.component.main.screen.HomeNotificationPanel
import com.eltatec.ui.component.main.screen.kindLabelRes
import com.eltatec.ui.component.main.screen.performAction
import com.google.gson.JsonObject
import dagger.hilt.android.EntryPointAccessors
import java.lang.ref.WeakReference
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class HomeJobsTest : BehindGate() {
    @get:Rule val compose = createComposeRule()

    /**
     * Sends a binding request from the peer to the logged-in user, which the home panel shows as
     * an online_request band.
     */
    private fun requestFrom(peer: Peer) = peer.send("online_mode_binding_request",
        JsonObject().apply { addProperty("targetUserCode", main.userState.value.userCode) })

    /**
     * Waits until a notification of the kind is listed, then returns the first one; with several
     * of that kind, only the first is returned.
     */
    private fun notification(kind: String): HomeNotification {
        await("$kind on the home panel") { main.homeNotifications.items.value.any { it.kind == kind } }
        return main.homeNotifications.items.value.first { it.kind == kind }
    }

    /** A tap on the notification's menu item, as HomeNotificationPanel makes it. */
    private fun tap(item: HomeNotification, action: String) =
        performAction(main, planet, activity.lifecycleScope, mutableStateOf(true), item, {}, action)

    /** A long press on the band of [item] opens its menu; the item labelled [action] is tapped. */
    private fun choose(item: HomeNotification, action: Int) {
        // The band is found by its kind's label; the !! fails the test for a kind with no label.
        // Waiting for idle between steps lets the menu compose before its item is looked for.
        compose.onNodeWithText(activity.getString(kindLabelRes(item.kind)!!)).performTouchInput { longClick() }
        compose.waitForIdle()
        compose.onNodeWithText(activity.getString(action)).performClick()
        compose.waitForIdle()
    }

    @Test
    fun homeNotificationsDecideAndDismiss() {
        val peer = Peer()
        logInAndConnect()
        // The binding request is only handled once online mode is connected.
        await("online mode connected") { main.onlineModeManager.state.value.isConnected }
        show { HomeNotificationPanel(main, planet, {}) }
        requestFrom(peer)
        // request_users is the menu item that accepts; once it is tapped, the binding names the
        // peer.
        choose(notification("online_request"), R.string.request_users)
        await("bound") { main.onlineModeManager.state.value.binding?.peerUserCode == peer.userCode }
        // The decided request's band goes (the list is asked again).
        await("band gone") { compose.waitForIdle(); main.homeNotifications.items.value.none { it.kind == "online_request" } }

        // A single chat message, type 0 to the user's code, makes a chat_single band.
        peer.send("send_message", JsonObject().apply {
            addProperty("targetCode", main.userState.value.userCode); addProperty("type", 0); addProperty("mediaType", 0)
            addProperty("content", "hello"); addProperty("isSendNotification", 0)
        })
        val chat = notification("chat_single")
        compose.waitForIdle()
        // Ignoring removes the band and must also clear the user's notifications on the server.
        choose(chat, R.string.ignore_request)
        await("dismissed") { main.homeNotifications.items.value.none { it.id == chat.id } }
        assertTrue(backend.state.users.getValue(main.userState.value.userCode).notifications.isEmpty())
        peer.close()
    }

    @Test
    fun findPeopleNearbyAndByIdThroughThePagesButtons() {
        val peer = Peer()
        // The peer starts its own nearby search first and its reply is read, so the server holds
        // the peer's position before the user searches.
        peer.send("nearby_contact_search", JsonObject().apply {
            addProperty("command", "start"); addProperty("latitude", 31.2304); addProperty("longitude", 121.4737)
        })
        peer.next("nearby_contact_search")
        logInAndConnect()
        // The user's fix is 0.0006° of latitude and 0.0003° of longitude from the peer's, about 72
        // m apart (roughly 67 m north and 28 m east).
        locationOn().second.simulateLocation(fix(31.2310, 121.4740))
        // The page is set before drawing, since FindPeopleScreen shows the page held in main.
        main.showActivityPanelPage(ActivityPanelPage.SearchNearby)
        showInApp { FindPeopleScreen() }
        advance()
        await("found nearby") { compose.waitForIdle(); main.nearbyUserItems.any { it.userCode == peer.userCode } }

        // The button labelled for the id search shows the id page: the user typed there is found.
        click(activity.getString(R.string.chat_friends_id_search))
        advance()
        assertEquals(ActivityPanelPage.SearchID, main.activityPanelPage)
        // The id page has the screen's text field; the IME action submits the typed code. The
        // search then opens the found user's personal page and sets addUser.
        compose.onNode(hasSetTextAction()).performTextReplacement(peer.userCode)
        compose.onNode(hasSetTextAction()).performImeAction()
        await("card of the user found") { main.destinationStack.lastOrNull() == NavigationDestination.PersonalPage(peer.userCode) }
        assertEquals(peer.userCode, main.addUser.value.userCode)
        peer.close()
    }

    @Test
    fun onlineDecisionNeedsARequestIdAndTheConnection() {
        val peer = Peer()
        logInAndConnect()
        await("online mode connected") { main.onlineModeManager.state.value.isConnected }
        requestFrom(peer)
        val request = notification("online_request")
        val closed = activity.getString(R.string.online_mode_connection_closed)

        // A copy with a blank requestId and its own id is added to the list by hand. Deciding it
        // must be refused with the connection-closed ribbon rather than sent.
        val blank = request.copy(id = "blank", target = request.target.copy(requestId = "  "))
        main.homeNotifications.items.value = main.homeNotifications.items.value + blank
        tap(blank, "ignore_online_request")
        assertEquals(closed, main.ribbonAlert)

        main.ribbonAlert = null
        val manager = main.onlineModeManager
        // Marking the manager disconnected through its mutable state makes accepting the real
        // request meet the same refusal.
        manager.mutableState.value = manager.state.value.copy(isConnected = false)
        tap(request, "accept_online_request")
        assertEquals(closed, main.ribbonAlert)

        // After a wait, the server still holds the request and no operation is pending, so neither
        // refused tap reached the server.
        settle(500)
        assertTrue(backend.state.bindingRequests.values.any { it.get("receiverUserCode").asString == main.userState.value.userCode })
        assertTrue(manager.state.value.pendingOperations.isEmpty())
        peer.close()
    }

    /** Logs in while the server knows of a newer version: the check answers 1. */
    private fun logInWithUpdateDue() {
        // Set before logIn so the version check answers 1. It is cleared in finally even if the
        // wait fails, so no later test sees an update due.
        System.setProperty("eltatec.stub.latestVersion", "9999")
        try {
            logIn()
            await("version checked") { login.appVersionStatus == 1 }
        } finally {
            System.clearProperty("eltatec.stub.latestVersion")
        }
    }

    @Test
    fun updateBannerOpensTheStorePage() {
        logInWithUpdateDue()
        // With an install source set, the banner opens the store's details page for this package
        // in that source's package.
        shadowOf(activity.packageManager).setInstallSourceInfo(activity.packageName, "com.xiaomi.market", "com.xiaomi.market")
        show { AppUpdateReminderBanner() }
        click(activity.getString(R.string.home_update_reminder))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("market://details?id=${activity.packageName}"), started.data)
        assertEquals("com.xiaomi.market", started.`package`)
    }

    @Test
    fun updateUnavailableWhenNoStoreOpens() {
        logInWithUpdateDue()
        // With checkActivities on, starting an activity that nothing resolves throws, so the
        // banner's intent fails and the unavailable message must be shown instead.
        shadowOf(activity.application).checkActivities(true)
        // AppFeedback hooks the first Application of the process only; each test has its own.
        AppFeedback.hostApplication = activity.application
        // Held weakly, so the reference does not keep the activity alive.
        AppFeedback.currentActivityRef = WeakReference(activity)
        show { AppUpdateReminderBanner() }
        click(activity.getString(R.string.home_update_reminder))
        // shown accepts the message either as the popup on a window or as a toast.
        assertTrue(shown(activity.getString(R.string.app_update_unavailable)))
    }

    @Test
    fun tappingAGroupOpensItsChat() {
        logInAndConnect()
        val me = main.userState.value.userCode
        // nanoTime makes the code unique, so groups from earlier tests in the same backend state
        // do not collide.
        val code = "G" + System.nanoTime()
        // Writes go under the state's lock; nextId++ hands out the next record id.
        synchronized(backend.state.lock) {
            backend.state.groups[code] = GroupRec(backend.state.nextId++, code, me, "Tea club").apply {
                members[me] = JsonObject()
            }
        }
        // The app asks for its groups again; the new group then appears in groupItems.
        main.userGroupApi.getUserGroup()
        await("group listed") { main.groupItems.any { it.groupCode == code } }
        // ContactsView's group cell (its grid is a SubcomposeLayout, which this build cannot draw): the group chat opens.
        main.openGroupChat(main.groupItems.first { it.groupCode == code })
        assertEquals(code, main.startChat.group?.groupCode)
        // The chat opens with type 1, the same type value chatMessage uses for a group target
        // below.
        assertEquals(1, main.startChat.type)
    }

    /**
     * Builds a send_message body for a target code; here type 0 goes with a user code and type 1
     * with a group code, always with mediaType 0.
     */
    private fun chatMessage(to: String, type: Int, content: String) = JsonObject().apply {
        addProperty("targetCode", to); addProperty("type", type); addProperty("mediaType", 0)
        addProperty("content", content); addProperty("isSendNotification", 0)
    }

    @Test
    fun aGroupChatOpensFromItsHomeBandInTheMainScreen() {
        val peer = Peer()
        logInAndConnect()
        val me = main.userState.value.userCode
        val code = "G" + System.nanoTime()
        synchronized(backend.state.lock) {
            backend.state.groups[code] = GroupRec(backend.state.nextId++, code, me, "Tea club").apply {
                // Both the user and the peer are members, so the peer's group message reaches the
                // user as a chat_group band.
                members[me] = JsonObject(); members[peer.userCode] = JsonObject()
            }
        }
        showMainScreen()
        peer.send("send_message", chatMessage(code, 1, "tea at four?"))
        val band = notification("chat_group")
        compose.waitForIdle()
        // A tap on the band opens the group's chat in the front layer.
        click(activity.getString(kindLabelRes(band.kind)!!))
        await("group chat open") { compose.waitForIdle(); main.startChat.group?.groupCode == code }
        assertEquals(1, main.startChat.type)
        peer.close()
    }

    @Test
    fun aSecondChatStartsFromItsHomeBandOnceTheFirstIsClosed() {
        val ravi = Peer()
        val lin = Peer()
        // Each peer sets a nickname and then reads the get_user_info reply, so its bands name it.
        for ((peer, name) in listOf(ravi to "Ravi", lin to "Lin")) {
            peer.send("update_user_info", JsonObject().apply { addProperty("nickname", name) })
            peer.next("get_user_info")
        }
        logInAndConnect()
        val me = main.userState.value.userCode
        showMainScreen()
        ravi.send("send_message", chatMessage(me, 0, "hello from Ravi"))
        lin.send("send_message", chatMessage(me, 0, "hello from Lin"))
        // Both bands must be listed before tapping, or the second could appear later and shift the
        // layout.
        await("both bands") { compose.waitForIdle(); main.homeNotifications.items.value.count { it.kind == "chat_single" } == 2 }
        // A band names its sender beside its kind.
        fun band(name: String) = hasText(name) and hasAnySibling(hasText(activity.getString(R.string.home_notification_kind_chat_message)))
        // useUnmergedTree reaches the name's own text inside the band's merged node.
        compose.onNode(band("Ravi"), useUnmergedTree = true).performClick()
        await("Ravi's chat") { compose.waitForIdle(); chat.conversation.targetCode == ravi.userCode }
        val close = hasContentDescription(activity.getString(R.string.chat_close))
        compose.onNode(close).performClick()
        // The chat counts as closed once no node carries the close description.
        await("the chat closed") { compose.waitForIdle(); compose.onAllNodes(close).fetchSemanticsNodes().isEmpty() }
        compose.onNode(band("Lin"), useUnmergedTree = true).performClick()
        await("Lin's chat") { compose.waitForIdle(); chat.conversation.targetCode == lin.userCode }
        // The sheet shows her chat: its text field is on screen, and a line typed there reaches her.
        val field = compose.onNode(hasSetTextAction() and
            hasAnySibling(hasAnyDescendant(hasContentDescription(activity.getString(R.string.screen_assist_communication__hold_to_talk)))))
        // The sheet reveals in stages; advance runs them before its field is checked as displayed.
        advance()
        field.assertIsDisplayed()
        field.performTextInput("hi Lin")
        // The newline sends the typed text, which the loop below looks for on the peer.
        field.performTextInput("\n")
        // Reads the peer's new_message events one by one until one carries the text. The loop has
        // no limit of its own; it ends only when next returns that message or throws.
        while ("\"content\":\"hi Lin\"" !in lin.next("new_message").toString()) Unit
        ravi.close()
        lin.close()
    }

    @Test
    fun thePanelsNearbySearchesAndItsCreateShowsTheComposer() {
        logInAndConnect()
        // The server's record of the user; lastLatLng holds the last position a nearby search
        // sent.
        val me = backend.state.users.getValue(main.userState.value.userCode)
        locationOn().second.simulateLocation(fix(31.2304, 121.4737))
        showMainScreen()
        // A tap on the collapsed panel, at the foot of the screen, shows its entries.
        compose.onAllNodes(isRoot()).onFirst().performTouchInput { this.click(Offset(centerX, bottom - 20f)) }
        // Matches a clickable node with the label, so a plain text of the same words does not
        // count.
        fun entry(label: Int) = hasText(activity.getString(label)) and hasClickAction()
        await("the panel's entries") { compose.waitForIdle(); compose.onAllNodes(entry(R.string.panel_nearby)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(entry(R.string.panel_nearby)).performClick()
        advance()
        compose.onNodeWithText(activity.getString(R.string.chat_home_nearby_people)).assertExists()
        // The search must carry exactly the simulated fix, compared as a latitude and longitude
        // pair.
        await("nearby search sent") { compose.waitForIdle(); me.lastLatLng == 31.2304 to 121.4737 }
        // The page's close goes back to the entries; Create shows the composer.
        compose.onNodeWithContentDescription(activity.getString(R.string.hide_keyboard)).performClick()
        advance()
        compose.onNode(entry(R.string.panel_create)).performClick()
        advance()
        // The composer shows the map_your_location text; unmerged, since it sits inside merged
        // content.
        await("the composer") { compose.waitForIdle(); compose.onAllNodesWithText(activity.getString(R.string.map_your_location), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aChatMessageWhileConnectedShowsOnTheHomeTimeline() {
        val peer = Peer()
        peer.send("update_user_info", JsonObject().apply { addProperty("nickname", "Mei") })
        peer.next("get_user_info")
        logInAndConnect()
        showMainScreen()
        // The timeline's row of the chat (the home band of the same message also names the peer, beside its kind).
        val row = hasText("Mei") and !hasAnySibling(hasText(activity.getString(R.string.home_notification_kind_chat_message)))
        assertTrue(compose.onAllNodes(row, useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
        peer.send("send_message", chatMessage(main.userState.value.userCode, 0, "hello"))
        await("timeline entry shown") { compose.waitForIdle(); compose.onAllNodes(row, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        peer.close()
    }

    @Test
    fun findPeopleNearbyNeedsPermissionAFixAndTheConnection() {
        logInAndConnect()
        val me = backend.state.users.getValue(main.userState.value.userCode)
        main.showActivityPanelPage(ActivityPanelPage.SearchNearby)
        showInApp { FindPeopleScreen() }
        advance()
        // Without location permission the page shows the permission title and no search reaches
        // the server.
        compose.onNodeWithText(activity.getString(R.string.find_people_clock_permission_title)).assertExists()
        settle(500)
        assertNull("no permission", me.lastLatLng)

        // locationOn's second value takes simulated fixes; with permission but no fix yet, still
        // no search is sent.
        val gps = locationOn().second
        compose.waitForIdle()
        settle(500)
        assertNull("no fix", me.lastLatLng)

        // With a fix but no connection, nothing reaches the server either; after connect the
        // search goes out with that fix.
        disconnect()
        gps.simulateLocation(fix(31.2304, 121.4737))
        compose.waitForIdle()
        settle(500)
        assertNull("no connection", me.lastLatLng)

        connect()
        await("nearby search sent") { compose.waitForIdle(); me.lastLatLng == 31.2304 to 121.4737 }
    }

    @Test
    fun activityPanelPagesAndTheComposersMenus() {
        logInAndConnect()
        // A one-item play list gives the media page a title to show once it opens.
        MediaPlayerHost.obtainManager(activity).playList(listOf(MediaPlayerItem(id = "a", title = "Morning walk", duration = 61.0, url = "file:///a.mp3")))
        main.showActivityPanelPage(ActivityPanelPage.Start)
        showInApp { CreateScreen(DynamicLayout(), 0.dp, 0.dp, main.selfChannelListAll, "", locked = true) }
        // Clicks a panel entry, runs the reveal stages, then checks the page main now holds.
        fun open(entry: Int, page: ActivityPanelPage) {
            click(activity.getString(entry))
            advance()
            assertEquals(page, main.activityPanelPage)
        }
        open(R.string.panel_nearby, ActivityPanelPage.SearchNearby)
        compose.onNodeWithText(activity.getString(R.string.chat_home_nearby_people)).assertExists()
        // The page's close: its controls are off while it closes, then the panel is back at its start.
        val close = compose.onNodeWithContentDescription(activity.getString(R.string.hide_keyboard))
        close.performClick()
        // Right after the click the control is disabled, before advance lets the close finish.
        close.assertIsNotEnabled()
        advance()
        assertEquals(ActivityPanelPage.Start, main.activityPanelPage)
        open(R.string.txt5060, ActivityPanelPage.MediaPlayer)
        compose.onNodeWithText("Morning walk").assertExists()
        main.showActivityPanelPage(ActivityPanelPage.Start)
        // The banner's handler runs with main; advance lets it settle before the purchases entry
        // is clicked.
        planet.onCityExplorerBannerClick(main)
        advance()
        open(R.string.experience_my_purchases, ActivityPanelPage.ExperiencePurchases)
        // The page shows its spinner until the server's purchase list has come over the socket.
        await("no purchases shown") { compose.waitForIdle(); compose.onAllNodesWithText(activity.getString(R.string.experience_no_purchases)).fetchSemanticsNodes().isNotEmpty() }
        main.showActivityPanelPage(ActivityPanelPage.Start)
        advance()
        open(R.string.panel_create, ActivityPanelPage.Create)

        main.updateSquareText("Tea at four") // the text sheet's field
        // The composer's menus are only checked after main has received the composer's snapshot.
        await("composer snapshot") { main.composerHasReceivedSnapshot }
        advance()
        // The sentences' values, and their menus (unmerged: the hero merges its texts).
        fun tap(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).onLast().performClick().also { compose.waitForIdle() }
        val everyone = compose.onAllNodesWithText(activity.getString(R.string.composer_visibility_everyone), useUnmergedTree = true).onLast()
        everyone.performScrollTo()
        main.setComposerInPublicationSettings(true) // as the composer's scroll does once it rests on its publishing options
        advance()
        tap(activity.getString(R.string.composer_visibility_everyone))
        compose.onNodeWithText(activity.getString(R.string.composer_visibility_friends)).assertIsNotEnabled() // no contacts yet
        tap(activity.getString(R.string.composer_visibility_everyone))
        compose.onAllNodesWithText(activity.getString(R.string.composer_schedule_now), useUnmergedTree = true).onLast().performScrollTo()
        tap(activity.getString(R.string.composer_schedule_now))
        // Picking a time opens the schedule dialog, recognised by its description.
        tap(activity.getString(R.string.composer_schedule_pick))
        compose.onNodeWithText(activity.getString(R.string.scheduled_publish_time_dialog_description)).assertExists()
    }

    /** Moves the main looper's clock on, past the pages' reveal stages. */
    private fun advance() {
        // Three seconds of the main looper's clock run every post due within them; waitForIdle
        // then lets Compose settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        compose.waitForIdle()
    }

    /**
     * A GPS fix with 5 m accuracy, stamped with the current wall-clock and elapsed-realtime
     * clocks.
     */
    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; accuracy = 5f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** Draws [content] as the app hosts it: MainActivity as context and lifecycle, its view models from its store. */
    private fun showInApp(content: @Composable () -> Unit) {
        // Both the view model store and the lifecycle owner are the activity, so the screen gets
        // the same view models the test reads.
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity,
                LocalLifecycleOwner provides activity, content = content)
        }
        compose.waitForIdle()
    }

    /** Draws [content] in the activity (the rule's host) with MainActivity as its context. */
    private fun show(content: @Composable () -> Unit) {
        compose.setContent { CompositionLocalProvider(LocalContext provides activity) { content() } }
        compose.waitForIdle()
    }

    private fun click(text: String) {
        // Waits for idle after the click so the next lookup sees the result.
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    /** Whether AppFeedback showed [message]: as its popup on the activity window, or as its fallback toast. */
    private fun shown(message: String): Boolean {
        val global = WindowManagerGlobal.getInstance()
        // Looks up each root view by name; the popup counts when a root is a TextView with the
        // message. Otherwise a toast with the text counts.
        return global.viewRootNames.any { (global.getRootView(it) as? TextView)?.text?.toString() == message } ||
            ShadowToast.showedToast(message)
    }
}
