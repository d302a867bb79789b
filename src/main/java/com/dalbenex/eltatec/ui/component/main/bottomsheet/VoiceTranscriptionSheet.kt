package com.dalbenex.eltatec.ui.component.main.bottomsheet

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.chat.ChatVoiceLanguage
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.voice.OnDeviceSpeech
import com.dalbenex.eltatec.ui.component.common.voice.VoiceLanguageMenuItems
import com.dalbenex.eltatec.ui.component.common.voice.hasLanguageChoices
import com.dalbenex.eltatec.ui.component.common.voice.VoiceGuideline
import com.dalbenex.eltatec.ui.component.common.voice.VoiceParagraph
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback
import com.dalbenex.eltatec.ui.component.common.voice.VoiceSentence
import com.dalbenex.eltatec.ui.component.common.voice.VoiceTake
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.utils.PermissionType
import com.dalbenex.eltatec.ui.component.theme.FcColors
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.TimeoutCancellationException

/** Where a take of the voice sheet stands. */
enum class TakePhase { Idle, Starting, Recording, Stopping }

/** Space kept on each side of the voice guideline that runs beside the transcript. */
@get:JvmName("getGuidelineGutter")
val GuidelineGutter: Dp = 8.dp

/** Text style of transcript rows and their placeholders. */
@Composable
fun transcriptStyle(): TextStyle = MaterialTheme.typography.bodyLarge.copy(color = FcColors.contentText)

/**
 * Sheet that records a voice take in stretches through [VoiceTake], shows the recognized text as
 * editable rows and hands the joined recording with its sentences to [onTranscribe]. [height] is
 * kept free under the controls; nothing records while [editable] is false. Without a take,
 * [onPrimaryClick] decides whether the sheet closes; [form] and [trailing] are the host's rows
 * before and after the transcript.
 */
