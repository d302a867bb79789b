/*
 * Draws an animated two-eye face that reacts to taps, notices and speech from BaristaSpeaker, with
 * a caption that is either the current word under the face or a scrolling sentence beside it.
 * BaristaView keeps the eye shapes as animatables plus awake, talking, listening and menu flags.
 * wake and rest move the face between alert and sleepy, and a shared generation counter lets only
 * the newest delayed step finish. A tap pokes the face or opens a menu of requests, and each
 * request goes through perform. drawEye and drawSparkle paint the Canvas, and BaristaSentence
 * renders the current line with its spoken part solid.
 */
package com.dalbenex.eltatec.ui.component.common.barista

import android.animation.ValueAnimator
import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.times
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.MasterMode
import com.dalbenex.eltatec.ui.component.common.media.LocalSpeechOutput
import com.dalbenex.eltatec.ui.component.common.media.SpeechData
import com.dalbenex.eltatec.ui.component.common.media.SystemSpeechOutput
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.HdrAccent
import com.dalbenex.eltatec.ui.component.theme.HdrAccentLease
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.performHaptic
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * Speaking-line text: the spoken prefix holds solid [color] and the unspoken
 * remainder sits at half alpha, split at the spoken-word boundary. The text scrolls
 * upward so the line being spoken stays inside a two-line window; a new sentence
 * snaps to its position, a move within the same sentence uses the small spring.
 * @param width Width the sentence wraps to.
 */
