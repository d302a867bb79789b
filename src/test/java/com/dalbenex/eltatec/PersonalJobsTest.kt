package com.dalbenex.eltatec

import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.data.model.WikiSegment
import com.dalbenex.eltatec.data.model.WikiTitleProblem
import com.dalbenex.eltatec.data.model.wikiTitleProblem
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.screen.tree.RelationshipTreeSpecies
import com.eltatec.ui.component.main.screen.ContactAction
import com.eltatec.ui.component.main.screen.MainScreenActions
import com.eltatec.ui.component.main.screen.MainViewModelActionLambda
import com.eltatec.ui.component.main.screen.MultiCaseFunction1
import com.eltatec.ui.component.main.screen.WikiParagraphEdit
import com.eltatec.ui.component.main.screen.WikiRiveLambda
import com.eltatec.ui.component.main.screen.commitName
import com.eltatec.ui.component.main.screen.exportProfileCard
import java.io.File
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PersonalJobsTest : BehindGate() {
    @Test
    fun appLockNeedsANonEmptyPasswordAndTheExactOneToUnlock() {
        val dialog = mutableStateOf(true)
        val entry = mutableStateOf("")
        MainScreenActions(main, dialog, entry, 3)()
        assertFalse(main.appLocked)
        entry.value = "7 7 7"
        MainScreenActions(main, dialog, entry, 3)()
        assertTrue(main.appLocked)
        assertEquals("", entry.value)
        entry.value = "777"
        MainScreenActions(main, dialog, entry, 4)()
        assertTrue(main.appLocked)
        assertEquals("", entry.value)
        entry.value = "7 7 7"
        MainScreenActions(main, dialog, entry, 4)()
        assertFalse(main.appLocked)
    }

    @Test
    fun wikiSectionsAreReorderedFilledAndDeleted() {
        logInAndConnect()
        val create = MultiCaseFunction1(emptyList<UserEncyclopediaItem>(), 4, main, activity) as (String) -> Boolean
        assertTrue(create("Walks"))
        await("first section") { wiki().size == 1 }
        assertTrue(MultiCaseFunction1(wiki(), 4, main, activity)("Teas") as Boolean)
        await("second section") { wiki().size == 2 }

        MainViewModelActionLambda(main, mutableStateOf<Any?>(null), 0)(wiki().reversed())
        await("new order") { wiki().map { it.directory } == listOf("Teas", "Walks") }

        val teas = wiki().first()
        assertEquals(true, WikiRiveLambda(WikiParagraphEdit.Add(teas.id), teas.displaySegments, teas, main, mutableStateOf(null), mutableStateOf(null), activity)
            (listOf(WikiSegment(text = "Oolong first"))))
        await("paragraph saved") { wiki().first().displaySegments.map { it.text } == listOf("Oolong first") }

        MainViewModelActionLambda(mutableStateOf(""), main)(teas.id)
        await("section deleted") { wiki().map { it.directory } == listOf("Walks") }
    }

    @Test
    fun wikiTitlesMustBeNewNonBlankAndDifferent() {
        val walks = UserEncyclopediaItem(id = 1, directory = "Walks")
        val sections = listOf(walks, UserEncyclopediaItem(id = 2, directory = "Teas"))
        assertEquals(WikiTitleProblem.Empty, wikiTitleProblem("", null, sections))
        assertEquals(WikiTitleProblem.Duplicate, wikiTitleProblem("Teas", null, sections))
        assertEquals(WikiTitleProblem.Duplicate, wikiTitleProblem("Teas", walks, sections))
        assertNull(wikiTitleProblem("Walks", walks, sections))
        // The name field sends nothing for an unchanged title (trimmed) and reports a rejected one.
        val calls = mutableListOf<String>()
        val field = mutableStateOf(" Walks ")
        val committed = mutableStateOf("Walks")
        commitName(false, field, committed, mutableStateOf({ t: String -> calls += t; false }))
        assertEquals(emptyList<String>(), calls)
        assertEquals("Walks", field.value)
        val create = MultiCaseFunction1(sections, 4, main, activity) as (String) -> Boolean
        assertFalse(create("Teas"))
        assertEquals(activity.getString(R.string.wiki_title_duplicate), main.ribbonAlert)
        // A paragraph save that does not fit (over 200 segments) is refused with its own message.
        val tooMany = List(201) { WikiSegment(text = "line $it") }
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
        assertEquals(NavigationDestination.Storyline, main.destinationStack.last())
        assertEquals(peer.userCode, main.addUser.value.userCode)
        main.updateTreeSpecies(peer.userCode, RelationshipTreeSpecies.PINE)
        val me = backend.state.users.getValue(main.userState.value.userCode)
        await("tree saved") { me.contacts.getValue(peer.userCode).treeSpecies == "pine" }
        peer.close()
    }

    @Test
    fun profileCardIsSharedAsAPicture() {
        logInAndConnect()
        var done = false
        activity.lifecycleScope.launch {
            exportProfileCard(activity, main.observableUser.toUser(), false) { true }
            done = true
        }
        await("card shared") { done }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        assertTrue(File(activity.cacheDir, "profile-cards").listFiles()!!.single().length() > 0)
    }

    @Test
    fun ownChannelIsEditedAndLeft() {
        logInAndConnect()
        assertTrue(main.createChannel("Walks", null))
        await("channel made") { main.selfChannelListAll.any { it.channelName == "Walks" && it.userCode == main.userState.value.userCode } }
        val walks = main.selfChannelListAll.first { it.channelName == "Walks" && it.userCode == main.userState.value.userCode }
        assertTrue(main.updateChannel(walks.copy(channelName = "Long walks")))
        await("channel renamed") { main.selfChannelListAll.any { it.channelCode == walks.channelCode && it.channelName == "Long walks" } }
        main.navigate(NavigationDestination.OneselfChannelSquare(walks.channelCode))
        main.leaveChannel(walks)
        await("channel left") { main.selfChannelListAll.none { it.channelCode == walks.channelCode } }
        assertFalse(main.channelMutationInFlight)
        // Its page is gone from the back stack.
        assertTrue(main.destinationStack.none { it == NavigationDestination.OneselfChannelSquare(walks.channelCode) })
    }

    private fun wiki() = main.profileUser.value.personalEncyclopedia.orEmpty()
}
