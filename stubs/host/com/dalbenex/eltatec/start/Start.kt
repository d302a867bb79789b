// The start (the host is Robolectric): starts the backend stand-in, points the app at it through the
// system property eltatec.server, runs EltaTecApplication (the manifest's application) and MainActivity
// in Robolectric and prints what the first screen shows: the text of every window's Compose tree and
// views, dialogs included.
// Run: java -cp <test class path> com.dalbenex.eltatec.start.StartKt
package com.dalbenex.eltatec.start

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dalbenex.eltatec.stub.backend.BackendStandIn
import com.dalbenex.eltatec.stub.keystore.SoftwareAndroidKeyStore
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import kotlin.system.exitProcess

fun main() {
    val backend = BackendStandIn().start()
    System.setProperty("eltatec.server", backend.baseUrl)
    println("backend stand-in at ${backend.baseUrl}")
    val result = JUnitCore.runClasses(StartRun::class.java)
    result.failures.forEach { println(it.trace) }
    backend.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Robolectric runs inside JUnit: this is the one run the start makes. */
@RunWith(RobolectricTestRunner::class)
class StartRun {
    companion object {
        @JvmStatic @BeforeClass fun deviceKeyStore() = SoftwareAndroidKeyStore.install()
    }

    @Test
    fun start() {
        val activity = startMainActivity().get()
        println("first screen of ${activity.javaClass.simpleName}:")
        ScreenText.of(activity).forEach { println("  $it") }
    }
}

/** Builds MainActivity through create, start, resume and lets the main looper settle; its controller takes it down. */
fun startMainActivity(): ActivityController<out Activity> {
    val activityClass = Class.forName("com.dalbenex.eltatec.ui.component.main.MainActivity")
        .asSubclass(Activity::class.java)
    val controller = Robolectric.buildActivity(activityClass).setup()
    shadowOf(Looper.getMainLooper()).idle()
    return controller
}

/** The texts a user sees: the activity's window, then each dialog shown on top of it. */
object ScreenText {
    fun of(activity: Activity): List<String> {
        val roots = listOf(activity.window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }
        return roots.flatMap { texts(it) }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is RootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> {
        val own = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        return own.filter { it.isNotBlank() } + node.children.flatMap { texts(it) }
    }
}
