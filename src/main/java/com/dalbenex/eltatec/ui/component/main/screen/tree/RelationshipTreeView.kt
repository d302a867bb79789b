/*
 * Draws an interactive relationship tree on a Canvas, driven by a RelationshipTreeSimulation that
 * is rebuilt whenever the identity, species or shelter factor changes. Progress points become a
 * maturity value. Together with the solar season, maturity feeds the simulation and picks the
 * screen-reader growth label. Breaths heard through the microphone by BreathDetector on its own
 * thread, and touch drags, both push input into the simulation, while a frame loop advances it as
 * long as it reports running. The breath listener runs only while the screen is resumed, no
 * farewell is under way and the barista is silent; disposal stops the listener, clears pending
 * gusts and then stops the simulation.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.barista.BaristaSpeaker
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.SolarThemePalettes
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.performHaptic
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ln

@Composable
fun RelationshipTreeView(
    identity: String,
    progressPoints: Double,
    species: RelationshipTreeSpecies,
    shelterFactor: Double,
    isCompositionStillLive: Boolean,
    farewellPhase: RelationshipFarewellPhase?,
    onFarewellCaptured: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val displayDensity = LocalDensity.current.density
    val season = SolarThemeController.season
    val solarPhase = SolarThemeController.activePhase
    // Maturity grows logarithmically from 0 at 0.000244140625 points to 1 at 4.0 points
    // (0.000244140625 × 16384) and is clamped to that range; e.g. 0.0625 points gives a ratio of
    // 256, and ln 256 / ln 16384 ≈ 0.57.
    val maturity = if (progressPoints > 0.000244140625)
        (ln(progressPoints / 0.000244140625) / ln(16384.0)).coerceIn(0.0, 1.0)
    else 0.0
    // Changing identity, species or shelterFactor builds a fresh simulation, which also resets
    // every effect and remembered value keyed on it.
    val simulation = remember(identity, species, shelterFactor) {
        RelationshipTreeSimulation(identity, species, shelterFactor)
    }
    val treeColors = remember(species, season, solarPhase) {
        SolarThemePalettes.treeColorsFor(species.approvedColors(season), solarPhase)
    }
    val groundColor = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.06f)
    // Stays false until the simulation has started, so the tree fades in from alpha 0.
    var firstDrawSettled by remember(simulation) { mutableStateOf(false) }
    val appeared by animateFloatAsState(
        targetValue = if (firstDrawSettled) 1f else 0f,
        animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small),
        label = "treeArrival",
    )
    // The tree counts as visible only while the lifecycle is at least RESUMED; leaving that state
    // drops canListen and stops the microphone.
    val visible = LocalLifecycleOwner.current.lifecycle
        .currentStateAsState().value.isAtLeast(Lifecycle.State.RESUMED)
    // True when the system has animations turned off.
    val reducedMotion = !ValueAnimator.areAnimatorsEnabled()
    var permissionKey by remember { mutableIntStateOf(0) }
    // The permission result itself is ignored; bumping permissionKey re-runs the listening effect
    // so a fresh grant is picked up.
    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { permissionKey++ }
    // One detector per simulation; its breath callback forwards each reading to the simulation
    // through RelationshipTreeSimulationCallback built with the argument 0.
    val detector = remember(simulation) {
        BreathDetector(context.applicationContext).also { d ->
            val toGust = RelationshipTreeSimulationCallback(simulation, 0)
            d.onBreath = { toGust(it) }
        }
    }
    // Re-sent whenever maturity or season changes, not only when the simulation is created.
    LaunchedEffect(simulation, maturity, season) {
        simulation.updateSeason(maturity, season)
    }
    DisposableEffect(simulation) {
        // reducedMotion is read once here, so a later change to the system setting does not reach
        // a running simulation.
        simulation.start(reducedMotion)
        firstDrawSettled = true
        onDispose {
            // Stop the breath listener and drop its pending wind.
            detector.listening?.set(false)
            detector.listening = null
            simulation.gustQueue.clear()
            simulation.gust = null
            simulation.stop()
        }
    }
    val canListen = isCompositionStillLive &&
        visible &&
        farewellPhase == null &&
        // No listening while the barista is speaking.
        !BaristaSpeaker.isSpeaking
    LaunchedEffect(canListen, permissionKey, detector) {
        // Losing any listening condition switches the detector off and drops queued wind, so no
        // gust lands after the barista starts speaking or a farewell begins.
        if (!canListen) {
            detector.listening?.set(false)
            detector.listening = null
            simulation.gustQueue.clear()
            simulation.gust = null
            return@LaunchedEffect
        }
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            // The null check keeps a second thread from starting when this effect re-runs while
            // one is already listening; the permission is checked again against the detector's own
            // context.
            if (detector.listening == null &&
                ContextCompat.checkSelfPermission(
                    detector.context,
                    Manifest.permission.RECORD_AUDIO,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // This flag is shared with the listening thread; setting it to false and clearing
                // detector.listening is how the effects above stop that thread.
                val listening = AtomicBoolean(true)
                detector.listening = listening
                Thread({ detector.listen(listening) }, "BreathDetector").start()
            }
            return@LaunchedEffect
        }
        // Ask for the microphone only once.
        val preferences = context.getSharedPreferences("relationship_tree", Context.MODE_PRIVATE)
        // Once the flag is stored, the permission is never requested again; listening then starts
        // only if a later re-run of this effect finds the permission granted.
        if (!preferences.getBoolean("microphoneAsked", false)) {
            preferences.edit().putBoolean("microphoneAsked", true).apply()
            // runCatching keeps an exception thrown by launch from escaping the effect.
            runCatching { requestPermission.launch(Manifest.permission.RECORD_AUDIO) }
        }
    }
    // One frame loop while the simulation runs; a change in running restarts it.
    LaunchedEffect(simulation, simulation.running) {
        // Each frame hands RelationshipTreeSimulationCallback built with the argument 1 to
        // withFrameNanos; the loop ends as soon as running turns false.
        while (simulation.running) withFrameNanos(RelationshipTreeSimulationCallback(simulation, 1))
    }
    LaunchedEffect(simulation.snapCount) {
        // Each change of the counter re-runs this effect; the zero check keeps the first
        // composition from triggering a haptic.
        if (simulation.snapCount > 0) performHaptic(context, FcHapticFeedback.Selection)
    }
    LaunchedEffect(simulation.thudCount) {
        // Same pattern as snaps, giving one selection haptic per thud count change.
        if (simulation.thudCount > 0) performHaptic(context, FcHapticFeedback.Selection)
    }
    // The tree's growth stage, read out by screen readers.
    val label = stringResource(R.string.relationship_tree_accessibilityLabel)
    // For example, maturity 0.57 falls in the 0.5 to 0.8 band and selects the four-to-six fruit
    // description.
    val description = stringResource(
        when {
            maturity < 0.2 -> R.string.relationship_tree_fruitCount0
            maturity < 0.5 -> R.string.relationship_tree_fruitCount1to3
            maturity < 0.8 -> R.string.relationship_tree_fruitCount4to6
            else -> R.string.relationship_tree_fruitCount7plus
        }
    )
    // The first flag is true while capturing and the second during snapping or releasing; the
    // callback stops the simulation before reporting the capture upward.
    CapturedSnap(
        farewellPhase == RelationshipFarewellPhase.CAPTURING,
        farewellPhase == RelationshipFarewellPhase.SNAPPING ||
            farewellPhase == RelationshipFarewellPhase.RELEASING,
        {
            simulation.stop()
            onFarewellCaptured()
        },
    ) {
        Canvas(
            modifier = modifier
                .alpha(appeared)
                .semantics {
                    contentDescription = label
                    stateDescription = description
                }
                .onSizeChanged { simulation.resize(it, displayDensity) }
                .pointerInput(simulation) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets a touch start a drag even if another
                        // handler already consumed the down event.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // Pointer times reach the simulation in seconds derived from
                        // System.nanoTime.
                        simulation.onPointerMove(down.position, System.nanoTime() / 1e9)
                        while (true) {
                            // Only the pointer that started the gesture is followed; other fingers
                            // are ignored.
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                            // Lifting that finger, or its absence from an event, ends the drag and
                            // releases the pointer before waiting for the next gesture.
                            if (change == null || !change.pressed) {
                                simulation.releasePointer(System.nanoTime() / 1e9)
                                break
                            }
                            simulation.onPointerMove(change.position, System.nanoTime() / 1e9)
                            change.consume()
                        }
                    }
                },
        ) {
            // A drawer is built on every draw pass with the current colours and invoked on this
            // DrawScope.
            TreeCanvasDrawer(simulation, treeColors, groundColor)(this)
        }
    }
}
