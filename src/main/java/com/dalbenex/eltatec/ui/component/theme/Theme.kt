/*
 * Builds the app's Material 3 theme from the solar phase and page tint held in
 * SolarThemeController, and keeps that state current. FriendscafeandroidTheme first calls three
 * driver composables: SolarThemeRuntime tracks location and time and sets the system bar icons,
 * PageThemeTransition animates the page tint blend, and SolarPhaseTransition animates the
 * crossfade between phases. The drivers write to the controller only from effects, after
 * composition, so the values the theme reads in the same pass are the ones written by earlier
 * passes. The theme then picks a dark or light color scheme from the active phase and wraps the
 * content in MaterialTheme.
 */
package com.dalbenex.eltatec.ui.component.theme

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalbenex.eltatec.data.local.LocalData
import com.dalbenex.eltatec.location.AppLocationState
import com.dalbenex.eltatec.location.rememberAppLocationManager
import java.time.Instant
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The darkTheme flag only reaches SolarThemeRuntime, where it decides the system bar appearance.
 * Whether the dark or the light color scheme is used depends only on activePhase.isDark.
 */
@Composable
fun FriendscafeandroidTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    SolarThemeRuntime(darkTheme = darkTheme)

    PageThemeTransition()

    SolarPhaseTransition()

    val activePhase = SolarThemeController.activePhase
    val displayedPageTheme = SolarThemeController.displayedPageTheme
    val pageThemeBlend = SolarThemeController.pageThemeBlend
    val phaseTransitionFrom = SolarThemeController.phaseTransitionFrom
    val phaseTransitionBlend = SolarThemeController.phaseTransitionBlend

    // The scheme is rebuilt whenever any of the five controller values changes, so during page
    // tint and phase crossfades the FcColors values are read again on each new key. Only isDark
    // chooses which builder runs.
    val colorScheme = remember(activePhase, displayedPageTheme, pageThemeBlend, phaseTransitionFrom, phaseTransitionBlend) {
        if (activePhase.isDark) {
            // The dark builder leaves the secondary, tertiary and error container roles and some
            // "on" roles unset, so darkColorScheme fills them with its own defaults. The light
            // builder sets them explicitly.
            darkColorScheme(
                primary = FcColors.warmAccent,
                onPrimary = FcColors.background,
                primaryContainer = vanDykeColor,
                onPrimaryContainer = FcColors.onBackground,
                inversePrimary = FcColors.accent,
                secondary = FcColors.advance,
                onSecondary = FcColors.background,
                tertiary = FcColors.goldenGlow,
                background = FcColors.background,
                onBackground = FcColors.onBackground,
                surface = FcColors.surface,
                onSurface = FcColors.onSurface,
                surfaceVariant = FcColors.surface.copy(alpha = 0.94f),
                onSurfaceVariant = FcColors.onSurface.copy(alpha = 0.66f),
                inverseSurface = FcColors.onSurface,
                inverseOnSurface = FcColors.surface,
                error = FcColors.danger,
                outline = FcColors.onSurface.copy(alpha = 0.5f),
                outlineVariant = FcColors.surfaceHighlight.copy(alpha = 0.16f),
                scrim = FcColors.pureBlack.copy(alpha = 0.6f),
            )
        } else {
            lightColorScheme(
                primary = FcColors.accent,
                onPrimary = white,
                primaryContainer = vanDykeColor,
                onPrimaryContainer = white,
                inversePrimary = FcColors.accent.copy(alpha = 0.7f),
                secondary = FcColors.advance,
                onSecondary = white,
                secondaryContainer = FcColors.advance.copy(alpha = 0.2f),
                onSecondaryContainer = FcColors.advance,
                tertiary = FcColors.goldenGlow,
                onTertiary = white,
                tertiaryContainer = FcColors.goldenGlow.copy(alpha = 0.2f),
                onTertiaryContainer = FcColors.onBackground,
                background = FcColors.background,
                onBackground = FcColors.onBackground,
                surface = FcColors.surface,
                onSurface = FcColors.onSurface,
                surfaceVariant = FcColors.surface.copy(alpha = 0.95f),
                onSurfaceVariant = FcColors.onSurface.copy(alpha = 0.6f),
                inverseSurface = FcColors.onSurface,
                inverseOnSurface = FcColors.surface,
                error = FcColors.danger,
                onError = white,
                errorContainer = FcColors.danger.copy(alpha = 0.2f),
                onErrorContainer = FcColors.danger,
                outline = FcColors.onSurface.copy(alpha = 0.5f),
                outlineVariant = FcShadows.layer2.color,
                scrim = FcColors.onSurface.copy(alpha = 0.5f),
            )
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        shapes = shapes,
        typography = typography,
    ) {
        // Text and icons that sit outside any Surface take FcColors.contentText rather than
        // Material's default content color.
        CompositionLocalProvider(
            LocalContentColor provides FcColors.contentText,
            content = content,
        )
    }
}