@JvmName("VoiceTranscriptionSheet_6tH46W4")
@Composable
fun VoiceTranscriptionSheet(
    height: Dp,
    editable: Boolean,
    onDismiss: () -> Unit,
    accent: Color,
    isEditing: Boolean = false,
    form: (@Composable () -> Unit)? = null,
    trailing: (@Composable (Boolean) -> Unit)? = null,
    onClearForm: (() -> Unit)? = null,
    onPrimaryClick: (() -> Boolean)? = null,
    onTranscribe: suspend (File, Double, List<VoiceSentence>) -> Boolean,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val activity = context as? MainActivity
    val directory = remember { File(context.cacheDir, "voice") }
    val paragraphs = remember { mutableStateListOf<VoiceParagraph>() }
    val stretches = remember { mutableListOf<File>() }
    val liveEdits = remember { mutableStateMapOf<Int, String>() }
    val take = remember { mutableStateOf<VoiceTake?>(null) }
    val joined = remember { mutableStateOf<File?>(null) }
    val live = remember { mutableStateOf<List<VoiceSentence>>(emptyList()) }
    val unsettled = remember { mutableStateOf("") }
    val recorded = remember { mutableStateOf(0.0) }
    val level = remember { mutableFloatStateOf(0f) }
    val phase = remember { mutableStateOf(TakePhase.Idle) }
    val uploading = remember { mutableStateOf(false) }
    val languageMenu = remember { mutableStateOf(false) }
    val language = remember {
        mutableStateOf(OnDeviceSpeech.selectInstalled(ChatVoiceLanguage.loadVoiceLanguage(context), OnDeviceSpeech.languages.orEmpty()))
    }
    val voiceEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    // A grant starts the take the click asked for.
    lateinit var permissionLauncher: ManagedActivityResultLauncher<String, Boolean>
    permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startTakeIfPermitted(context, permissionLauncher, level, language, take, languageMenu, phase, live, unsettled, liveEdits, activity, directory, voiceEnabled)
        }
    }
    DisposableEffect(
        Unit,
        effect = VoiceTranscriptionDisposeEffect(stretches, paragraphs, liveEdits, take, joined, live, unsettled, recorded, level, phase),
    )
    val recording = phase.value != TakePhase.Idle
    val playing = VoicePlayback.current?.key?.takeIf { it.startsWith("transcript:") }

    Column(Modifier.fillMaxWidth().padding(horizontal = GuidelineGutter)) {
        LazyColumn(
            Modifier.weight(1f, fill = false).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = VoiceTranscriptionLazyListBuilder(
                form, paragraphs, trailing, playing, accent, live, recorded, joined, recording || uploading.value,
                liveEdits, unsettled, take,
            ),
        )
        VoiceWaveform(phase.value == TakePhase.Recording, 48.dp, Modifier.fillMaxWidth())
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            val idle = !uploading.value && phase.value != TakePhase.Stopping
            val clear = VoiceTranscriptionClearAction(
                context, focusManager, onClearForm ?: {}, stretches, paragraphs, liveEdits, take, joined,
                live, unsettled, recorded, level, phase,
            )
            SheetDisc(Icons.Rounded.DeleteOutline, stringResource(R.string.delete)) {
                if (!uploading.value && (paragraphs.isNotEmpty() || recording || isEditing)) clear()
            }
            SheetDisc(
                if (recording) Icons.Rounded.MicOff else Icons.Rounded.Mic,
                language.value?.let { OnDeviceSpeech.displayNameOf(it) }.orEmpty(),
            ) {
                if (editable && idle) {
                    VoiceTranscriptionToggleAction(
                        playing, recording, scope,
                        if (language.value == null) OnDeviceSpeech.findDefaultDownloadable() else null,
                        context, paragraphs, stretches, directory, liveEdits, take, phase, level, recorded, joined, live,
                        unsettled, language, voiceEnabled, activity, permissionLauncher, languageMenu,
                    ).invoke()
                }
            }
            if (hasLanguageChoices) {
                Box {
                    TextButton(onClick = { languageMenu.value = true }, enabled = !uploading.value) {
                        Text(language.value?.let { OnDeviceSpeech.displayNameOf(it) }.orEmpty(), color = accent)
                    }
                    FcDropdownMenu(expanded = languageMenu.value, onDismissRequest = { languageMenu.value = false }) {
                        VoiceLanguageMenuItems(
                            selected = language.value,
                            tint = FcColors.contentText,
                            close = { languageMenu.value = false },
                            onChoose = VoiceLanguageSelectHandler2(
                                context, scope, language, paragraphs, stretches, languageMenu, liveEdits, take, phase,
                                recorded, joined, level, live, voiceEnabled, activity, permissionLauncher, directory, unsettled,
                            ),
                        )
                    }
                }
            }
            val handOverTrigger = HandOverTrigger(
                context, focusManager, scope, uploading, paragraphs, onPrimaryClick, onDismiss, onTranscribe, take,
                stretches, directory, liveEdits, phase, level, recorded, joined, live, unsettled,
            )
            SheetDisc(Icons.Rounded.Check, stringResource(R.string.action_send)) { if (idle) handOverTrigger() }
        }
        Spacer(Modifier.height(height))
    }
}

/**
 * A sentence of the take still being recorded, placed after the [recorded] part; edits are kept in
 * [liveEdits] until the stretch ends, and it has no audio to play yet.
 */
@Composable
internal fun LazyItemScope.RecognizedItemRow(
    index: Int,
    sentence: VoiceSentence,
    liveEdits: SnapshotStateMap<Int, String>,
    accent: Color,
    recorded: MutableState<Double>,
) {
    val shown = VoiceSentence(recorded.value + sentence.start, recorded.value + sentence.end, liveEdits[index] ?: sentence.text)
    TranscriptRow(shown, "live:$index", null, null, null, accent, LiveEditSetter(liveEdits, index))
}

/** A round control of the voice sheet: [icon] on a disc, [label] under it. */
@Composable
fun SheetDisc(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(48.dp).clip(CircleShape).background(FcColors.contentText.copy(alpha = 0.08f)).clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = label, tint = FcColors.contentText)
        }
        Text(label, style = MaterialTheme.typography.labelSmall, color = FcColors.contentText)
    }
}