@Composable
@JvmName("BaristaSentence")
fun BaristaSentence(line: String, width: Dp, color: Color) {
    val density = LocalDensity.current
    // Keyed on line, so the word offsets are rebuilt only when a new sentence arrives, not on
    // every spoken word.
    val lyric = remember(line) { BaristaLyric(line) }
    val spoken = BaristaSpeaker.spokenLength
    // spokenLength is used as an index into lyric.offsets and clamped to a valid index, then to
    // the text length, so both substrings stay in range. Example: offsets [0, 4, 10] with
    // spokenLength 5 clamps to index 2, giving boundary 10.
    val boundary = lyric.offsets[spoken.coerceIn(0, lyric.offsets.size - 1)].coerceAtMost(lyric.text.length)
    val text = buildAnnotatedString {
        withStyle(SpanStyle(color = color)) {
            // Locale.ROOT keeps the uppercasing the same on every device locale; each half is
            // uppercased separately, so the colour split stays at the word boundary.
            append(lyric.text.substring(0, boundary).uppercase(Locale.ROOT))
        }
        withStyle(SpanStyle(color = color.copy(alpha = 0.5f))) {
            append(lyric.text.substring(boundary).uppercase(Locale.ROOT))
        }
    }
    // Filled by onTextLayout; it is null on the first composition, so the window height and scroll
    // fall back to their defaults until the text has been measured.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val offset = remember { Animatable(0f) }
    // Starts empty so the first line seen counts as a new sentence and snaps instead of scrolling
    // from zero.
    val shownLine = remember { mutableStateOf("") }

    val oneLine = with(density) { scaledDimension(32.dp).toPx() }
    val maskFade = with(density) { scaledDimension(6.dp).toPx() }
    val measured = layout.value?.takeIf { it.lineCount > 0 }
    // Window height: the first two laid-out lines, or the default until layout exists.
    val baseline = measured?.let {
        it.getLineBottom(minOf(1, it.lineCount - 1)) - it.getLineTop(0)
    } ?: oneLine
    // Scroll so the line before the one being spoken sits at the top.
    val boundaryOffset = measured?.let {
        val boundaryLine = if (boundary <= 0) {
            0
        } else {
            it.getLineForOffset(boundary - 1)
        }
        it.getLineTop(maxOf(0, boundaryLine - 1)) - it.getLineTop(0)
    } ?: 0f

    // True when the text ends more than half a pixel below the window bottom; the tolerance keeps
    // float rounding from showing a bottom fade on text that fits.
    val moreBelow = measured != null &&
        measured.getLineBottom(measured.lineCount - 1) - measured.getLineTop(0) > boundaryOffset + baseline + 0.5f
    // Keyed on both the target and the line, so it runs when either one changes; snapping on a new
    // sentence avoids scrolling from where the previous sentence left off.
    LaunchedEffect(boundaryOffset, line) {
        val newSentence = shownLine.value != line
        shownLine.value = line
        val target = boundaryOffset
        if (newSentence) offset.snapTo(target) else offset.animateTo(target, FcMotion.springSpecWithDefaults(FcMotion.Movement.Small))
    }
    // Shows the top fade as soon as the text has scrolled at all.
    val moreAbove by animateFloatAsState(
        targetValue = if (offset.value > 0f) 1f else 0f,
        animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small),
        label = "baristaCaptionTopFade"
    )
    val moreBelowFade by animateFloatAsState(
        targetValue = if (moreBelow) 1f else 0f,
        animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small),
        label = "baristaCaptionBottomFade"
    )

    // Fades the whole caption out when speech stops, while the last text stays laid out
    // underneath.
    val opacity by animateFloatAsState(
        targetValue = if (BaristaSpeaker.isSpeaking) 1f else 0f,
        animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small),
        label = "baristaCaptionOpacity"
    )

    // The box is exactly one window high and clips, so the Text below can be taller and scroll
    // inside it by translation.
    Box(
        modifier = Modifier
            .width(width)
            .height(with(density) { baseline.toDp() })
            .clipToBounds()
            .graphicsLayer { alpha = opacity }
            .drawWithContent {
                // Content is drawn first, then each DstOut gradient erases the text where the
                // gradient is opaque, so the edges fade to transparent rather than to black.
                drawContent()
                // Fade out the edges where more text is scrolled out of view.
                if (moreAbove > 0f) {
                    drawRect(
                        brush = Brush.verticalGradient(
                            listOf(Color.Black.copy(alpha = moreAbove), Color.Transparent),
                            startY = 0f,
                            endY = maskFade
                        ),
                        size = Size(size.width, maskFade),
                        blendMode = BlendMode.DstOut
                    )
                }
                if (moreBelowFade > 0f) {
                    drawRect(
                        brush = Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = moreBelowFade)),
                            startY = size.height - maskFade,
                            endY = size.height
                        ),
                        topLeft = Offset(0f, size.height - maskFade),
                        size = Size(size.width, maskFade),
                        blendMode = BlendMode.DstOut
                    )
                }
            }
            .clearAndSetSemantics { }
    ) {
        // Unbounded wrapContentHeight lets the Text measure all its lines beyond the box height,
        // which the scroll and the moreBelow check rely on.
        Text(
            text = text,
            modifier = Modifier
                .width(width)
                .wrapContentHeight(Alignment.Top, unbounded = true)
                .graphicsLayer { translationY = -offset.value },
            style = BaristaMotion.wordStyle(),
            onTextLayout = { layout.value = it }
        )
    }
}

/**
 * Face and caption row. isActive gates the idle bob, width chooses between a word under the face
 * and a sentence slot, and requests fill both the tap menu and the accessibility actions. Master
 * Mode composes nothing.
 */