/**
 * Drives the per-page color re-tint ([SolarThemeController.displayedPageTheme] /
 * [SolarThemeController.pageThemeBlend]).
 *
 * A non-null page theme becomes the displayed theme and the blend animates towards 1. A null page theme
 * keeps the last displayed theme while the blend animates back to 0.
 */
@Composable
fun PageThemeTransition() {
    val pageTheme = SolarThemeController.pageTheme

    // A null pageTheme must not clear the displayed theme.
    LaunchedEffect(pageTheme) {
        if (pageTheme != null) SolarThemeController.displayedPageTheme = pageTheme
    }

    // The blend tweens towards 1 while a page theme is set and back to 0 once it is cleared.
    // Interrupting it simply retargets it from its current value.
    val blend by animateFloatAsState(
        targetValue = if (pageTheme != null) 1f else 0f,
        animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Medium),
        label = "pageTheme",
    )
    // SideEffect runs after every successful composition, so the controller receives each animated
    // blend frame.
    SideEffect {
        SolarThemeController.pageThemeBlend = blend
        SolarThemeController.pageTheme = pageTheme
    }
}

/**
 * Drives the palette crossfade ([SolarThemeController.phaseTransitionFrom] /
 * [SolarThemeController.phaseTransitionBlend]) when [SolarThemeController.activePhase] changes.
 *
 * A change between a light and a dark phase, or any change while animations are disabled, switches
 * instantly. Otherwise the outgoing phase is captured and the blend tweens 0 -> 1 to reveal the new one.
 */
@Composable
fun SolarPhaseTransition() {
    val activePhase = SolarThemeController.activePhase
    // The phase last shown, so a phase that is already shown does not animate again.
    val shownRef = remember { mutableStateOf(activePhase) }
    LaunchedEffect(activePhase) {
        val previous = shownRef.value
        shownRef.value = activePhase
        // Same phase as last shown -> nothing to animate.
        if (previous == activePhase) return@LaunchedEffect
        // A light/dark flip cannot be crossfaded, because the color scheme builder itself changes.
        // It snaps with no source phase and a full blend.
        if (previous.isDark != activePhase.isDark || !ValueAnimator.areAnimatorsEnabled()) {
            SolarThemeController.phaseTransitionFrom = null
            SolarThemeController.phaseTransitionBlend = 1f
            return@LaunchedEffect
        }
        // The source phase is set together with a blend of 0, so the first frame shows the
        // outgoing palette unchanged.
        SolarThemeController.phaseTransitionFrom = previous
        SolarThemeController.phaseTransitionBlend = 0f
        // Trace: light phases A to B gives from=A and a blend rising towards 1. If C arrives
        // midway, this effect is cancelled, and the finally block sees activePhase == C, not B, so
        // it leaves the fields alone. The new run then reads previous = B from shownRef and
        // crossfades B to C.
        try {
            // Cancellable (LaunchedEffect cancels this animate if the phase changes again mid-crossfade).
            animate(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Large),
            ) { value, _ -> SolarThemeController.phaseTransitionBlend = value }
        } finally {
            // Reset only if no newer phase has taken over in the meantime.
            if (SolarThemeController.activePhase == activePhase) {
                SolarThemeController.phaseTransitionFrom = null
                SolarThemeController.phaseTransitionBlend = 1f
            }
        }
    }
}

/**
 * Keeps [SolarThemeController] in step with the device location and the clock, and applies the
 * system bar appearance for the active phase.
 */