/**
 * One transcript row: the editable text and, where [audioUrl] is given, a tap on the row's gutter
 * plays its span (to [trailingEnd] when given, else to the sentence end) or stops it when it is the
 * [current] row.
 */
@JvmName("TranscriptRow_V_9fs2A")
@Composable
fun TranscriptRow(
    sentence: VoiceSentence,
    rowKey: String,
    current: String?,
    audioUrl: String?,
    trailingEnd: Double?,
    accent: Color,
    onTextChange: (String) -> Unit,
) {
    val context = LocalContext.current
    val playing = current == rowKey
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        VoiceGuideline(
            color = accent,
            level = null,
            modifier = Modifier
                .width(24.dp)
                .height(24.dp)
                .clickable(enabled = audioUrl != null) { SheetCallbackAction(audioUrl, context, playing, rowKey, sentence, trailingEnd).invoke() },
            active = playing,
        )
        BasicTextField(
            value = sentence.text,
            onValueChange = onTextChange,
            modifier = Modifier.weight(1f),
            textStyle = transcriptStyle(),
            cursorBrush = SolidColor(accent),
        )
    }
}

/**
 * Starts a take in [language] when the microphone may be used; otherwise asks for the permission
 * (through the activity's explanation first when the system wants one) and starts nothing.
 */
