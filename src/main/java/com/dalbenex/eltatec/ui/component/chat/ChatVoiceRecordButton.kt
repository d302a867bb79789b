/*
 * Runs a hold-to-talk microphone button for chat: pressing starts an on-device speech take and
 * releasing stops it, then hands the transcription result to the caller. One gesture loop drives
 * everything. A press waits one frame, takes the call microphone, and starts a VoiceTake, whose
 * onStarted callback turns on the glow and arms an optional time limit. A release either stops the
 * take and awaits its result or cancels it, then clears chatViewModel.isRecordingVoice through
 * stopVoiceRecording. Remembered Compose state (language, isPressed, busy, take, recording,
 * lightLevel) is shared between the gesture coroutine, the launched animation jobs and the drawn
 * layers, and a failed take shakes the button.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset
import androidx.compose.ui.unit.sp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.voice.OnDeviceSpeech
import com.dalbenex.eltatec.ui.component.common.voice.VoiceLanguageMenuItems
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback
import com.dalbenex.eltatec.ui.component.common.voice.VoiceTake
import com.dalbenex.eltatec.ui.component.common.voice.VoiceTakeResult
import com.dalbenex.eltatec.ui.component.common.voice.downloadLanguage
import com.dalbenex.eltatec.ui.component.common.voice.hasLanguageChoices
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.HdrAccentLease
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.scaleLuminance
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.performHaptic
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Draws three stacked layers: an optional blurred glow, the gesture surface with its light fill
 * and status text, and a language label with a picker. When no language is installed, a press
 * downloads the default language instead of recording.
 */