@Composable
fun SolarThemeRuntime(
    darkTheme: Boolean
) {
    // A single LocalData is kept for as long as this composable stays in the composition. It
    // supplies the last real location when no current one is known.
    val localData = remember { LocalData() }

    val authState = rememberAppLocationManager().state.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    val view = LocalView.current
    var context: Context = LocalContext.current
    var hostActivity: Activity? = null
    // Unwrap the context until the hosting activity is found.
    while (true) {
        if (context is Activity) {
            hostActivity = context
            break
        }
        if (context !is ContextWrapper) break
        context = context.baseContext
    }
    val activePhase = SolarThemeController.activePhase

    // Keyed on the raw coordinates, the effect restarts only when latitude or longitude actually
    // change, not on other location state updates.
    LaunchedEffect(authState.value.currentBestLocation?.latitude, authState.value.currentBestLocation?.longitude) {
        val location = authState.value.currentBestLocation ?: return@LaunchedEffect
        val lat = location.latitude
        val lng = location.longitude
        val observedAt = Instant.now()
        val knownLat = SolarThemeController.latitude
        val knownLng = SolarThemeController.longitude
        if (knownLat != null && knownLng != null) {
            // Only recompute once the location moved more than 25 km from the last one used.
            val dLat = Math.toRadians(lat - knownLat)
            val dLng = Math.toRadians(lng - knownLng)
            val latAr = Math.toRadians(knownLat)
            val latBr = Math.toRadians(lat)
            // This is the haversine term. Example: moving 0.3° of latitude gives about 33 km,
            // which triggers a recompute, while 0.1° (about 11 km) does not.
            val a = sin(dLat / 2).pow(2.0) + cos(latAr) * cos(latBr) * sin(dLng / 2).pow(2.0)
            // Clamping keeps rounding error from pushing the term past 1, where the square root
            // fed into asin would yield NaN.
            val distanceMeters = 6371000.0 * 2 * asin(a.coerceIn(0.0, 1.0).pow(0.5))
            if (distanceMeters > 25_000.0) {
                // The returned instant is discarded here. The call is made only for its effect on
                // the controller.
                SolarThemeController.nextPhaseChange(lat, lng, observedAt)
            }
        } else {
            SolarThemeController.nextPhaseChange(lat, lng, observedAt)
        }
    }

    // Re-check at the next phase change, and at least every 5 minutes.
    LaunchedEffect(Unit) {
        while (isActive) {
            val next = nextThemeChangeTime(localData, authState)
            // Example: a change 90 s away gives 91,000 ms, which stays under the cap. A change 2 h
            // away gives 7,201,000 ms, which is capped to 300,000 ms. A change already past is
            // clamped to 1,000 ms. With no next change, the 6-hour fallback is also capped to 5
            // minutes.
            val delayMs = if (next != null) {
                (next.toEpochMilli() - System.currentTimeMillis() + 1_000L).coerceAtLeast(1_000L)
            } else {
                6 * 60 * 60 * 1000L
            }
            delay(min(delayMs, 5 * 60 * 1000L))
        }
    }

    // Recompute the next phase change whenever the host resumes.
    DisposableEffect(lifecycleOwner) {
        // On resume the next change is recomputed, picking up time spent in the background. The
        // result is ignored.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                nextThemeChangeTime(localData, authState)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed when this leaves composition or when the lifecycle owner
        // changes, and the effect re-registers on the new owner.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    SideEffect {
        val window = hostActivity?.window ?: return@SideEffect
        // Light bars, meaning dark icons, are used only when neither the caller's darkTheme flag
        // nor the active phase is dark.
        val lightBars = !darkTheme && !activePhase.isDark
        WindowCompat.getInsetsController(window, view).apply {
            isAppearanceLightStatusBars = lightBars
            isAppearanceLightNavigationBars = lightBars
        }
    }

}

// Falls back to the last real location when no current one is known.
internal fun nextThemeChangeTime(
    localData: LocalData,
    authState: State<AppLocationState>
): Instant? {
    // Both sources may be null, in which case null coordinates go to sanitizeCoordinates.
    val location = authState.value.currentBestLocation ?: localData.latestRealLocation
    // A single now is read here and passed to both calls, so the sanitized coordinates and the
    // phase lookup use the same instant.
    val now = Instant.now()
    val (latitude, longitude) = sanitizeCoordinates(
        location?.latitude,
        location?.longitude,
        now,
    )
    return SolarThemeController.nextPhaseChange(latitude, longitude, now)
}