fun startTakeIfPermitted(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    level: MutableFloatState,
    language: MutableState<String?>,
    take: MutableState<VoiceTake?>,
    languageMenu: MutableState<Boolean>,
    phase: MutableState<TakePhase>,
    live: MutableState<List<VoiceSentence>>,
    unsettled: MutableState<String>,
    liveEdits: SnapshotStateMap<Int, String>,
    activity: MainActivity?,
    directory: File,
    voiceEnabled: Boolean,
) {
    languageMenu.value = false
    val tag = language.value
    if (!voiceEnabled || tag == null || take.value != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        if (activity != null && activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            activity.showPermissionDialogInCompose(PermissionType.RECORD_AUDIO)
        } else {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
        return
    }
    VoicePlayback.stopIfActive()
    liveEdits.clear()
    live.value = emptyList()
    unsettled.value = ""
    phase.value = TakePhase.Starting
    val started = VoiceTake(
        context, tag, directory,
        onTranscript = TranscriptionStateUpdater(live, unsettled),
        onLevel = { level.floatValue = it },
        onStarted = { if (take.value != null) phase.value = TakePhase.Recording },
    )
    take.value = started
    if (!started.start()) {
        take.value = null
        phase.value = TakePhase.Idle
    }
}

/**
 * Switches a running take to the newly chosen [language]: the stretch recorded so far is ended in
 * the old language and a new take starts in the new one. Without a running take nothing starts.
 */
internal suspend fun applyVoiceLanguage(
    paragraphs: SnapshotStateList<VoiceParagraph>,
    stretches: MutableList<File>,
    languageMenu: MutableState<Boolean>,
    liveEdits: SnapshotStateMap<Int, String>,
    take: MutableState<VoiceTake?>,
    phase: MutableState<TakePhase>,
    recorded: MutableState<Double>,
    joined: MutableState<File?>,
    level: MutableFloatState,
    live: MutableState<List<VoiceSentence>>,
    voiceEnabled: Boolean,
    context: Context,
    activity: MainActivity?,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    directory: File,
    language: MutableState<String?>,
    unsettled: MutableState<String>,
) {
    languageMenu.value = false
    if (take.value == null) return
    endStretch(paragraphs, stretches, directory, liveEdits, take, phase, level, recorded, joined, live, unsettled)
    startTakeIfPermitted(context, permissionLauncher, level, language, take, languageMenu, phase, live, unsettled, liveEdits, activity, directory, voiceEnabled)
}

/**
 * Stops the running take and folds it into the transcript: its sentences, with the edits made
 * while it ran, become paragraphs placed after what was recorded before, and its file joins the
 * earlier stretches into one recording.
 */
internal suspend fun captureStretch(
    paragraphs: SnapshotStateList<VoiceParagraph>,
    stretches: MutableList<File>,
    directory: File,
    liveEdits: SnapshotStateMap<Int, String>,
    take: MutableState<VoiceTake?>,
    phase: MutableState<TakePhase>,
    level: MutableFloatState,
    recorded: MutableState<Double>,
    joined: MutableState<File?>,
    live: MutableState<List<VoiceSentence>>,
    unsettled: MutableState<String>,
) {
    val running = take.value ?: return
    phase.value = TakePhase.Stopping
    val result = try {
        running.stop()
    } catch (e: TimeoutCancellationException) {
        null
    }
    take.value = null
    level.floatValue = 0f
    if (result != null) {
        val offset = recorded.value
        result.sentences.forEachIndexed { index, sentence ->
            val edit = liveEdits[index]
            paragraphs += VoiceParagraph(
                VoiceSentence(offset + sentence.start, offset + sentence.end, edit ?: sentence.text),
                edit != null,
            )
        }
        stretches += result.file
        joined.value = joinStretches(stretches, directory)
        recorded.value = offset + result.duration
    }
    liveEdits.clear()
    live.value = emptyList()
    unsettled.value = ""
    phase.value = TakePhase.Idle
}

/**
 * Ends the stretch the user is recording. A take that never began capturing is cancelled rather
 * than stopped.
 */
internal suspend fun endStretch(
    paragraphs: SnapshotStateList<VoiceParagraph>,
    stretches: MutableList<File>,
    directory: File,
    liveEdits: SnapshotStateMap<Int, String>,
    take: MutableState<VoiceTake?>,
    phase: MutableState<TakePhase>,
    level: MutableFloatState,
    recorded: MutableState<Double>,
    joined: MutableState<File?>,
    live: MutableState<List<VoiceSentence>>,
    unsettled: MutableState<String>,
) {
    if (phase.value == TakePhase.Starting) {
        take.value?.cancel()
        take.value = null
        level.floatValue = 0f
        phase.value = TakePhase.Idle
        return
    }
    captureStretch(paragraphs, stretches, directory, liveEdits, take, phase, level, recorded, joined, live, unsettled)
}

/** Drops the take, its stretches and the transcript, so the sheet starts empty. */
internal fun resetTranscription(
    stretches: MutableList<File>,
    paragraphs: SnapshotStateList<VoiceParagraph>,
    liveEdits: SnapshotStateMap<Int, String>,
    take: MutableState<VoiceTake?>,
    joined: MutableState<File?>,
    live: MutableState<List<VoiceSentence>>,
    unsettled: MutableState<String>,
    recorded: MutableState<Double>,
    level: MutableFloatState,
    phase: MutableState<TakePhase>,
) {
    take.value?.cancel()
    take.value = null
    stretches.clear()
    paragraphs.clear()
    liveEdits.clear()
    joined.value = null
    live.value = emptyList()
    unsettled.value = ""
    recorded.value = 0.0
    level.floatValue = 0f
    phase.value = TakePhase.Idle
}

/**
 * One recording of all [stretches] in order: a single stretch is itself, several are copied one
 * after the other into a new .m4a, each starting where the one before ended.
 */
private fun joinStretches(stretches: List<File>, directory: File): File? {
    stretches.singleOrNull()?.let { return it }
    if (stretches.isEmpty()) return null
    val out = File(directory, "voice-joined-${System.currentTimeMillis()}.m4a")
    val muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    val buffer = ByteBuffer.allocate(1 shl 20)
    val info = MediaCodec.BufferInfo()
    var track = -1
    var offsetUs = 0L
    try {
        for (part in stretches) {
            val extractor = MediaExtractor()
            try {
            extractor.setDataSource(part.path)
            val index = (0 until extractor.trackCount).first {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            }
            extractor.selectTrack(index)
            if (track < 0) {
                track = muxer.addTrack(extractor.getTrackFormat(index))
                muxer.start()
            }
            var lastUs = 0L
            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                lastUs = extractor.sampleTime
                info.set(0, size, offsetUs + lastUs, extractor.sampleFlags)
                muxer.writeSampleData(track, buffer, info)
                extractor.advance()
            }
            // The next stretch begins one AAC frame (1024 samples) after this one's last sample.
            offsetUs += lastUs + 1024L * 1_000_000L / VoiceTake.SAMPLE_RATE
            } finally {
                extractor.release()
            }
        }
        muxer.stop()
    } finally {
        muxer.release()
    }
    return out
}

