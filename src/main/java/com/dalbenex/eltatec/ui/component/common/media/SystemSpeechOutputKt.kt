/*
 * Builds a composable SystemSpeechOutput that describes the system text-to-speech engine for the
 * current locale, and a composition local whose default is an empty SystemSpeechOutput. It waits
 * on a SpeechEngineConnection, then on the IO dispatcher reads the default engine, an install-data
 * intent and the languages without installed voices, and passes them to
 * SystemSpeechOutput.checkAvailability. The query reruns when the connection, the locale or a
 * request counter changes. The counter goes up when the screen resumes after the prepare callback
 * has marked the installer as opened. Touch-exploration state is tracked on its own and merged in
 * without requerying the engine.
 */
@file:JvmName("SystemSpeechOutputKt")

package com.dalbenex.eltatec.ui.component.common.media

import android.content.Intent
import android.content.pm.PackageManager
import android.speech.tts.TextToSpeech
import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

val LocalSpeechOutput = compositionLocalOf { SystemSpeechOutput() }

@Composable
fun rememberSystemSpeechOutput(): SystemSpeechOutput {
    val app = LocalContext.current.applicationContext
    // Uses the first configured locale, or the JVM default when that slot yields null.
    val locale = LocalConfiguration.current.locales.get(0) ?: Locale.getDefault()
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val accessibilityManager = remember(app) { app.getSystemService(AccessibilityManager::class.java) }
    val accessibilityState = remember { mutableStateOf(accessibilityManager.isTouchExplorationEnabled) }
    // Keyed on the manager, so the listener is removed when the composable leaves or the manager
    // changes.
    DisposableEffect(accessibilityManager) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { enabled ->
            accessibilityState.value = enabled
        }
        accessibilityManager.addTouchExplorationStateChangeListener(listener)
        onDispose { accessibilityManager.removeTouchExplorationStateChangeListener(listener) }
    }
    val connection = remember(app) { SpeechEngineConnection(app) }
    val installerOpened = remember { mutableStateOf(false) }
    // Part of the produceState keys, so each increment reruns the engine query.
    val asks = remember { mutableIntStateOf(0) }
    val resumed = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // Coming back from the voice data installer triggers a reload of the engine state.
    LaunchedEffect(resumed) {
        // The flag is cleared before the increment, so one return from the installer causes one
        // reload only.
        if (resumed && installerOpened.value) {
            installerOpened.value = false
            asks.intValue++
        }
    }
    // Holds a default SystemSpeechOutput until the first query finishes.
    val answer = produceState(SystemSpeechOutput(), connection, locale, asks.intValue) {
        val connected = connection.awaitStarted()
        // A failed connection still reports available = true, but with no engine,
        // SpeechData.Unavailable and a prepare callback that does nothing.
        if (!connected) {
            value = SystemSpeechOutput(
                engine = null,
                intent = null,
                languages = emptySet(),
                data = SpeechData.Unavailable,
                isAccessibilityEnabled = false,
                available = true,
            ) {}
            return@produceState
        }
        value = withContext(Dispatchers.IO) {
            val engine = connection.engine
            val activeEngine = engine.defaultEngine
            val installIntent = if (activeEngine != null) {
                val intent = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).setPackage(activeEngine)
                val resolveInfo = app.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                // The intent is kept only when it resolves to an exported activity of the default
                // engine's package.
                intent.takeIf { resolveInfo?.activityInfo?.exported == true }
            } else {
                null
            }
            // Languages whose voices are all marked as not installed.
            val voices = engine.voices.orEmpty().groupBy({ it.locale.language }).filterValues { pack ->
                pack.all { it.features.orEmpty().contains("notInstalled") }
            }.keys
            SystemSpeechOutput(
                engine = engine,
                intent = installIntent,
                languages = voices,
                data = SystemSpeechOutput.checkAvailability(engine, installIntent, voices, locale),
                isAccessibilityEnabled = false,
                available = true,
            ) {
                // The prepare callback marks the installer as opened, so the next resume triggers
                // a reload.
                installerOpened.value = true
            }
        }
    }
    val state = answer.value
    val currentAccessibility = accessibilityState.value

    // Returns the same instance when the flags agree, and otherwise copies every field, including
    // prepare, with only the accessibility flag changed.
    return remember(state, currentAccessibility) {
        if (currentAccessibility == state.isAccessibilityEnabled) state else SystemSpeechOutput(
            engine = state.engine,
            intent = state.intent,
            languages = state.languages,
            data = state.data,
            isAccessibilityEnabled = currentAccessibility,
            available = state.available,
            prepare = state.prepare,
        )
    }
}
