package com.dalbenex.eltatec

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.dalbenex.eltatec.data.model.websocket.HomeNotification
import com.dalbenex.eltatec.data.model.websocket.HomeNotificationEntity
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerHost
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerItem
import com.eltatec.ui.component.main.screen.MainMenuToggle
import com.eltatec.ui.component.main.screen.MainScreen
import com.eltatec.ui.component.main.screen.MediaPlayerPanel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The main page's tab bodies and the activity panel's media player, drawn. */
class TabBodiesTest : BehindGate() {
    @get:Rule val compose = createComposeRule()

    @Test
    fun eachTabDrawsItsOwnBody() {
        logInAndConnect()
        main.circlesSelectedMenu = activity.getString(R.string.circles_bot)
        show { MainMenuToggle(0.dp) }
        settle() // the server's own notifications arrive first
        main.homeNotifications.items.value += HomeNotification(id = "n1", kind = "greeting", section = "social",
            entity = HomeNotificationEntity(name = "Tea at four"))
        val only = mapOf(MainScreen.Home to "Tea at four", MainScreen.Circles to activity.getString(R.string.circles_bot_empty),
            MainScreen.Square to activity.getString(R.string.square_preparing), MainScreen.Setting to "Commands you can type:")
        for (tab in listOf(MainScreen.Home, MainScreen.Circles, MainScreen.Square, MainScreen.Planet, MainScreen.Setting)) {
            main.onTabSelected(tab, planet)
            compose.waitForIdle()
            val shown = texts()
            only.forEach { (owner, text) -> assertEquals("$text on $tab: $shown", owner == tab, text in shown) }
        }
    }

    @Test
    fun thePanelPlaysWhatItIsGiven() {
        val manager = MediaPlayerHost.obtainManager(activity)
        manager.playList(listOf(MediaPlayerItem(id = "a", title = "Morning walk", duration = 61.0, url = "file:///a.mp3"),
            MediaPlayerItem(id = "b", title = "Harbour tour", duration = 90.0, url = "file:///b.mp3")))
        show { MediaPlayerPanel(manager, true, {}, {}) }
        compose.onNodeWithText("Morning walk").assertExists()
        assertEquals("a", manager.currentItem?.id)
        assertTrue(manager.isPlaying)
        compose.onNodeWithText("Harbour tour").performClick()
        compose.waitForIdle()
        assertEquals("b", manager.currentItem?.id)
        assertTrue(manager.isPlaying)
        compose.onNodeWithText("Harbour tour").performClick()
        compose.waitForIdle()
        assertFalse(manager.isPlaying)
    }

    /** Texts and descriptions on every root, unmerged. */
    private fun texts(): Set<String> {
        val out = mutableSetOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { out += it }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    /** Shows [content] with MainActivity as its context and the test's view models in the activity's store. */
    private fun show(content: @Composable () -> Unit) {
        for (vm in listOf<ViewModel>(main, chat, planet, login)) {
            activity.viewModelStore.put(ViewModelProvider::class.java.canonicalName + ".DefaultKey:" + vm.javaClass.canonicalName, vm)
        }
        compose.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalViewModelStoreOwner provides activity, content = content)
        }
        compose.waitForIdle()
    }
}