/** Colours of the waveform strands, one a strand. */
internal val StrandPalette = listOf(
    Color(0xFF7C5CFF), Color(0xFF3FA9F5), Color(0xFF35C99B), Color(0xFFFFB347), Color(0xFFFF6F91),
)

/** Alpha of the glow each strand casts at full envelope. */
internal const val GlowStrength = 0.18f

/** The strand colour for [index], wrapping round the palette. */
internal fun colorAt(index: Int): Color = StrandPalette[index.mod(StrandPalette.size)]

/** Gate of everything the waveform draws: it fades in over the first tenth of the envelope. */
internal fun envelopeAlpha(frame: VoiceWaveformMotion.Frame): Float = (frame.envelope / 0.1f).coerceIn(0f, 1f)

/** A band of [thickness] along the middle line, with round ends. */
internal fun buildEnvelopePath(thickness: Float, halfHeight: Float, width: Float): Path = Path().apply {
    addRoundRect(
        RoundRect(0f, halfHeight - thickness / 2, width, halfHeight + thickness / 2, CornerRadius(thickness / 2)),
    )
}

/**
 * One path a strand across the width: a wave and its overtone, drifting with the frame's clock,
 * swelling with the envelope and meeting the middle line at both ends.
 */
internal fun buildStrandPaths(scope: DrawScope, frame: VoiceWaveformMotion.Frame): List<Path> {
    val width = scope.size.width
    val middle = scope.size.height / 2
    val steps = 48
    return VoiceWaveformMotion.strands.map { strand ->
        Path().apply {
            for (step in 0..steps) {
                val x = step / steps.toFloat()
                val taper = sin(PI * x).toFloat()
                val wave = sin(2 * PI * strand.frequency * x + strand.drift * frame.clock + strand.offset) +
                    0.35 * sin(2 * PI * strand.overtone * x + strand.overtoneDrift * frame.clock)
                val swell = 0.75 + 0.25 * sin(strand.swellRate * frame.clock + strand.offset)
                val y = middle - (middle * frame.envelope * strand.weight * taper * swell * wave / 1.35).toFloat()
                if (step == 0) moveTo(0f, y) else lineTo(x * width, y)
            }
        }
    }
}

/**
 * The recording waveform, [size] high: its strands swell in while [active] and settle back to rest
 * after, one frame at a time.
 */
@JvmName("VoiceWaveform_Yg0u72Q")
@Composable
fun VoiceWaveform(active: Boolean, size: Dp, modifier: Modifier) {
    val motion = remember { VoiceWaveformMotion() }
    val frameState = remember { mutableStateOf<Any?>(VoiceWaveformMotion.Frame(0f, 0f, 0f, true)) }
    val mix = animateFloatAsState(if (active) 1f else 0f, label = "voiceWaveformMix")
    LaunchedEffect(active) {
        val onFrame = TimeListOrWaveformFrame(motion, active, mix, frameState)
        do {
            withFrameNanos { onFrame(it) }
        } while (active || !(frameState.value as VoiceWaveformMotion.Frame).isAtRest)
    }
    Canvas(modifier.height(size)) {
        SheetStateLambda(frameState, 6)(this)
        WaveformCanvasDrawer(BlendMode.SrcOver, 0, frameState)(this)
        WaveformCanvasDrawer(BlendMode.Plus, 1, frameState)(this)
        SheetStateLambda(frameState, 7)(this)
    }
}