@Composable
@JvmName("BaristaView")
fun BaristaView(
    isActive: Boolean,
    width: Dp = 0.dp,
    requests: List<BaristaRequest> = emptyList(),
    modifier: Modifier = Modifier
) {
    // Master Mode hides the face entirely.
    if (MasterMode.isOn) return
    val speech = LocalSpeechOutput.current
    val context = LocalContext.current

    val scope = rememberCoroutineScope()
    // True only while the lifecycle is RESUMED; leaving that state stops the idle clock and
    // cancels speech further down.
    val foreground = LocalLifecycleOwner.current.lifecycle.currentStateAsState().value
        .isAtLeast(Lifecycle.State.RESUMED)
    // False when the system animator duration scale is off; the face then skips the word squash
    // and the sparkle.
    val animatorsEnabled = ValueAnimator.areAnimatorsEnabled()
    val reduceMotion = !animatorsEnabled
    val animatesIdle = isActive && animatorsEnabled && foreground

    val eyeWidth = scaledDimension(4.dp)
    val eyeHeight = scaledDimension(11.dp)
    val eyeGap = scaledDimension(5.dp)
    val riseHeight = scaledDimension(7.dp)
    val wordOffset = scaledDimension(10.dp)
    val minSentenceWidth = scaledDimension(200.dp)
    val maxSentenceWidth = scaledDimension(320.dp)

    // Read once on entry, so a face composed mid-speech starts awake with the speaker's mood and
    // line instead of sleepy.
    val speakingAtStart = remember { BaristaSpeaker.isSpeaking }
    val left = remember {
        Animatable(
            (if (speakingAtStart) BaristaSpeaker.mood else BaristaMood.SLEEPY).left,
            BaristaEyeShape.converter
        )
    }
    val right = remember {
        Animatable(
            (if (speakingAtStart) BaristaSpeaker.mood else BaristaMood.SLEEPY).right,
            BaristaEyeShape.converter
        )
    }
    var awake by remember { mutableStateOf(speakingAtStart) }
    var talking by remember { mutableStateOf(speakingAtStart) }
    // Bumped by wake, rest, each poke and opening the menu. Delayed coroutines capture it and give
    // up if it changed, so a stale rest cannot put the face to sleep after a newer event.
    var generation by remember { mutableIntStateOf(0) }
    // Timestamps of recent taps, trimmed in tap to the last 1.5 seconds.
    val pokes = remember { mutableStateListOf<Long>() }
    // Running tap total; its parity alternates WINK and HAPPY.
    var pokeCount by remember { mutableIntStateOf(0) }
    var listening by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var sentenceOpen by remember { mutableStateOf(speakingAtStart) }
    var shownLine by remember {
        mutableStateOf(if (speakingAtStart) BaristaSpeaker.currentLine ?: "" else "")
    }
    // Flash amount from 0 to 1 after waking; it brightens the eyes toward white only when HDR is
    // on.
    val accent = remember { Animatable(0f) }
    val sparkle = remember { Animatable(0f) }
    val sparkleTurn = remember { Animatable(0f) }
    val squash = remember { Animatable(1f) }
    // Seconds from the frame clock; the Canvas uses sin(time) for the idle bob.
    var time by remember { mutableDoubleStateOf(0.0) }

    val opacity by animateFloatAsState(
        targetValue = if (!awake) 0.3f else 1f,
        animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small),
        label = "baristaOpacity"
    )

    // The drawn cell is 1.3 times the nominal eye, matching the upper clamp on shape width and
    // height in drawEye.
    val drawnEyeWidth = eyeWidth * 1.3f
    val drawnEyeHeight = 1.3f * eyeHeight
    // Never narrower than 44 dp. With the unscaled values, 5.2 dp × 2 + 5 dp = 15.4 dp, so the 44
    // dp floor wins.
    val faceWidth = max(44.dp, drawnEyeWidth * 2 + eyeGap)
    val remaining = width - faceWidth
    // The sentence gets its own slot beside the face only when there is room for it.
    val sentenceWidth: Dp? = if (remaining >= minSentenceWidth) minOf(remaining, maxSentenceWidth) else null

    // Lifts the eyes only while talking without a sentence slot, making room for the word drawn
    // below them.
    val rise by animateFloatAsState(
        targetValue = if (!talking || sentenceWidth != null) 0f else riseHeight.value,
        animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small, FcMotion.Bounce.Gentle),
        label = "baristaRise"
    )
    // Animates the slot open and closed; the sentence inside keeps its full width and is clipped.
    val sentenceSlot by animateDpAsState(
        targetValue = if (sentenceOpen && sentenceWidth != null) sentenceWidth else 0.dp,
        animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
        label = "baristaSentenceSlot"
    )
    // Starts at the current count, so notices raised before this face was composed do not trigger
    // a reaction.
    var seenNotice by remember { mutableIntStateOf(BaristaSpeaker.noticeCount) }

    // The right eye runs in a child coroutine while the left runs in the parent, so both move
    // together; the returned Job completes only after both finish.
    fun shape(mood: BaristaMood, bounce: FcMotion.Bounce = FcMotion.Bounce.Gentle): Job = scope.launch {
        launch { right.animateTo(mood.right, FcMotion.springSpecWithDefaults(FcMotion.Movement.Small, bounce)) }
        left.animateTo(mood.left, FcMotion.springSpecWithDefaults(FcMotion.Movement.Small, bounce))
    }

    // Lets the face fall asleep after holdMillis unless something newer took over.
    fun rest(holdMillis: Long) {
        generation++
        val current = generation
        if (holdMillis == 0L) listening = false
        scope.launch {
            delay(holdMillis)
            if (current != generation || menuOpen) return@launch
            if (BaristaSpeaker.isSpeaking) return@launch
            // Cleared before the eyes close so the rise drops back at once.
            talking = false
            shape(BaristaMood.SLEEPY, FcMotion.Bounce.None).join()
            if (current == generation && !menuOpen && !BaristaSpeaker.isSpeaking) {
                awake = false
                listening = false
                sentenceOpen = false
            }
        }
    }

    // Opening the sentence slot and clearing listening happen only for speech. The accent flash
    // runs only on the change from asleep to awake, holding full brightness for one stage spacing
    // before fading.
    fun wake(mood: BaristaMood, speaking: Boolean) {
        generation++
        if (speaking) {
            listening = false
            sentenceOpen = true
        }
        shape(mood)
        talking = speaking
        if (awake) return
        awake = true
        scope.launch {
            accent.snapTo(1f)
            delay(FcMotion.stageSpacingMillis.toLong())
            accent.animateTo(0f, FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Medium))
        }
    }

    // Checks run in order: a pending utterance is cancelled and the face rests. Active speech is
    // cancelled, and the isSpeaking effect rests the face. Otherwise the tap pokes, unless a poke
    // has already left the face listening and there are requests, in which case it opens the menu.
    fun tap() {
        if (BaristaSpeaker.pending != null) {
            BaristaSpeaker.cancel()
            rest(0L)
            return
        }
        if (BaristaSpeaker.isSpeaking) {
            BaristaSpeaker.cancel()
            return
        }
        // Reads as (!listening && !menuOpen) || requests.isEmpty(), so with no requests every tap
        // is a poke.
        if (!listening && !menuOpen || requests.isEmpty()) {
            val now = System.currentTimeMillis()
            pokes.removeAll { now - it > 1_500L }
            pokes.add(now)
            pokeCount++
            SemanticInterfaceSounds.play(context, InterfaceSoundCue.Reaction)
            performHaptic(context, FcHapticFeedback.Selection)
            // Repeated pokes in a short time annoy the barista.
            val mood = if (pokes.size >= 4) {
                BaristaMood.ANNOYED
            } else if (pokeCount % 2 == 0) {
                BaristaMood.WINK
            } else {
                BaristaMood.HAPPY
            }
            // Sequence: surprised now, the chosen mood after one stage spacing, then a rest held
            // for another spacing. listening stays true through that hold, so a second tap opens
            // the menu.
            wake(BaristaMood.SURPRISED, false)
            listening = true
            val current = generation
            scope.launch {
                delay(FcMotion.stageSpacingMillis.toLong())
                if (current != generation) return@launch
                shape(mood).join()
                if (current == generation) rest(FcMotion.stageSpacingMillis.toLong())
            }
            return
        }
        if (menuOpen) return
        menuOpen = true
        // Invalidates the poke's pending rest so the face does not fall asleep while the menu is
        // open.
        generation++
        if (speech.guide == SpeechData.Ready) {
            BaristaSpeaker.warmUp(context)
        }
        shape(BaristaMood.CURIOUS)
    }

    // Only rests when no speech is running; otherwise the isSpeaking effect rests the face when
    // speech ends.
    fun menuClosed() {
        if (menuOpen) {
            menuOpen = false
            if (!BaristaSpeaker.isSpeaking) {
                rest(0L)
            }
        }
    }

    LaunchedEffect(BaristaSpeaker.noticeCount) {
        // The first run sees an equal count and returns, so only later increments react.
        if (BaristaSpeaker.noticeCount == seenNotice) return@LaunchedEffect
        seenNotice = BaristaSpeaker.noticeCount
        SemanticInterfaceSounds.play(context, InterfaceSoundCue.Reaction)
        wake(BaristaMood.SURPRISED, false)
        val current = generation
        scope.launch {
            // The sparkle turns 0 to 90 degrees while it fades from full to nothing; with reduced
            // motion a plain delay replaces it, keeping the same timing before the mood returns.
            if (!reduceMotion) {
                launch {
                    sparkleTurn.snapTo(0f)
                    sparkleTurn.animateTo(90f, FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Medium))
                }
                sparkle.snapTo(1f)
                sparkle.animateTo(0f, FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Medium))
            } else {
                delay(FcMotion.stageSpacingMillis.toLong())
            }
            if (current == generation) shape(BaristaSpeaker.mood)
        }
    }

    LaunchedEffect(BaristaSpeaker.isSpeaking) {
        // Start of speech wakes the face in talking mode; end of speech rests it immediately, but
        // only if it was awake.
        if (BaristaSpeaker.isSpeaking) {
            wake(BaristaSpeaker.mood, true)
        } else if (awake) {
            rest(0L)
        }
    }

    LaunchedEffect(BaristaSpeaker.mood) {
        // Mood changes are ignored outside speech, so they cannot override a poke or the menu
        // expression.
        if (BaristaSpeaker.isSpeaking) shape(BaristaSpeaker.mood)
    }

    LaunchedEffect(BaristaSpeaker.currentLine) {
        val currentLine = BaristaSpeaker.currentLine
        // Keeps the last non-null line, so the sentence stays visible while the slot closes after
        // speech ends.
        if (currentLine != null) shownLine = currentLine
    }

    // A quick squash on every new word.
    LaunchedEffect(BaristaSpeaker.wordIndex) {
        // Word 0 gets no squash. Because the effect is keyed on the index, a new word cancels a
        // running squash and restarts from the current scale: 60 ms down to 86 %, then a bouncy
        // spring back to 1.
        if (reduceMotion || BaristaSpeaker.wordIndex == 0) return@LaunchedEffect
        squash.animateTo(0.86f, tween(durationMillis = 60, easing = LinearEasing))
        squash.animateTo(1f, FcMotion.springSpecWithDefaults(FcMotion.Movement.Small, FcMotion.Bounce.Bouncy))
    }

    LaunchedEffect(foreground) {
        if (!foreground) BaristaSpeaker.cancel()
    }

    // Idle clock, ticking at about 30 fps while idle animation runs.
    LaunchedEffect(animatesIdle) {
        // Resetting time restarts the idle bob from phase zero next time it runs.
        if (!animatesIdle) {
            time = 0.0
            return@LaunchedEffect
        }
        // Each pass waits one frame and then 33 ms, so time updates about 30 times a second;
        // sin(time) bobs with a period of 2π, about 6.3 seconds.
        while (isActive) {
            withFrameNanos { nanos -> time = nanos / 1_000_000_000.0 }
            delay(33L)
        }
    }

    val color = FcColors.onBackground
    val description = stringResource(R.string.barista_description)
    val pokeLabel = stringResource(R.string.barista_poke_action)
    // stringResource is composable, so labels are resolved here rather than inside the action
    // lambdas.
    val labels = requests.map { stringResource(it.label) }
    val requestActions = remember(requests, labels) {
        requests.mapIndexed { index, request ->
            CustomAccessibilityAction(labels[index]) {
                menuOpen = false
                listening = false
                if (speech.guide != SpeechData.Ready) rest(0L)
                request.perform(context, speech)
                true
            }
        }
    }

    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .width(faceWidth)
                .height(scaledDimension(64.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = ::tap
                )
                .clearAndSetSemantics {
                    contentDescription = description
                    onClick(label = pokeLabel) {
                        tap()
                        true
                    }
                    if (requests.isNotEmpty()) customActions = requestActions
                },
            contentAlignment = Alignment.Center
        ) {
            // HDR boost applies only while the wake flash or the sparkle is visible.
            val hdr = HdrAccent.isHdrEnabled && (accent.value > 0f || sparkle.value > 0f)
            HdrAccentLease(hdr)
            val headroom = HdrAccent.intensity
            // Padding of 12 % and 6 % of the eye height around the eye pair leaves room for tilt
            // and for the bob.
            val padX = 0.12f * eyeHeight
            val padY = 0.06f * eyeHeight
            val eyePairWidth = drawnEyeWidth * 2 + eyeGap
            Canvas(
                Modifier
                    .size(padX * 2 + eyePairWidth, padY * 2 + drawnEyeHeight)
                    .offset(y = -rise.dp)
                    .graphicsLayer { alpha = opacity }
            ) {
                // The bob amplitude equals the vertical padding, so the eyes stay inside the
                // canvas.
                val bob = if (animatesIdle) sin(time).toFloat() * padY.toPx() else 0f
                val cell = Size(drawnEyeWidth.toPx(), drawnEyeHeight.toPx() * squash.value)
                // Squash keeps the eyes standing on their bottom edge.
                val top = padY.toPx() + drawnEyeHeight.toPx() - cell.height + bob
                val eyeColor = if (hdr) lerp(color, Color.White, accent.value) else color
                drawEye(left.value, Offset(padX.toPx(), top), cell, eyeColor)
                // The right eye starts one cell width plus the gap after the left eye.
                drawEye(right.value, Offset(padX.toPx() + cell.width + eyeGap.toPx(), top), cell, eyeColor)
                if (sparkle.value > 0f) {
                    // Anchored at the canvas's top-right corner. The radius shrinks as the sparkle
                    // fades and grows by the HDR headroom when HDR is on.
                    drawSparkle(
                        Offset(size.width - padX.toPx(), padY.toPx()),
                        eyeWidth.toPx() * sparkle.value * if (hdr) headroom else 1f,
                        sparkleTurn.value,
                        arrayListOf(eyeColor, eyeColor.copy(alpha = 0f))
                    )
                }
            }
            // Without a sentence slot, only the current word shows under the face. Unbounded width
            // and no soft wrap let a long word spill past the face instead of wrapping.
            if (sentenceWidth == null) {
                Text(
                    text = BaristaSpeaker.currentWord?.uppercase(Locale.ROOT) ?: "",
                    modifier = Modifier
                        .wrapContentWidth(Alignment.CenterHorizontally, unbounded = true)
                        .offset(y = wordOffset),
                    color = color,
                    overflow = TextOverflow.Visible,
                    softWrap = false,
                    maxLines = 1,
                    style = BaristaMotion.wordStyle()
                )
            }
            if (requests.isNotEmpty()) {
                // Dismissing the menu goes through menuClosed so the face rests when no speech is
                // running.
                FcDropdownMenu(expanded = menuOpen, onDismissRequest = ::menuClosed) {
                    requests.forEachIndexed { index, request ->
                        FcDropdownMenuItem(
                            text = { Text(labels[index]) },
                            onClick = {
                                menuOpen = false
                                listening = false
                                if (speech.guide != SpeechData.Ready) rest(0L)
                                request.perform(context, speech)
                            }
                        )
                    }
                }
            }
        }
        if (sentenceWidth != null) {
            Box(
                modifier = Modifier.width(sentenceSlot).clipToBounds(),
                contentAlignment = Alignment.CenterStart
            ) {
                // The sentence is laid out at the full slot width even while sentenceSlot
                // animates, so its wrapping stays fixed as the slot opens or closes.
                BaristaSentence(BaristaSpeaker.currentLine ?: shownLine, sentenceWidth, color)
            }
        }
    }
}

