/*
 * Drives the main view model and single Compose screens against the stub backend to check channel
 * work: interest scores, creating a channel with its intro, listing one's own posts, drafts and
 * scheduled posts, comments and their review, shared events, the host's event chat and event
 * reminders. Every test except eventReminderRefusals calls logInAndConnect before it touches the
 * view model. Results are read both from the view model and from backend.state, and the test takes
 * backend.state.lock around the collections it reads. Helpers such as addChannel and post pair a
 * view-model call with an await on its visible result, so later steps work on data that is already
 * stored.
 */
package com.dalbenex.eltatec

import android.Manifest
import android.app.AlarmManager
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.main.bottomsheet.ChannelSelectionSheet
import com.dalbenex.eltatec.ui.component.main.screen.submitPublication
import com.eltatec.ui.component.main.screen.CreationsScreen
import com.eltatec.ui.component.main.screen.DraftsScreen
import com.eltatec.ui.component.main.screen.OneselfChannelSquareScreen
import com.eltatec.ui.component.main.screen.UnreadCommentsScreen
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import java.time.Instant
import java.time.temporal.ChronoUnit
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.assertIsDisplayed
import com.dalbenex.eltatec.stub.backend.GroupRec
import com.dalbenex.eltatec.ui.component.main.ActivityPanelContent
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.websocket.ContentListKey
import com.dalbenex.eltatec.data.model.websocket.EventParticipantResponse
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.ui.component.main.EventSharePhase
import com.dalbenex.eltatec.ui.component.main.ShareLinkKind
import com.dalbenex.eltatec.service.EventReminderScheduler
import com.eltatec.ui.component.main.screen.EventDetailRibbonActions
import com.eltatec.ui.component.main.screen.commitInterestScore
import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

class ChannelJobsTest : BehindGate() {
    @get:Rule val compose = createComposeRule()
    /**
     * Set once remind has composed EventDetailRibbonActions. The compose rule accepts setContent
     * only once per test, so later remind calls reuse that composition.
     */
    private var drawn = false
    /**
     * Recomputed on each read: the backend's record for the view model's current userCode.
     * getValue throws if the backend has no such user.
     */
    private val me get() = backend.state.users.getValue(main.userState.value.userCode)

    /**
     * Asks the view model to create the channel, waits until selfChannelListAll lists the name,
     * and returns the first entry with it. If two channels share the name, the first one listed is
     * returned.
     */
    private fun addChannel(name: String): Channel {
        main.addChannel(name)
        await("channel $name listed") { main.selfChannelListAll.any { it.channelName == name } }
        return main.selfChannelListAll.first { it.channelName == name }
    }

    /**
     * The first argument of commitInterestScore is what the field falls back to. Trace: 1234567 is
     * above the ceiling, so both the field and the server get 999999.99. -3 becomes 0.0. abc
     * cannot be parsed, so the field is reset to the fallback 5.0, written as 5, and the stored
     * score stays 0.0.
     */
    @Test
    fun interestScoreIsClampedAndUnparseableTextSendsNothing() {
        logInAndConnect()
        val channel = addChannel("Maps")
        val text = mutableStateOf("1234567")
        commitInterestScore(1.0, main, channel, text)
        assertEquals("999999.99", text.value)
        await("clamped high") { me.channelInterest[channel.channelCode] == 999999.99 }
        text.value = "-3"
        commitInterestScore(1.0, main, channel, text)
        await("clamped low") { me.channelInterest[channel.channelCode] == 0.0 }
        text.value = "abc"
        commitInterestScore(5.0, main, channel, text)
        assertEquals("5", text.value)
        // Nothing can be awaited for a refused value, so a fixed pause gives any stray update time
        // to reach the backend before the unchanged 0.0 is asserted.
        settle(500)
        assertEquals(0.0, me.channelInterest[channel.channelCode]!!, 0.0)
    }