@Composable
fun ChatVoiceRecordButton(
    languages: List<String>,
    gradient: ChatGradientStyle,
    chatViewModel: ChatViewModel,
    holdCallMicrophone: (Boolean) -> Unit,
    onTranscribed: (VoiceTakeResult) -> Unit,
    modifier: Modifier = Modifier,
) {
    // On-device speech recognition needs API 33+
    if (Build.VERSION.SDK_INT < 33) return

    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on languages, so a new list re-runs the selection and drops any choice made in the
    // menu. Null means no saved or installed language matches, which switches the press into
    // download mode.
    var language by remember(languages) { mutableStateOf(OnDeviceSpeech.selectInstalled(ChatVoiceLanguage.loadVoiceLanguage(ctx), languages)) }
    var isPressed by remember { mutableStateOf(false) }
    // True only while an awaited t.stop() is running; it blocks new takes and shows the loading
    // text.
    var busy by remember { mutableStateOf(false) }
    var take by remember { mutableStateOf<VoiceTake?>(null) }
    // Set only from VoiceTake's onStarted callback, so it means capture actually began, not just
    // that a press happened.
    var recording by remember { mutableStateOf(false) }

    // Range 0 to 1, read by both the glow scale and the fill alpha, so one animation drives both
    // layers.
    val lightLevel = remember { Animatable(0f) }
    var glowVisible by remember { mutableStateOf(false) }
    var langMenuOpen by remember { mutableStateOf(false) }

    // Holds the time-limit job so a release or dispose can cancel it before it fires.
    val shakeCapJob = remember { mutableStateOf<Job?>(null) }
    val shakeAnim = remember { Animatable(0f) }
    // Incremented once by every shakeButton call.
    val microphoneCue = remember { mutableIntStateOf(0) }
    // The gesture loop is keyed only on languages and outlives recompositions, so it must read
    // these holders to call the latest callbacks.
    val currentOnMicrophoneStateChanged by rememberUpdatedState(holdCallMicrophone)
    val currentOnTranscribed by rememberUpdatedState(onTranscribed)

    // ORing 0xFF000000 forces the second gradient colour to full opacity, and the lerp keeps a
    // quarter of that colour mixed with three quarters white.
    val rawVoiceColor = remember(gradient) { lerp(Color.White, Color(gradient.rgbColors[1].toLong() or 0xFF000000L), 0.25f) }
    val hdr = Build.VERSION.SDK_INT >= 34
    // Level the light snaps to on touch, before the grow animation to 1 that starts with capture.
    val touchLight = if (hdr) 1f else 0.4f
    HdrAccentLease(hdr && glowVisible)
    val isDark = SolarThemeController.activePhase.isDark
    // Null below API 34, so the fill falls back to rawVoiceColor; on HDR it brightens 1.5× in dark
    // phases and 3× in light ones.
    val voiceColor = remember(rawVoiceColor, hdr, isDark) { if (hdr) scaleLuminance(if (isDark) 1.5f else 3f, rawVoiceColor) else null }

    // Recomputed on every recomposition; it stays null whenever a language is selected, so
    // download UI and labels only appear with no language.
    val pendingDownload = if (language == null) OnDeviceSpeech.findDefaultDownloadable() else null

    // Runs once on entry: if no recognition languages are known, the default one is fetched ahead
    // so the first press is less likely to wait.
    LaunchedEffect(Unit) { if (OnDeviceSpeech.languages.isNullOrEmpty()) OnDeviceSpeech.findDefaultDownloadable()?.let { OnDeviceSpeech.downloadAhead(ctx, it) } }
    // If the button leaves composition mid-recording, this cancels the limit timer and the take
    // and releases the microphone, so the view-model flag is not left set.
    DisposableEffect(Unit) {
        onDispose {
            shakeCapJob.value?.cancel()
            take?.cancel()
            if (chatViewModel.isRecordingVoice) {
                chatViewModel.isRecordingVoice = false
                currentOnMicrophoneStateChanged(false)
            }
        }
    }

    val shape = createSquircleShape(FcSpacing.tight)
    val voiceDescription = stringResource(R.string.screen_assist_communication__hold_to_talk)

    Box(modifier.graphicsLayer { translationX = shakeAnim.value }) {
        // The glow exists only while capture is live. The press hides it, and the onStarted
        // callback shows it again.
        if (glowVisible) {
            Box(
                modifier = Modifier.fillMaxSize()
                    .layout { measurable, constraints ->
                        val p = PaddingSize.roundToPx()
                        // Measures the glow 2 × PaddingSize larger on each axis; the oversized
                        // layout is centred over the button. The padding below shrinks the coloured shape back to button
                        // size, so the blur spreads into a 16dp margin on every side instead of
                        // being clipped.
                        val placeable = measurable.measure(constraints.offset(horizontal = p * 2, vertical = p * 2))
                        layout(placeable.width, placeable.height) { placeable.place(0, 0) }
                    }
                    .graphicsLayer { scaleX = lightLevel.value; scaleY = lightLevel.value }
                    .blur(8.dp, BlurredEdgeTreatment.Unbounded)
                    .padding(PaddingSize)
                    .background(rawVoiceColor, shape),
            )
        }

        Box(
            modifier = Modifier.fillMaxSize()
                .clip(shape)
                .background(ChatAppearance.inputSurface)
                .pointerInput(languages) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets a press register even when another
                        // handler already consumed the down event.
                        awaitFirstDown(requireUnconsumed = false)
                        // Guards against a second down before the release has been handled.
                        if (!isPressed) {
                            isPressed = true
                            val locale = language
                            if (locale == null) {
                                OnDeviceSpeech.findDefaultDownloadable()?.let { lang ->
                                    downloadLanguage(ctx, lang) { language = it }
                                }
                            } else if (!busy && take == null) {
                                // Set before the one-frame wait, so a release during that frame
                                // takes the recordingNow branch and clears it again.
                                chatViewModel.isRecordingVoice = true
                                VoicePlayback.stopIfActive()
                                SemanticInterfaceSounds.play(ctx, InterfaceSoundCue.ToggleOn)
                                glowVisible = false
                                scope.launch { lightLevel.snapTo(touchLight) }
                                scope.launch {
                                    // Yields one frame. If the finger already lifted, the
                                    // microphone is never requested and the flag is cleared.
                                    withFrameNanos {}
                                    if (!isPressed) { stopVoiceRecording(chatViewModel, currentOnMicrophoneStateChanged); return@launch }
                                    currentOnMicrophoneStateChanged(true)
                                    // Called once capture is running; arms the optional time limit.
                                    val next: (Double?) -> Unit = { limit ->
                                        recording = true
                                        glowVisible = true
                                        scope.launch { lightLevel.animateTo(1f, FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small)) }
                                        if (limit != null) {
                                            shakeCapJob.value = scope.launch {
                                                // Limit is in seconds; for example, 12.5 becomes
                                                // 12500 ms. When it fires, capture ends while the
                                                // finger may still be down, and the error haptic
                                                // signals the cutoff.
                                                delay((limit * 1000).toLong())
                                                take?.capturing = false
                                                performHaptic(ctx, FcHapticFeedback.Error)
                                            }
                                        }
                                    }
                                    // Recording files go under cacheDir/voice. start() returns
                                    // false when the take could not begin.
                                    val t = VoiceTake(ctx, locale, File(ctx.cacheDir, "voice"), onStarted = next)
                                    take = t
                                    if (!t.start()) {
                                        take = null
                                        stopVoiceRecording(chatViewModel, currentOnMicrophoneStateChanged)
                                        // The shake fires here only when the finger is already up,
                                        // which means the release path has already run.
                                        if (!isPressed) shakeButton(scope, microphoneCue, shakeAnim)
                                    }
                                }
                            }
                        }
                        // A cancelled gesture is treated like a lift, so scrolling away also ends
                        // the take.
                        waitForUpOrCancellation()
                        if (isPressed) {
                            isPressed = false
                            shakeCapJob.value?.cancel()
                            val t = take
                            // Reads the view-model flag rather than recording, because the flag is
                            // already true before onStarted has fired.
                            val recordingNow = chatViewModel.isRecordingVoice
                            if (recordingNow) {
                                SemanticInterfaceSounds.play(ctx, InterfaceSoundCue.ToggleOff)
                                scope.launch {
                                    lightLevel.animateTo(0f, FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small))
                                    // Skips hiding the glow if a new press began during the
                                    // 0-bound fade.
                                    if (!isPressed) glowVisible = false
                                }
                                // Only a take that reached onStarted is stopped for a result.
                                // Otherwise it is cancelled without producing one.
                                if (t != null && recording) {
                                    busy = true
                                    scope.launch {
                                        // stop() suspends until the take resolves. A null result
                                        // with failed set shakes the button and delivers nothing.
                                        val result = t.stop()
                                        take = null
                                        recording = false
                                        busy = false
                                        stopVoiceRecording(chatViewModel, currentOnMicrophoneStateChanged)
                                        if (t.failed) shakeButton(scope, microphoneCue, shakeAnim)
                                        if (result != null) currentOnTranscribed(result)
                                    }
                                } else {
                                    // failed is read before cancel(), so the cancel does not
                                    // affect whether the shake runs.
                                    val failed = t?.failed == true
                                    t?.cancel()
                                    take = null
                                    recording = false
                                    stopVoiceRecording(chatViewModel, currentOnMicrophoneStateChanged)
                                    if (failed) shakeButton(scope, microphoneCue, shakeAnim)
                                }
                            }
                        }
                    }
                }
                .semantics {
                    contentDescription = voiceDescription
                    // Polite live-region mode lets accessibility services announce changes while
                    // recording without interrupting.
                    if (recording) liveRegion = LiveRegionMode.Polite
                },
            contentAlignment = Alignment.Center,
        ) {
            // The fill's alpha follows lightLevel, and it switches to the HDR-brightened colour
            // only while the glow is visible.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = lightLevel.value }
                    .background(if (glowVisible && voiceColor != null) voiceColor else rawVoiceColor),
            )
            // Loading shows while a stop is resolving, or while the pending default language is
            // the one OnDeviceSpeech is currently downloading.
            if (busy || (pendingDownload != null && OnDeviceSpeech.downloading == pendingDownload)) {
                Text(
                    text = stringResource(R.string.loading_loading_ellipsis),
                    color = ChatAppearance.secondary,
                    style = MaterialTheme.typography.bodyLarge,
                )
            } else if (!recording && !isPressed) {
                // Names the language a press would download; otherwise a generic prompt is shown.
                val label = pendingDownload?.let { stringResource(R.string.chat_voice_local, OnDeviceSpeech.displayNameOf(it)) }
                    ?: stringResource(R.string.chat_voice_speak_load)
                Text(
                    text = label,
                    modifier = Modifier.padding(horizontal = FcSpacing.tight),
                    color = ChatAppearance.secondary,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    fontSize = 17.sp,
                )
            }
        }
        // The language label is hidden during any press, capture or stop, so the menu cannot
        // change language mid-take.
        if (!recording && !busy && !isPressed) {
            (language ?: pendingDownload)?.let { active ->
                Box(Modifier.align(Alignment.BottomCenter)) {
                    Text(
                        text = OnDeviceSpeech.displayNameOf(active),
                        modifier = Modifier
                            .then(if (hasLanguageChoices) Modifier.clickable { langMenuOpen = true } else Modifier)
                            .padding(horizontal = FcSpacing.tight, vertical = 4.dp),
                        color = ChatAppearance.secondary,
                        fontSize = 11.sp,
                    )
                    FcDropdownMenu(
                        expanded = langMenuOpen,
                        onDismissRequest = { langMenuOpen = false },
                        containerColor = ChatAppearance.menuSurface,
                    ) {
                        // The chosen tag replaces language for this composition only until
                        // languages changes, because remember(languages) then recomputes it.
                        VoiceLanguageMenuItems(language, Color.White.copy(alpha = 0.8f), { langMenuOpen = false }) { tag -> language = tag }
                    }
                }
            }
        }
    }
}

/**
 * Margin on every side used by the glow layout; the glow is measured 2 × PaddingSize larger on
 * each axis.
 */
val PaddingSize: Dp = 16.dp

/**
 * Clears the shared flag before notifying the caller, so the callback already sees recording as
 * off.
 */
private fun stopVoiceRecording(chatViewModel: ChatViewModel, onMicrophoneStateChanged: (Boolean) -> Unit) { chatViewModel.isRecordingVoice = false; onMicrophoneStateChanged(false) }

/**
 * Runs six 40 ms tweens in sequence (about 240 ms), swinging the button ±8, ±6, then −3 before
 * settling at 0 offset.
 */
private fun shakeButton(scope: CoroutineScope, shakes: MutableIntState, shakeAnim: Animatable<Float, AnimationVector1D>) {
    shakes.intValue++
    scope.launch {
        listOf(-8f, 8f, -6f, 6f, -3f, 0f).forEach { shakeAnim.animateTo(it, tween(40)) }
    }
}