/** Draws one rounded eye inside [cell], shaped, lifted and tilted by [shape]. */
internal fun DrawScope.drawEye(shape: BaristaEyeShape, origin: Offset, cell: Size, color: Color) {
    // Dividing by 1.3 recovers the nominal eye size, so the shape's width, height and lift are in
    // units of one nominal eye.
    val unitHeight = cell.height / 1.3
    val unitWidth = cell.width / 1.3
    // Width is clamped to 0.2–1.3 units. Height is clamped to 0–1.3 units and never below the
    // width, so with corner radius at half the width a flat eye becomes a round dot. Example:
    // height 0.1 and width 1.0 give a circle.
    val eyeWidth = (shape.width.coerceIn(0.2, 1.3) * unitWidth).toFloat()
    val eyeHeight = maxOf((shape.height.coerceIn(0.0, 1.3) * unitHeight).toFloat(), eyeWidth)
    // Positive lift raises the eye centre by that many nominal eye heights.
    val center = Offset(cell.width / 2 + origin.x, (cell.height / 2 + origin.y - shape.lift * unitHeight).toFloat())
    // Tilt is in degrees and pivots around the eye centre, so tilted eyes stay in place.
    rotate(shape.tilt.toFloat(), center) {
        drawRoundRect(
            color = color,
            topLeft = Offset(center.x - eyeWidth / 2, center.y - eyeHeight / 2),
            size = Size(eyeWidth, eyeHeight),
            cornerRadius = CornerRadius(eyeWidth / 2, eyeWidth / 2)
        )
    }
}