    /**
     * Goes through the composed OneselfChannelSquareScreen instead of calling the function. The
     * first value must reach both the backend user and the cached list response for the channel's
     * ContentListKey. A non-number must then leave the field and the stored score at 999999.99.
     */
    @Test
    fun refusedInterestLeavesTheStoredScore() {
        logInAndConnect()
        val channel = addChannel("Maps")
        show { OneselfChannelSquareScreen(channel.channelCode) }
        // The overview's interest field: a value and Done, then a value that is no number and Done.
        fun type(text: String) {
            // The actions on onNode fail if more than one node has a set-text action, so the
            // screen must hold this single field.
            compose.onNode(hasSetTextAction()).performTextReplacement(text)
            compose.onNode(hasSetTextAction()).performImeAction()
            // Lets recomposition and the work started by the IME action run before the next step.
            compose.waitForIdle()
        }
        type("1234567")
        // Both sides are checked, so the later refusal is compared against a value already held by
        // the server and by the screen's cached list.
        await("score set") {
            me.channelInterest[channel.channelCode] == 999999.99 &&
                main.contentStore.lists.value[main.contentListKeyFor(channel.channelCode)]?.response?.channel?.interestScore == 999999.99
        }
        type("lots")
        settle(500)
        // hasText matches the field's editable text. Since lots replaced the text, finding
        // 999999.99 shows that the field was put back to the stored score.
        compose.onNode(hasSetTextAction() and hasText("999999.99")).assertExists()
        assertEquals(999999.99, me.channelInterest[channel.channelCode]!!, 0.0)
    }

    /**
     * The composer's text as the text sheet gives it (updateSquareText), then the composer's slide: published, kept as
     * a draft or scheduled for [at], by its settings; the code of what the server stored.
     */
    private fun post(text: String, draft: Boolean = false, at: Instant? = null): String {
        main.updateSquareText(text)
        // Checked against the backend user's draft JSON, so the text is stored on the server
        // before the submit runs.
        await("draft text") { me.draft.get("textContent")?.asString == text }
        main.setComposerSaveAsDraft(draft)
        main.setComposerScheduledTime(at)
        // submitPublication must report true. Its last argument is a fresh state that no screen
        // shares.
        assertTrue(submitPublication(true, activity, main, mutableStateOf(false)))
        await("saved") { main.composerPublicationCompletion?.content?.textContent == text }
        // The completion is dismissed by its own generation, so the next post call does not find
        // the old completion.
        main.dismissPublicationCompletion(true, main.composerPublicationCompletion!!.generation)
        // Returns the first stored content whose text matches, searched under the backend lock.
        // Posts in one test therefore need distinct texts.
        return synchronized(backend.state.lock) { backend.state.contents.values.first { it.textContent == text }.contentCode }
    }

