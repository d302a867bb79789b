/*
 * Tests personal-page jobs: the app lock, wiki sections, the storyline tree, the relationship
 * page, exporting the profile card and one's own channels. The compose rule here hosts its own
 * content, so show provides MainActivity as both the context and the view-model store, which lets
 * composables resolve the activity's view models. Some tests call the screens' lambdas
 * (MainScreenActions, WikiRiveLambda, commitName) directly and check view-model or backend state.
 * Tests that need the whole main screen go through showMainScreen, then the private tap and
 * openOwnChannelPage helpers, which assert each node is displayed and wait for idle after each
 * click.
 */
package com.dalbenex.eltatec

import android.content.Intent
import android.os.Looper
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.centerLeft
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.data.model.WikiSegment
import com.dalbenex.eltatec.data.model.WikiTitleProblem
import com.dalbenex.eltatec.data.model.displaySorted
import com.dalbenex.eltatec.data.model.wikiTitleProblem
import com.dalbenex.eltatec.ui.component.main.MainBackLayerStateLambda
import com.dalbenex.eltatec.ui.component.main.PersonalPageIndex
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.navigation.ViewState
import com.eltatec.ui.component.main.screen.ContactAction
import com.eltatec.ui.component.main.screen.MainScreenActions
import com.eltatec.ui.component.main.screen.PersonalPageRibbon
import com.eltatec.ui.component.main.screen.PersonalWikiScreen
import com.eltatec.ui.component.main.screen.StoryLineRibbonActions
import com.eltatec.ui.component.main.screen.WikiParagraphEdit
import com.eltatec.ui.component.main.screen.WikiRiveLambda
import com.eltatec.ui.component.main.screen.commitName
import com.eltatec.ui.component.main.screen.exportProfileCard
import com.google.gson.JsonObject
import java.io.File
import java.time.Duration
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class PersonalJobsTest : BehindGate() {
    @get:Rule val compose = createComposeRule()

    /** Shows [content] with MainActivity as its context and its view models from the activity's store. */
    private fun show(content: @Composable () -> Unit) {
        // With LocalViewModelStoreOwner set to the activity, viewModel() calls inside content are
        // answered from the activity's store, not the rule's host activity.
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity, content = content)
        }
        compose.waitForIdle()
    }

    @Test
    fun appLockNeedsANonEmptyPasswordAndTheExactOneToUnlock() {
        val dialog = mutableStateOf(true)
        val entry = mutableStateOf("")
        // With an empty entry the call with 3 does nothing, so the app stays unlocked.
        MainScreenActions(main, dialog, entry, 3)()
        assertFalse(main.appLocked)
        entry.value = "7 7 7"
        // A non-empty entry locks the app, and the entry is cleared after use.
        MainScreenActions(main, dialog, entry, 3)()
        assertTrue(main.appLocked)
        assertEquals("", entry.value)
        entry.value = "777"
        // "777" does not unlock a lock set with "7 7 7": the entry has to match exactly, spaces
        // included, and even a refused try clears the field.
        MainScreenActions(main, dialog, entry, 4)()
        assertTrue(main.appLocked)
        assertEquals("", entry.value)
        entry.value = "7 7 7"
        MainScreenActions(main, dialog, entry, 4)()
        assertFalse(main.appLocked)
    }

    @Test @OptIn(ExperimentalTestApi::class) // the reorder's accessibility action
    fun wikiSectionsAreMadeRenamedReorderedOpenedFilledAndDeletedOnThePage() {
        logInAndConnect()
        val own = main.observableUser.userCode
        await("own profile") { main.getUser(own) != null }
        // The page is set to its wiki index before drawing, so PersonalWikiScreen opens on the
        // sections.
        main.personalPages.selectIndex(main.getUser(own), own, PersonalPageIndex.Wiki)
        show { Column { PersonalPageRibbon(own, main); Box(Modifier.height(600.dp)) { PersonalWikiScreen(own, main) } } }
        fun menu(item: Int) {
            compose.onNodeWithContentDescription(activity.getString(R.string.menu)).performClick()
            compose.onNodeWithText(activity.getString(item)).performClick()
            compose.waitForIdle()
        }
        // After the replacement, the edited field holds focus, so the IME action goes to it.
        fun name(field: SemanticsMatcher, text: String) {
            compose.onNode(field).performTextReplacement(text)
            compose.onNode(isFocused() and hasSetTextAction()).performImeAction()
            compose.waitForIdle()
        }
        // The check uses the order the page displays (displaySorted), not the stored list's order.
        fun order() = wiki().displaySorted().map { it.directory }

        // "Add section": the contents box in edit mode, with a field for the new section's name.
        menu(R.string.wiki_add_section)
        // The new-section field empties after each commit, so this same matcher finds it again for
        // the next name.
        val newSection = hasSetTextAction() and SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString(""))
        name(newSection, "Walks")
        await("first section") { compose.waitForIdle(); order() == listOf("Walks") }
        name(newSection, "Teas")
        await("second section") { compose.waitForIdle(); order() == listOf("Walks", "Teas") }
        // The contents number their rows plainly; the new section's row is the third.
        compose.onNodeWithText("3", useUnmergedTree = true).assertExists()
        name(newSection, "Teas")
        // The duplicate name is refused with a ribbon alert, and the order stays as it was.
        assertEquals(activity.getString(R.string.wiki_title_duplicate), main.ribbonAlert)
        name(hasSetTextAction() and hasText("Walks"), "Long walks")
        await("renamed") { compose.waitForIdle(); order() == listOf("Long walks", "Teas") }
        // Argument 2 picks the second row's reorder handle; moving it up swaps the two sections.
        compose.onNodeWithContentDescription(activity.getString(R.string.wiki_reorder_section, 2))
            .performCustomAccessibilityActionWithLabel(activity.getString(R.string.wiki_reorder_move_up))
        await("new order") { compose.waitForIdle(); order() == listOf("Teas", "Long walks") }
        compose.onNodeWithContentDescription(activity.getString(R.string.wiki_edit_finished)).performClick()

        // Teas opened from the contents, then "Add paragraph" opens its editor.
        compose.onNodeWithContentDescription("1. Teas").performClick()
        compose.waitForIdle()
        val teas = wiki().first { it.directory == "Teas" }
        // The open section is tracked per user code, as the section's id.
        assertEquals(teas.id, main.personalPages.wikiOpenSections[own])
        menu(R.string.wiki_edit_add_paragraph)
        // Either placeholder counts, since the editor shows one of the two.
        assertTrue(listOf(R.string.wiki_paragraph_placeholder, R.string.wiki_edit_placeholder)
            .any { compose.onAllNodesWithText(activity.getString(it), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() })
        // What the editor's save slider hands on.
        assertEquals(true, WikiRiveLambda(WikiParagraphEdit.Add(teas.id), teas.displaySegments, teas, main, mutableStateOf(null), mutableStateOf(null), activity)
            (listOf(WikiSegment(text = "Oolong first"))))
        // The await compares by id, so it reads the fresh section after the save and not the copy
        // taken before it.
        await("paragraph saved") { wiki().first { it.id == teas.id }.displaySegments.map { it.text } == listOf("Oolong first") }

        menu(R.string.wiki_delete_section)
        compose.onNodeWithText(activity.getString(R.string.wiki_confirm_delete)).performClick()
        // After confirmation only the other section is left.
        await("section deleted") { order() == listOf("Long walks") }
    }

    @Test
    fun wikiTitlesMustBeNewNonBlankAndDifferent() {
        val walks = UserEncyclopediaItem(id = 1, directory = "Walks")
        val sections = listOf(walks, UserEncyclopediaItem(id = 2, directory = "Teas"))
        // The third argument is the section being renamed. The check does not count that section
        // against itself, so "Walks" renamed to "Walks" passes, while "Teas" is a duplicate for a
        // new section and for a renamed one alike.
        assertEquals(WikiTitleProblem.Empty, wikiTitleProblem("", null, sections))
        assertEquals(WikiTitleProblem.Duplicate, wikiTitleProblem("Teas", null, sections))
        assertEquals(WikiTitleProblem.Duplicate, wikiTitleProblem("Teas", walks, sections))
        assertNull(wikiTitleProblem("Walks", walks, sections))
        // The name field sends nothing for an unchanged title (trimmed) and reports a rejected one.
        val calls = mutableListOf<String>()
        val field = mutableStateOf(" Walks ")
        val committed = mutableStateOf("Walks")
        // " Walks " trims to the committed "Walks", so the callback that would record the name is
        // never called and the field goes back to the committed text.
        commitName(false, field, committed, mutableStateOf({ t: String -> calls += t; false }))
        assertEquals(emptyList<String>(), calls)
        assertEquals("Walks", field.value)
        // A paragraph save that does not fit (over 200 segments) is refused with its own message.
        val tooMany = List(201) { WikiSegment(text = "line $it") }
        // 201 is one over the limit of 200. The lambda returns false and sets the failure alert.
        assertEquals(false, WikiRiveLambda(WikiParagraphEdit.Add(1), emptyList<WikiSegment>(), walks, main, mutableStateOf(null), mutableStateOf(null), activity)(tooMany))
        assertEquals(activity.getString(R.string.wiki_edit_save_failed), main.ribbonAlert)
    }

    @Test
    fun storylineOpensOnTheContactAndSavesItsTree() {
        val peer = Peer()
        logInAndConnect()
        main.negotiateContact(ContactAction.ADD, User(userCode = peer.userCode))
        await("contact in the list") { main.findUser(peer.userCode) != null }
        main.connectWithContact(main.findUser(peer.userCode)!!)
        // Connecting with a contact pushes the Storyline destination and makes that contact the
        // addUser.
        assertEquals(NavigationDestination.Storyline, main.destinationStack.last())
        assertEquals(peer.userCode, main.addUser.value.userCode)
        // The ribbon's actions: "树种" lists every species; Pine is chosen.
        show { StoryLineRibbonActions() }
        compose.onNodeWithContentDescription(activity.getString(R.string.app_introduction_actions)).performClick()
        compose.onNodeWithText("树种").performClick()
        compose.onNodeWithText(activity.getString(R.string.screen_storyline_tree_willow)).assertExists()
        compose.onNodeWithText(activity.getString(R.string.screen_storyline_tree_pine)).performClick()
        val me = backend.state.users.getValue(main.userState.value.userCode)
        // The species is stored in lower case as "pine" on the peer's contact record.
        await("tree saved") { me.contacts.getValue(peer.userCode).treeSpecies == "pine" }
        peer.close()
    }

    @Test @Config(qualifiers = "w411dp-h891dp") // a phone
    fun theRelationshipPageDrawsTheChosenTreeAndSavesATypedManualIntimacy() {
        val peer = Peer()
        peer.send("update_user_info", JsonObject().apply { addProperty("nickname", "Ingrid Moe") })
        peer.next("get_user_info")
        val ben = Peer()
        ben.send("update_user_info", JsonObject().apply { addProperty("nickname", "Ben Ray") })
        ben.next("get_user_info")
        logInAndConnect()
        main.negotiateContact(ContactAction.ADD, User(userCode = peer.userCode))
        main.negotiateContact(ContactAction.ADD, User(userCode = ben.userCode))
        await("contacts in the list") { main.findUser(peer.userCode) != null && main.findUser(ben.userCode) != null }
        showMainScreen()
        // The tree sways frame by frame: the test moves the clock itself.
        compose.mainClock.autoAdvance = false
        // Polls for the last matching node, moving the paused clock 100 ms before each check until
        // the node is displayed, and then returns it for clicking.
        fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).onLast().also { node ->
            await(matcher.description) { compose.mainClock.advanceTimeBy(100); runCatching { node.assertIsDisplayed() }.isSuccess }
        }
        // Circles, the contact's avatar (its name in capitals), Connect; the ribbon's "树种" chooses Pine.
        shown(hasContentDescription(activity.getString(R.string.right))).performClick()
        shown(hasText("Circles")).performClick()
        shown(hasText("Ingrid Moe", ignoreCase = true)).performClick()
        shown(hasText(activity.getString(R.string.menu_connect))).performClick()
        shown(hasContentDescription(activity.getString(R.string.app_introduction_actions))).performClick()
        shown(hasText("树种")).performClick()
        shown(hasText(activity.getString(R.string.screen_storyline_tree_pine))).performClick()
        val mine = backend.state.users.getValue(main.userState.value.userCode).contacts.getValue(peer.userCode)
        await("tree saved") { mine.treeSpecies == "pine" }
        // The page draws the tree and its ledger; a manual intimacy typed there is saved on the server.
        shown(hasContentDescription(activity.getString(R.string.relationship_tree_accessibilityLabel)))
        // The intimacy field starts at "0". Typing 250 and pressing the IME action stores 250.0 on
        // the server's contact record.
        shown(hasSetTextAction() and hasText("0")).performTextReplacement("250")
        compose.onNode(isFocused() and hasSetTextAction()).performImeAction()
        await("intimacy saved") { mine.manualIntimacy == 250.0 }
        // Back on Circles, Ben's page opened from his name's menu: the Remove friend of his card's own ribbon (the first
        // Create, whose left edge the back arrow leaves clear) acts on him.
        shown(hasContentDescription(activity.getString(R.string.left))).performClick()
        shown(hasText("Ben Ray", ignoreCase = true)).performClick()
        shown(hasText(activity.getString(R.string.menu_bind))).performClick()
        shown(hasText("Ben Ray"))
        // The click lands 4 px right of the first Create node's left-centre, the part of it the
        // back arrow does not cover.
        compose.onAllNodes(hasContentDescription(activity.getString(R.string.cd_create))).onFirst().performTouchInput { click(centerLeft + Offset(4f, 0f)) }
        shown(hasText(activity.getString(R.string.mail))).performClick()
        shown(hasText(activity.getString(R.string.remove_friend))).performClick()
        // Remove friend leaves Ben's contact in the blocklist category.
        await("Ben removed") { backend.state.users.getValue(main.userState.value.userCode).contacts.getValue(ben.userCode).category == "blocklist" }
        peer.close()
        ben.close()
    }

    @Test
    fun profileCardIsSharedAsAPicture() {
        logInAndConnect()
        var done = false
        // exportProfileCard suspends, so it runs on the activity's lifecycle scope, and the flag
        // marks its end for the await.
        activity.lifecycleScope.launch {
            exportProfileCard(activity, main.observableUser.toUser(), false) { true }
            done = true
        }
        await("card shared") { done }
        // The share starts a chooser whose EXTRA_INTENT holds the actual send.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        // The card is written as exactly one non-empty file under the cache's profile-cards
        // folder.
        assertTrue(File(activity.cacheDir, "profile-cards").listFiles()!!.single().length() > 0)
    }

    @Test
    fun ownChannelIsEditedAndLeft() {
        logInAndConnect()
        val own = main.userState.value.userCode
        // createChannel returns true when the request goes out; the channel shows in
        // selfChannelListAll once the server answers.
        assertTrue(main.createChannel("Hill walks", null))
        await("channel made") { main.selfChannelListAll.any { it.channelName == "Hill walks" && it.userCode == own } }
        val walks = main.selfChannelListAll.first { it.channelName == "Hill walks" && it.userCode == own }
        // One's page on its channels, drawn as the back layer draws the open page; its row opens the channel.
        await("own profile") { main.getUser(own) != null }
        main.personalPages.selectIndex(main.getUser(own), own, PersonalPageIndex.Channels)
        main.navigate(NavigationDestination.PersonalPage(own))
        show { MainBackLayerStateLambda(main, planet)(main.viewState) }
        // The row's description starts with the channel's name followed by a comma, so a substring
        // match finds it.
        compose.onNodeWithContentDescription("Hill walks,", substring = true).performClick()
        fun menu(vararg items: Int) {
            compose.onNodeWithContentDescription(activity.getString(R.string.app_introduction_actions)).performClick()
            items.forEach { compose.onNodeWithText(activity.getString(it)).performClick() }
            compose.waitForIdle()
        }
        // The ribbon's edit opens the sheet on the channel: a new name, then the sheet's slide button slid to its end.
        menu(R.string.oneself_channel_edit)
        compose.onNode(hasSetTextAction() and hasText("Hill walks")).performTextReplacement("Long walks")
        compose.onNode(isRoot() and hasAnyDescendant(hasSetTextAction() and hasText("Long walks"))).performTouchInput {
            // The slide button sits 47 dp above the bottom. The swipe runs from 40 dp (12 + 4 +
            // 24) in from the left to 20 dp short of the right edge over 500 ms.
            val y = bottom - (12 + 35).dp.toPx()
            swipe(Offset((12 + 4 + 24).dp.toPx(), y), Offset(right - 20.dp.toPx(), y), 500)
        }
        await("channel renamed") { compose.waitForIdle(); main.selfChannelListAll.any { it.channelCode == walks.channelCode && it.channelName == "Long walks" } }
        // The page's header shows the stored name.
        await("new name on the page") { compose.waitForIdle(); compose.onAllNodesWithText("Long walks").fetchSemanticsNodes().isNotEmpty() }
        // Leaving a channel goes through the ribbon's manage menu.
        menu(R.string.oneself_channel_manage, R.string.oneself_channel_leave)
        await("channel left") { main.selfChannelListAll.none { it.channelCode == walks.channelCode } }
        // The host shows the page beneath: one's own page, on its channels.
        await("the page beneath") {
            compose.waitForIdle()
            compose.onAllNodesWithText("Long walks").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText(activity.getString(R.string.channels)).fetchSemanticsNodes().isNotEmpty()
        }
        // Once the leave has landed, no channel change is marked in flight.
        assertFalse(main.channelMutationInFlight)
        // Its page is gone from the back stack.
        assertTrue(main.destinationStack.none { it == NavigationDestination.OneselfChannelSquare(walks.channelCode) })
    }

    @Test @Config(qualifiers = "w411dp-h891dp") // a phone's width
    fun theOwnChannelSwitchersOtherChannelIsShownAndEditedOnItsPage() {
        logInAndConnect()
        val own = main.userState.value.userCode
        for ((name, intro) in listOf("Hill walks" to "On the hills", "Sea swims" to "In the sea")) {
            assertTrue(main.createChannel(name, intro))
            // Each channel is waited for before the next is made, so both exist before the page
            // opens.
            await(name) { main.selfChannelListAll.any { it.channelName == name && it.userCode == own } }
        }
        val swims = main.selfChannelListAll.first { it.channelName == "Sea swims" && it.userCode == own }
        openOwnChannelPage("Hill walks")
        // The ribbon's up arrow lists the channels by their names; the other one is chosen.
        tap(hasContentDescription(activity.getString(R.string.right)))
        tap(hasText("Sea swims"))
        await("Sea swims' page") { compose.waitForIdle(); compose.onAllNodesWithText("Sea swims").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Sea swims").assertIsDisplayed()
        // Choosing the other channel replaces the current destination with that channel's square.
        assertEquals(ViewState.Destination(NavigationDestination.OneselfChannelSquare(swims.channelCode)), main.viewState)
        // The ribbon's Edit channel (its actions at the ribbon's end, the last of the two the screen draws) opens on the channel shown.
        compose.onAllNodes(hasContentDescription(activity.getString(R.string.app_introduction_actions))).onLast().assertIsDisplayed().performClick()
        tap(hasText(activity.getString(R.string.oneself_channel_edit)))
        // The sheet opens on Sea swims, the channel now shown, not on the one first opened.
        compose.onNode(hasSetTextAction() and hasText("Sea swims")).assertIsDisplayed()
    }

    @Test @Config(qualifiers = "w411dp-h891dp")
    fun anOwnChannelEditedTwiceOnItsPageKeepsTheFirstEdit() {
        logInAndConnect()
        assertTrue(main.createChannel("Dune runs", "On the dunes"))
        await("Dune runs") { main.selfChannelListAll.any { it.channelName == "Dune runs" } }
        // This is the server's own record, read live, so later edits show in it without another
        // lookup.
        val runs = backend.state.channels.values.single { it.channelName == "Dune runs" && it.userCode == main.userState.value.userCode }
        openOwnChannelPage("Dune runs")
        // The ribbon's Edit channel opens the sheet on the channel's [name]; a field is changed and the slide button slid to its end.
        fun edit(name: String, field: String, text: String) {
            compose.onAllNodes(hasContentDescription(activity.getString(R.string.app_introduction_actions))).onLast().assertIsDisplayed().performClick()
            tap(hasText(activity.getString(R.string.oneself_channel_edit)))
            compose.onNode(hasSetTextAction() and hasText(name)).assertIsDisplayed()
            // The field is found by its current text, so the name field or the intro field is
            // picked by the text passed in.
            compose.onNode(hasSetTextAction() and hasText(field)).assertIsDisplayed().performTextReplacement(text)
            compose.onNode(isRoot() and hasAnyDescendant(hasSetTextAction() and hasText(text))).performTouchInput {
                val y = bottom - (12 + 35).dp.toPx()
                swipe(Offset((12 + 4 + 24).dp.toPx(), y), Offset(right - 20.dp.toPx(), y), 500)
            }
        }
        edit("Dune runs", "Dune runs", "Sand runs")
        await("renamed") { compose.waitForIdle(); main.selfChannelListAll.any { it.channelName == "Sand runs" } }
        // The ribbon's notice of the edit passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The second sheet shows the stored name; only the intro is changed, and the server keeps the new name.
        edit("Sand runs", "On the dunes", "On the sand")
        await("intro changed") { compose.waitForIdle(); runs.channelIntro == "On the sand" }
        // The second edit changed only the intro, and the stored name is still the first edit's.
        assertEquals("Sand runs", runs.channelName)
    }

    /**
     * Asserting display first makes the click fail on a node that exists but is not on screen.
     */
    private fun tap(matcher: SemanticsMatcher) { compose.onNode(matcher).assertIsDisplayed().performClick(); compose.waitForIdle() }

    /** From the drawn main screen: home's avatar menu opens one's own page; its page menu turns to Channels, whose row opens [name]. */
    private fun openOwnChannelPage(name: String) {
        showMainScreen()
        // The ribbon's notice of the channels made passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Home's avatar is found as the one Button-role node with no Text.
        tap(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
        tap(hasText(activity.getString(R.string.main_menu_session_profile_label, main.observableUser.id.toString())))
        tap(hasText(activity.getString(R.string.personal_page_overview)))
        tap(hasText(activity.getString(R.string.channels)))
        // The channel row's description begins with its name and a comma.
        tap(hasContentDescription("$name,", substring = true))
        await("$name's page") { compose.waitForIdle(); compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Returns an empty list when the profile has no encyclopedia.
     */
    private fun wiki() = main.profileUser.value.personalEncyclopedia.orEmpty()
}