/**
 * Draws a four-pointed sparkle around [center]. The outline stays put while the sweep
 * gradient turns with [rotation].
 */
internal fun DrawScope.drawSparkle(center: Offset, radius: Float, rotation: Float, colors: ArrayList<Color>) {
    // With no colours there is nothing to draw.
    if (colors.isEmpty()) return
    val path = Path()
    val points = ArrayList<Offset>(4)
    for (i in 0 until 4) {
        // Tip angles in degrees, with tip 0 straight up (−90° on a y-down canvas) and the others
        // every 90°. The rotation/4 term turns the tips a quarter as far as the rotation.
        val angle = Math.toRadians(rotation / 4.0 - 90 + i * 90)
        points.add(
            Offset(
                center.x + (cos(angle) * radius).toFloat(),
                center.y + (sin(angle) * radius).toFloat()
            )
        )
    }
    path.moveTo(points[0].x, points[0].y)
    points.forEachIndexed { index, point ->
        val next = points[(index + 1) % points.size]
        // Pull each edge towards the center to pinch the points.
        val control = Offset(
            ((next.x + point.x) / 2 - center.x) * 0.2f + center.x,
            ((next.y + point.y) / 2 - center.y) * 0.2f + center.y
        )
        path.quadraticTo(control.x, control.y, next.x, next.y)
    }
    path.close()
    // The canvas turns by rotation and the path is turned back by −rotation, so the outline keeps
    // only its rotation/4 turn while the sweep brush turns the full amount. Example: at 90 the
    // tips sit at 22.5° steps and the gradient start is turned 90°.
    rotate(rotation, center) {
        val counterRotated = Path()
        counterRotated.addPath(path)
        val matrix = Matrix()
        matrix.translate(center.x, center.y)
        matrix.rotateZ(-rotation)
        matrix.translate(-center.x, -center.y)
        counterRotated.transform(matrix)
        // For [eye, transparent], the list becomes [transparent, eye, eye, transparent]: opaque
        // across the middle of the sweep and transparent on both sides of the seam.
        drawPath(counterRotated, Brush.sweepGradient(colors.reversed() + colors, center))
    }
}

/** Speaks the request's topic when the guide is ready, or opens the voice data install when it can be downloaded. */
private fun BaristaRequest.perform(context: Context, speech: SystemSpeechOutput) {
    // Only the Ready branch leads to speech; in the other cases the menu and accessibility callers
    // rest the face themselves, since the isSpeaking effect will not fire.
    when (speech.guide) {
        SpeechData.Ready -> BaristaSpeaker.speakTopic(context, topic)
        SpeechData.Downloadable -> speech.launchIntent(context)
        SpeechData.Unavailable -> Unit
    }
}