    /**
     * Provides the activity as both context and view-model store owner, so any view model the
     * screen obtains is scoped to the test's activity.
     */
    private fun show(content: @Composable () -> Unit) {
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity, content = content)
        }
    }

    /**
     * True when any node's text contains the given text. It never fails by itself, so it can sit
     * inside await conditions and assertFalse.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Three posts are made: one published, one draft, and one scheduled a day ahead.
     * CreationsScreen must show the published post but not the scheduled one. DraftsScreen shows
     * the draft, and its scheduled tab shows the scheduled post. Flipping the drafts state swaps
     * the screens inside the single setContent.
     */
    @Test
    fun creationsDraftsAndScheduledScreensShowTheOwnPosts() {
        logInAndConnect()
        post("a walk by the river")
        post("half a thought", draft = true)
        post("see you tomorrow", at = Instant.now().plus(1, ChronoUnit.DAYS))
        val drafts = mutableStateOf(false)
        show { if (drafts.value) DraftsScreen() else CreationsScreen() }
        // waitForIdle inside the condition lets each check see the newest composition.
        await("creations drawn") { compose.waitForIdle(); shows("a walk by the river") }
        assertFalse(shows("see you tomorrow"))
        drafts.value = true
        await("drafts drawn") { compose.waitForIdle(); shows("half a thought") }
        main.setDraftPostsScheduled(true) // the Drafts screen's "Scheduled" tab
        await("scheduled drawn") { compose.waitForIdle(); shows("see you tomorrow") }
    }

    @Test
    fun channelIsCreatedWithItsIntro() {
        logInAndConnect()
        show { ChannelSelectionSheet(onDismiss = {}, mainViewModel = main) }
        // In the sheet's order, the first text field is the channel name and the second is the
        // intro.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Rivers")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("walks along the water")
        // The slide button's knob (48dp, 4dp in), in its 70dp row at the sheet's bottom start (12dp in), slid to its end.
        val roots = compose.onAllNodes(isRoot())
        // The sheet may be drawn in a window of its own, so of all root nodes the one with the
        // largest area is taken.
        val window = roots.fetchSemanticsNodes().withIndex().maxBy { it.value.size.width * it.value.size.height }.index
        roots[window].performTouchInput {
            // The swipe runs at y = bottom − 47dp, which is the 12dp inset plus half of the 70dp
            // row. It starts at x = 12 + 4 + 24 = 40dp, the knob's centre, and ends 20dp short of
            // the right edge, taking 500 ms.
            val y = bottom - (12 + 35).dp.toPx()
            swipe(Offset((12 + 4 + 24).dp.toPx(), y), Offset(right - 20.dp.toPx(), y), 500)
        }
        await("channel listed") { compose.waitForIdle(); main.selfChannelListAll.any { it.channelName == "Rivers" } }
        // single throws unless exactly one backend channel has this name, so a duplicate channel
        // would also fail here.
        assertEquals("walks along the water", backend.state.channels.values.single { it.channelName == "Rivers" }.channelIntro)
    }

    /** The peer comments [text] on the post [code] (the comment waits for the post's author's review); its code. */
    private fun Peer.comment(code: String, text: String): String {
        // Three requests in order: make the draft a public comment on the target, set its text,
        // then publish. Each next takes the reply to its request before the following send.
        send("content_edit", JsonObject().apply {
            addProperty("type", "relation")
            add("relation", JsonObject().apply { addProperty("type", "public_comment"); addProperty("targetContentCode", code) })
        })
        next("content_edit")
        send("content_edit", JsonObject().apply { addProperty("type", "text"); addProperty("textContent", text) })
        next("content_edit")
        send("content_publish", JsonObject())
        // The new comment's code is read from payload.content.contentCode of the publish reply.
        return next("content_publish").getAsJsonObject("payload").getAsJsonObject("content").get("contentCode").asString
    }

    @Test
    fun commentsShowAndUnreadCommentsAreReviewed() {
        val peer = Peer()
        logInAndConnect()
        val code = post("tea at the lake")
        val comment = peer.comment(code, "lovely")

        // Fetches the post. Its comments are then listed under the key whose surface is square and
        // whose parent is the post.
        main.unifiedContentService.getContent(code)
        val commentsKey = ContentListKey(surface = "square", parentContentCode = code)
        // Any batch of the packing source for that key that holds the comment's code is enough.
        // orEmpty covers a key that is not present yet.
        await("comments of the post") { main.contentStore.packingSources.value[commentsKey]?.batches.orEmpty().any { comment in it.codes } }

        // Asks for the pending review list with no filters (the two nulls). The comment must then
        // show under the pending list key with status 0.
        main.requestReviewList("pending", null, null, true)
        await("unread comment") { main.squaresForList(ContentListKey(surface = "square", relationState = "pending", status = 0)).any { it.contentCode == comment } }
        var approved: Boolean? = null
        // approved stays null until the callback runs, so the await below ends when moderation
        // reports a result.
        main.retryUnifiedModeration(comment, true) { approved = it }
        await("reviewed") { approved != null }
        assertEquals(true, approved)
        assertEquals("approved", backend.state.contents.getValue(comment).relationState)
        peer.close()
    }

    @Test
    fun unreadCommentsReviewThatFailedIsRetried() {
        val peer = Peer()
        logInAndConnect()
        peer.comment(post("tea at the lake"), "lovely")
        // The socket drops (as MainActivity.onDestroy drops it), so the page's review request cannot go out.
        disconnect()
        main.navigate(NavigationDestination.UnreadComments)
        show { UnreadCommentsScreen() }
        // The error text is matched by substring and must show while the socket is down.
        await("the failure shown") { compose.waitForIdle(); shows("Some track replies could not be loaded.") }
        connect()
        compose.waitForIdle()
        // Reconnecting alone does not reload the list: the comment stays hidden until Retry is
        // pressed, and then the error text must go.
        assertFalse(shows("lovely"))
        compose.onNodeWithText("Retry").performClick()
        await("the comment listed") { compose.waitForIdle(); shows("lovely") }
        assertFalse(shows("Some track replies could not be loaded."))
        peer.close()
    }

    @Test
    fun sharedEventOpensItsDetailAndIsJoined() {
        logInAndConnect()
        val code = backend.publishEvent("Uorganiser", "Picnic", 31.23, 121.47, startsInMinutes = 60)
        // What EventShareHost does with an event link while connected: the detail is fetched.
        val loader = main.eventShare
        // Starts the load for the link, then fills pendingCode and pendingRevision from the
        // current user and the socket's connectionId before fetch runs.
        loader.beginLoad(code, ShareLinkKind.EVENT)
        loader.pendingCode = main.userState.value.userCode
        loader.pendingRevision = EltaTecApplication.webSocketClient.connectionId
        loader.fetch()
        await("event detail") { loader.state.value?.phase == EventSharePhase.READY }
        // As EventShareHost: the join, then the link's event selected (the join applies to it).
        main.joinEvent(EventParticipantResponse(), null)
        main.clickOnShowEvent(loader.state.value!!.event!!, activity)
        assertEquals("Picnic", main.eventDetail.eventContent)
        // Selecting the event also points the participant list at this event code.
        await("participants") { main.eventParticipant.eventCode == code }

        // The join is checked on the backend's event record first. refreshEventParticipant must
        // then list the user in the view model too.
        await("joined") { main.userState.value.userCode in backend.state.events.getValue(code).participants }
        main.refreshEventParticipant(code)
        await("listed") { main.eventParticipant.participantUsers.any { it.userCode == main.userState.value.userCode } }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's width: the ribbon's trailing actions lie inside it
    fun hostOpensTheEventChatFromTheMenu() {
        logInAndConnect()
        val me = main.userState.value.userCode
        // nanoTime makes the group code differ from run to run.
        val group = "G" + System.nanoTime()
        val code = backend.publishEvent(me, "Picnic", 31.23, 121.47, startsInMinutes = 60)
        synchronized(backend.state.lock) {
            // Under the backend lock, the group gets the next backend id and the user as a member
            // with an empty JSON, and the event is tied to the group.
            backend.state.groups[group] = GroupRec(backend.state.nextId++, group, me, "Picnic").apply { members[me] = JsonObject() }
            backend.state.events.getValue(code).groupCode = group
        }
        // On the next connection, the app asks for the groups and the upcoming events.
        disconnect()
        connect()
        await("own event and its group") { planet.upcomingEvents.any { it.eventCode == code } && main.findUserGroup(group) != null }
        showMainScreen()
        main.clickOnShowEvent(planet.upcomingEvents.single { it.eventCode == code }, activity) // the event's card on the map
        // At this width the last node with the actions description is taken as the ribbon's
        // trailing button.
        compose.onAllNodesWithContentDescription(activity.getString(R.string.app_introduction_actions)).onLast().performClick()
        compose.onNodeWithText(activity.getString(R.string.event_chat)).assertIsDisplayed().performClick()
        // The activity panel must switch to a Conversation whose session group is the event's
        // group.
        await("the event's chat open") { compose.waitForIdle(); (main.activityPanelContent as? ActivityPanelContent.Conversation)?.session?.group?.groupCode == group }
        compose.onNodeWithContentDescription(activity.getString(R.string.screen_assist_communication__hold_to_talk)).assertIsDisplayed()
    }

    /**
     * An event with a unique code whose time lies the given number of days from now in a fixed
     * zone, written as yyyy-MM-dd HH:mm:ss text.
     */
    private fun eventIn(days: Long) = EventResponse(eventCode = "E" + System.nanoTime(), eventContent = "Picnic",
        eventTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai")).plusDays(days).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))

    /** On the event's page: the ribbon's actions, "Filter", then the reminder [mode] (0: a day before, 1: two days before). */
    private fun remind(event: EventResponse, mode: Int = 0) {
        // Selects the event first, so the ribbon that is already drawn acts on it.
        main.updateEventDetail(event)
        if (!drawn) {
            compose.setContent {
                CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity) { EventDetailRibbonActions() }
            }
            drawn = true
        }
        compose.onNodeWithContentDescription(activity.getString(R.string.app_introduction_actions)).performClick()
        compose.onNodeWithText(activity.getString(R.string.filter)).performClick()
        // Mode 0 picks the day-before entry; any other value picks two days before.
        compose.onNodeWithText(activity.getString(if (mode == 0) R.string.event_remind_day_before else R.string.event_remind_two_days_before)).performClick()
        compose.waitForIdle()
    }

    @Test
    fun eventReminderIsScheduled() {
        logInAndConnect()
        // The notification permission is granted on the shadow application, so the scheduler is
        // not refused for it.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        remind(eventIn(3))
        assertEquals(activity.getString(R.string.eltatec_reminder_scheduled), main.ribbonAlert)
        // single fails unless exactly one alarm is set. Its trigger time must equal the fireAt of
        // the one stored reminder.
        val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(EventReminderScheduler.loadReminders(activity).single().fireAt, alarm.triggerAtMs)
    }

    @Test
    fun eventReminderRefusals() {
        // Before login, the alert is the generic operation_failed text, as the assertion's message
        // notes.
        remind(eventIn(3))
        assertEquals("not logged in", activity.getString(R.string.operation_failed), main.ribbonAlert)
        logInAndConnect()
        shadowOf(activity.application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        remind(eventIn(3))
        assertEquals(activity.getString(R.string.reminder_permission_required), main.ribbonAlert)
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Event now + 1 day, reminder two days before: that gives now − 1 day, which is already
        // past, so reminder_not_today is shown.
        remind(eventIn(1), mode = 1)
        assertEquals(activity.getString(R.string.reminder_not_today), main.ribbonAlert)
        // None of the three refusals may have scheduled an alarm.
        assertTrue(shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }
}
