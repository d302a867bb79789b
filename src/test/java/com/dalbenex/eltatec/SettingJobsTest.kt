package com.dalbenex.eltatec

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.dalbenex.eltatec.data.model.InfluenceRecord
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.eltatec.ui.component.main.screen.InfluenceChart
import com.eltatec.ui.component.main.screen.SettingBody
import com.eltatec.ui.component.main.screen.StudioBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** Jobs checked on the screens that draw them. */
class SettingJobsTest : BehindGate() {
    @get:Rule val compose = createComposeRule()

    @Test
    fun settingsCommandLineLocksTheApp() {
        logInAndConnect()
        show { SettingBody(0.dp, main) }
        compose.onNodeWithText("Commands you can type:").assertExists()
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("open youth mode")
        compose.onAllNodes(hasSetTextAction())[0].performImeAction()
        compose.waitForIdle()
        val fields = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size
        compose.onAllNodes(hasSetTextAction())[fields - 1].performTextReplacement("2468")
        compose.onNodeWithText(activity.getString(R.string.common_ok)).performClick()
        compose.waitForIdle()
        assertTrue(main.appLocked)
        assertEquals("2468", main.password)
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
        show { InfluenceChart(listOf(InfluenceRecord("2026-12-03 10:00:00", 7), InfluenceRecord("2026-12-01", 3), InfluenceRecord("soon", 1))) }
        val plotted = "2026-12-01: 3, 2026-12-03: 7"
        compose.onNode(hasText(plotted) or hasContentDescription(plotted)).assertExists()
    }

    /** Shows [content], its screens taking the test's view model (logged in and connected). */
    private fun show(content: @Composable () -> Unit) {
        val owner = object : ViewModelStoreOwner {
            override val viewModelStore = ViewModelStore().apply {
                put(ViewModelProvider::class.java.canonicalName + ".DefaultKey:" + MainViewModel::class.java.canonicalName, main)
            }
        }
        compose.setContent { CompositionLocalProvider(LocalViewModelStoreOwner provides owner, content = content) }
        compose.waitForIdle()
    }
}
