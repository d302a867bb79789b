package com.dalbenex.eltatec

import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.dalbenex.eltatec.data.model.InfluenceRecord
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.login.LoginViewModel
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.eltatec.ui.component.main.screen.InfluenceChart
import com.eltatec.ui.component.main.screen.SettingBody
import com.eltatec.ui.component.main.screen.StudioBody
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** Jobs checked on the screens that draw them, shown on the started MainActivity. */
class SettingJobsTest : BehindGate() {
    private val roots = mutableListOf<ViewRootForTest>()

    /**
     * Frames run again in each test: the looper reset drops a frame an earlier test scheduled, while
     * the Choreographer and Compose's dispatcher for this thread still wait for it.
     */
    @get:Rule
    val framesAgain = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                ReflectionHelpers.setField(Choreographer.getInstance(), "mFrameScheduled", false)
                ReflectionHelpers.getStaticField<ThreadLocal<*>>(AndroidUiDispatcher::class.java, "currentThread").remove()
                base.evaluate()
            }
        }
    }

    @Test
    fun settingsCommandLineLocksTheApp() {
        logInAndConnect()
        show { SettingBody(0.dp) }
        assertTrue(texts().toString(), "Commands you can type:" in texts())
        type("open youth mode")
        editable().last().config[SemanticsActions.SetText].action!!(AnnotatedString("2468"))
        frames(200)
        click(activity.getString(R.string.common_ok))
        assertTrue(main.appLocked)
        assertEquals("2468", main.password)
    }

    @Test
    fun studioShowsTheUsersCountsAndOpensThePosts() {
        logInAndConnect()
        show { StudioBody(0.dp) }
        assertTrue(texts().toString(), activity.getString(R.string.screen_studio_influence_title) in texts())
        click(activity.getString(R.string.screen_post_published_screens_count_label))
        assertEquals(NavigationDestination.Creations, main.destinationStack.last())
    }

    @Test
    fun influenceChartPlotsTheDatedRecords() {
        show { InfluenceChart(listOf(InfluenceRecord("2026-12-03 10:00:00", 7), InfluenceRecord("2026-12-01", 3), InfluenceRecord("soon", 1))) }
        assertTrue(texts().toString(), "2026-12-01: 3, 2026-12-03: 7" in texts())
    }

    /** Shows [content] on the activity, its screens taking the test's view models (logged in and connected). */
    private fun show(content: @Composable () -> Unit) {
        for ((type, model) in listOf(MainViewModel::class.java to main, ChatViewModel::class.java to chat,
            PlanetViewModel::class.java to planet, LoginViewModel::class.java to login))
            activity.viewModelStore.put(ViewModelProvider::class.java.canonicalName + ".DefaultKey:" + type.canonicalName, model)
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        activity.setContent(content = content)
        frames(500)
    }

    /** Runs the main looper with its clock moving; state writes are announced to the composition. */
    private fun frames(millis: Long) {
        repeat((millis / 50).toInt()) {
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /** The Compose roots on screen: the activity's, its dialogs' and the popups made since [show]. */
    private fun live(): List<SemanticsNode> {
        fun find(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
            else -> emptyList()
        }
        val windows = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }
        return (windows.flatMap(::find) + roots).distinct().filter { (it as View).isAttachedToWindow }
            .map { it.semanticsOwner.unmergedRootSemanticsNode }
    }

    private fun nodes() = live().flatMap { all(it) }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun texts() = nodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    private fun editable() = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }

    /** Types [text] into the first text field and presses its IME action. */
    private fun type(text: String) {
        editable().first().config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        frames(100)
        editable().first().config[SemanticsActions.OnImeAction].action!!()
        frames(300)
    }

    /** Clicks the nearest clickable node holding [label] as its text or description. */
    private fun click(label: String) {
        var node: SemanticsNode? = nodes().first { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(label)
        }
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!()
        frames(300)
    }
}
