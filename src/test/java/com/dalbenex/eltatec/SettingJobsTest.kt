/*
 * Tests settings, studio, influence chart and home screens by drawing them and checking what they
 * show and what they change in the view model or the backend's state. Single screens are drawn
 * through show, which gives them the activity as context and view-model store. When data must come
 * with a fresh load of the user, a test disconnects and connects again, then polls with await
 * until the view model holds it.
 */
package com.dalbenex.eltatec

import android.os.Looper
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.mutableStateOf
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.main.setupMainApp
import java.time.Duration
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.dalbenex.eltatec.data.model.InfluenceRecord
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.eltatec.ui.component.main.screen.HomeScreen
import com.eltatec.ui.component.main.screen.InfluenceChart
import com.eltatec.ui.component.main.screen.SettingBody
import com.eltatec.ui.component.main.screen.SettingMenuSelector
import com.eltatec.ui.component.main.screen.StudioBody
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** Jobs checked on the screens that draw them. */
class SettingJobsTest : BehindGate() {
    @get:Rule val compose = createComposeRule()

    @Test
    fun settingsCommandLineLocksTheAppIntoYouthModeAndTheMainScreenShowsOnlyTheUnlockDialog() {
        val vm = activity.mainViewModel // the one the main screen reads
        // Flipping this state makes the one setContent block redraw as the main app instead of the
        // settings body, so the same view model serves both halves of the test.
        val mainScreen = mutableStateOf(false)
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity) {
                if (mainScreen.value) setupMainApp(activity, User(), emptyList(), DynamicLayout(), 0, rememberLazyListState())
                else SettingBody(0.dp, vm)
            }
        }
        compose.onNodeWithText("Commands you can type:").assertExists()
        // The first text field is the command line; replacing its text and then sending its IME
        // action submits the command.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("open youth mode")
        compose.onAllNodes(hasSetTextAction())[0].performImeAction()
        compose.waitForIdle()
        // The password field is taken as the last text field on screen; for example, with two
        // fields showing, fields is 2 and index 1 is used.
        val fields = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size
        compose.onAllNodes(hasSetTextAction())[fields - 1].performTextReplacement("2468")
        compose.onNodeWithText(activity.getString(R.string.common_ok)).performClick()
        compose.waitForIdle()
        assertTrue(vm.appLocked)
        assertEquals("2468", vm.password)
        // Youth mode is on and counts down a step a minute.
        assertTrue(vm.youthModeEnabled)
        // Advances the main looper's clock by one minute so callbacks due within it run; by then
        // the countdown is expected to read 39.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals(39, vm.youthModeCountdown.value)

        // The main screen holds only the unlock dialog's field; a wrong password keeps it locked.
        mainScreen.value = true
        compose.waitForIdle()
        // Once the main screen shows, the command line is gone, so the unlock dialog's field is
        // the only text field and onNode matches a single node.
        compose.onNodeWithText("Commands you can type:").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextReplacement("1111")
        compose.onNodeWithText(activity.getString(R.string.common_ok)).performClick()
        compose.waitForIdle()
        assertTrue(vm.appLocked)
        compose.onNode(hasSetTextAction()).performTextReplacement("2468")
        compose.onNodeWithText(activity.getString(R.string.common_ok)).performClick()
        // The right password unlocks the app and turns youth mode off as well.
        assertFalse(vm.appLocked)
        assertFalse(vm.youthModeEnabled)
    }

    @Test
    fun aPendingAccountDeletionIsKnownOnceTheUserIsLoaded() {
        logIn()
        // The deletion was asked for in an earlier run of the app.
        val time = "2099-01-01 00:00:00"
        // Writes the deletion time into the backend's user record, found through the phone's user
        // code, while holding the backend state's lock.
        synchronized(backend.state.lock) { backend.state.users.getValue(backend.state.phoneToUser.getValue(phone)).deletionTime = time }
        // The app starts again: a new connection loads the user.
        disconnect()
        connect()
        // Polls until the flow holds the time written on the backend, which comes with the
        // reconnection's load of the user.
        await("deletion time") { main.deleteUserTimeFlow.value == time }
    }

    @Test
    fun studioShowsTheUsersCountsAndOpensThePosts() {
        logInAndConnect()
        show { StudioBody(0.dp) }
        compose.onNodeWithText(activity.getString(R.string.screen_studio_influence_title)).assertExists()
        compose.onNodeWithText(activity.getString(R.string.screen_post_published_screens_count_label)).performClick()
        compose.waitForIdle()
        assertEquals(NavigationDestination.Creations, main.destinationStack.last())
    }

    @Test
    fun influenceChartPlotsTheDatedRecords() {
        // Of these records, the one with a time of day is plotted under its day alone and the one
        // dated soon is left out. The two dated ones show earlier first, giving the text below.
        show { InfluenceChart(listOf(InfluenceRecord("2026-12-03 10:00:00", 7), InfluenceRecord("2026-12-01", 3), InfluenceRecord("soon", 1))) }
        val plotted = "2026-12-01: 3, 2026-12-03: 7"
        compose.onNode(hasText(plotted) or hasContentDescription(plotted)).assertExists()
    }

    @Test
    fun settingsRowsShowAndEditProfileOpensTheProfile() {
        logInAndConnect()
        show { Column { SettingMenuSelector(main); SettingBody(0.dp, main) } }
        for (row in listOf(R.string.title_talk_no_more, R.string.carrot_toybox_vapor_no, R.string.orchid_clock_river_bead))
            compose.onNodeWithText(activity.getString(row)).assertExists()
        compose.onNodeWithText(activity.getString(R.string.settings)).performClick()
        compose.onNodeWithText(activity.getString(R.string.home_menu_edit_profile)).performClick()
        compose.waitForIdle()
        assertEquals(NavigationDestination.Profile, main.destinationStack.last())
    }

    @Test
    fun homeTimelineDrawsTheChatsAndOpensTheConversation() {
        val peer = Peer()
        // The peer sets its nickname and waits for the get_user_info frame before the user logs
        // in.
        peer.send("update_user_info", JsonObject().apply { addProperty("nickname", "Meiling") })
        peer.next("get_user_info")
        logIn()
        peer.send("send_message", JsonObject().apply {
            addProperty("targetCode", backend.state.phoneToUser.getValue(phone)); addProperty("type", 0); addProperty("mediaType", 0)
            addProperty("content", "hello"); addProperty("isSendNotification", 0)
        })
        peer.next("new_message")
        // The timeline comes with the next connection.
        disconnect()
        connect()
        await("the peer's chat on the timeline") { main.timelines.any { it.`object` == peer.userCode } }
        show { HomeScreen() }
        // Matches the chat row by the nickname, leaving out nodes that also contain Message, so a
        // single node is tapped.
        compose.onNode(hasText("Meiling", substring = true) and !hasText("Message", substring = true)).performClick()
        // Each poll lets composition settle before reading the chat's contact, which is filled in
        // once the peer is looked up.
        await("the peer's chat") { compose.waitForIdle(); main.startChat.contactUser.userCode == peer.userCode } // once the peer is looked up
        peer.close()
    }

    /** Shows [content] with MainActivity as its context and its view models from the activity's store. */
    private fun show(content: @Composable () -> Unit) {
        compose.setContent {
            // View models that the content obtains come from the activity's store rather than from
            // the compose rule's own host.
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity, content = content)
        }
        compose.waitForIdle()
    }
}
