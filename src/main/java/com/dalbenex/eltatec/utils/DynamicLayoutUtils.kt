/*
 * Renders, measures and exports DynamicLayout trees. DynamicLayoutContent prepares the layout
 * once, picks a scale, and builds a render context. It provides that context, the playback state
 * and a voice queue through composition locals before drawing. exportDynamicLayout first loads
 * every photo as a bitmap and passes the bitmaps through LocalExportImages, so the same content
 * composable can lay out at a fixed pixel width without waiting on image loads. ExoPlayerComp
 * keeps one player per video URL and plays it only while it is active, the lifecycle is resumed
 * and the view is on screen. getMinHeight walks the same tree to estimate heights in dp units with
 * text-measuring composables, so it can only run inside composition.
 */
package com.dalbenex.eltatec.utils

import android.app.Activity
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import androidx.annotation.OptIn
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.ui.component.common.LocalKeptPageHoldsMedia
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.fontFamilySimplifedChinese
import com.dalbenex.eltatec.ui.component.theme.fontWeightFor
import com.dalbenex.eltatec.ui.component.theme.getFcTextStyle
import com.dalbenex.eltatec.ui.component.theme.parseTextStyle
import com.dalbenex.eltatec.ui.component.theme.pillShape
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Depth-first search that returns true as soon as a description contains the post header tag. It
 * only descends into nodes whose description contains "<layout>", so a header nested under any
 * other kind of node is not found.
 */
fun containsPostHeader(oldLayout: DynamicLayout): Boolean {
    if(oldLayout.contentDescription.contains("<post header>")) return true
    else if(oldLayout.contentDescription.contains("<layout>")) {
        for(dynamicLayout in oldLayout.childElements) {
            if(containsPostHeader(dynamicLayout)) return true
        }
        return false
    }
    return false
}

/**
 * Saves [layout] as a picture to the gallery: its photos are loaded first, then the layout is
 * drawn [captureWidthPx] wide and saved while [isExportCurrent] still holds.
 */
suspend fun exportDynamicLayout(
    activity: Activity,
    layout: DynamicLayout,
    captureWidthPx: Int,
    parentComposition: CompositionContext,
    isExportCurrent: () -> Boolean,
) {
    // URLs are loaded one after another with hardware bitmaps disabled, so each drawable can
    // become a software bitmap. A single failed load throws and aborts the export before anything
    // is rendered or saved.
    val images = layout.collectPhotoUrls().associateWith { url ->
        val result = activity.imageLoader.execute(ImageRequest.Builder(activity).data(url).allowHardware(false).build())
        (result as? SuccessResult)?.drawable?.toBitmap() ?: throw IllegalStateException("Export image unavailable")
    }
    // fixedWidth converts the pixel width back to dp with the current density, so the content lays
    // out exactly as wide as the capture. For example, 1080 px at density 2.75 gives about 392.7.
    val bitmap = activity.renderColorManagedExport(captureWidthPx, parentComposition) {
        // With this local present, DynamicLayoutContent seeds its media size map from these
        // bitmaps, keyed by the same URLs.
        CompositionLocalProvider(LocalExportImages provides images) {
            ExportScreenshotLayout {
                DynamicLayoutContent(
                    dynamicLayout = layout,
                    modifier = Modifier.fillMaxWidth(),
                    fixedWidth = captureWidthPx / LocalDensity.current.density,
                    presentation = DynamicLayoutPresentation.FullContent,
                )
            }
        }
    }
    // The bitmap is recycled in finally, so it is freed whether the save succeeds or throws.
    try {
        ScreenshotUtils.saveBitmapToGallery(activity, bitmap, stillCurrent = isExportCurrent)
    } finally {
        bitmap.recycle()
    }
}

/** The URL of every photo in [this] layout and its children. */
private fun DynamicLayout.collectPhotoUrls(): Set<String> {
    // Only a node that createLayoutNode turns into a Photo adds its URL. Child results are merged
    // into one set, so a URL that appears twice is loaded once.
    val photo = (createLayoutNode(this) as? DynamicLayoutNode.Photo)?.imageUrl
    return setOfNotNull(photo) + childElements.flatMap { it.collectPhotoUrls() }
}

/**
 * Most callbacks are nullable but default to no-ops, and any null passed in becomes a no-op in the
 * render context. presentation defaults to Thumbnail on the map screen and FixedPreview elsewhere,
 * while an explicit null falls back to FullContent. When contentState is given, its gallery
 * indices and media sizes are used in place of maps remembered per dynamicLayout, so they survive
 * this composable being recreated.
 */
@Composable
fun DynamicLayoutContent(
    dynamicLayout: DynamicLayout,
    modifier: Modifier,
    scaleFactor: Float = 0f,
    fixedWidth: Float = 0f,
    squareChannelOnclick: ((channelCode: String, channelName: String, channelPic: String, channelStatus: String) -> Unit)? = { _, _, _, _ -> },
    nickname: String? = "",
    page: Int = 0,
    currentPage: Int = 0,
    playUrl: String? = "-",
    updatePlayUrl: ((String) -> Unit)? = {},
    searchUserClick: ((keyword: String) -> Unit)? = {},
    isSmall: Boolean = false,
    isMapScreen: Boolean = false,
    scaleOverride: Float = -1f,
    onContentTap: (() -> Unit)? = {},
    squarePostId: Int? = null,
    onOpenPost: ((Int) -> Unit)? = {},
    presentation: DynamicLayoutPresentation? = if (isMapScreen) DynamicLayoutPresentation.Thumbnail else DynamicLayoutPresentation.FixedPreview,
    isActive: Boolean = page == currentPage,
    onScaleChanged: ((Float) -> Unit)? = null,
    fixedHeight: Float? = null,
    currentPageState: State<Int>? = null,
    contentState: DynamicLayoutContentState? = null,
    cachedNaturalHeightPx: Float? = null
) {
    // applyQuoteTags runs once per dynamicLayout instance. The prepared tree is what gets drawn
    // and scanned for voice nodes, while the raw layout is still passed on beside it.
    val preparedLayout = remember(dynamicLayout) { dynamicLayout.applyQuoteTags() }
    val galleryIndices = contentState?.galleryIndices ?: remember(dynamicLayout) { mutableStateMapOf<List<Int>, Int>() }
    val exportMediaSizes = LocalExportImages.current
    // A supplied contentState map takes precedence and is not seeded. Otherwise each export
    // bitmap's pixel size is stored under its URL: a 1200×800 bitmap becomes 1200f to 800f.
    val mediaSizes = contentState?.mediaSizes ?: remember(dynamicLayout, exportMediaSizes) {
        mutableStateMapOf<String, Pair<Float, Float>>().apply {
            exportMediaSizes?.forEach { (name, bitmap) ->
                put(name, bitmap.width.toFloat() to bitmap.height.toFloat())
            }
        }
    }
    // Worked cases: a positive scaleOverride always wins and non-small content is always 1. Small
    // content with width 0 gives 0.6, width 120 gives 0.6, width 60 gives 0.3 raised to 0.4, and
    // width 250 gives 1.
    val scale = when {
        scaleOverride > 0f -> scaleOverride // Use provided scale factor
        !isSmall -> 1f                  // Standard size
        fixedWidth <= 0f -> 0.6f        // Default small scale without a known width
        fixedWidth >= 200f -> 1f        // Wide enough for full size
        else -> (fixedWidth / 200f).coerceIn(0.4f, 1f) // Adaptive scaling
    }
    // Arguments are positional and must follow the constructor order. Null callbacks and a null
    // presentation are replaced here, so the context holds only non-null values.
    val renderContext = DynamicLayoutRenderContext(
        squareChannelOnclick ?: { _, _, _, _ -> },
        nickname.orEmpty(),
        onContentTap ?: {},
        searchUserClick ?: {},
        isSmall,
        isMapScreen,
        scale,
        squarePostId,
        onOpenPost ?: {},
        presentation ?: DynamicLayoutPresentation.FullContent,
        galleryIndices,
        mediaSizes
    )
    // currentPage is passed as the static page index, which is used only when currentPageState is
    // null.
    DynamicLayoutPlaybackProvider(
        page = page,
        staticPageIndex = currentPage,
        playUrl = playUrl,
        updatePlayUrl = updatePlayUrl,
        isActive = isActive,
        currentPageState = currentPageState
    ) {
        // Built once per prepared layout and held as a MutableList, so the same list object is
        // provided across recompositions until the layout changes.
        val voiceQueue = remember(preparedLayout) {
            preparedLayout.collectVoiceNodes().toMutableList()
        }
        // The node path starts empty at the root of the tree.
        CompositionLocalProvider(
            LocalDynamicLayoutRenderContext provides renderContext,
            LocalDynamicLayoutNodePath provides emptyList(),
            LocalDynamicLayoutVoiceQueue provides voiceQueue
        ) {
            Box(modifier = modifier) {
                // DynamicLayoutContentLambda returns a composable that is invoked at once. A null
                // fixedHeight is passed as 0f.
                DynamicLayoutContentLambda(onScaleChanged, preparedLayout, modifier, fixedWidth, fixedHeight ?: 0f, dynamicLayout, cachedNaturalHeightPx, mediaSizes, galleryIndices, renderContext)()
            }
        }
    }
}

/**
 * When currentPageState is given, its value is read during this composition, so a page change
 * recomposes the provider and refreshes the context without the caller recomposing. A null playUrl
 * becomes "-" (the same default DynamicLayoutContent uses) and a null updatePlayUrl becomes a
 * no-op.
 */
@Composable
internal fun DynamicLayoutPlaybackProvider(
    page: Int,
    staticPageIndex: Int,
    playUrl: String?,
    updatePlayUrl: ((String) -> Unit)?,
    isActive: Boolean,
    currentPageState: State<Int>?,
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(
        LocalDynamicLayoutPlaybackContext provides DynamicLayoutPlaybackContext(
            page = page,
            currentPage = currentPageState?.value ?: staticPageIndex,
            playUrl = playUrl ?: "-",
            updatePlayUrl = updatePlayUrl ?: {},
            isActive = isActive
        ),
        content = content
    )
}

/**
 * Pauses the player held in [state], clears the holder and hands the player to [onRelease]; with
 * a destroyed lifecycle the player is released at once. Nothing happens when the holder is empty.
 */
fun <P : Player> releasePlayer(state: MutableState<P?>, onRelease: (P) -> Unit, lifecycle: Lifecycle, owner: LifecycleOwner) {
    val player = state.value ?: return
    player.pause()
    // The holder is cleared before the player is handed off, so anything reading the state no
    // longer sees a player that is paused and about to be released or reused.
    state.value = null
    // If either the given lifecycle or the owner's lifecycle is destroyed, the player is released
    // here instead of being passed to onRelease.
    if (lifecycle.currentState == Lifecycle.State.DESTROYED || owner.lifecycle.currentState == Lifecycle.State.DESTROYED) {
        player.release()
    } else {
        onRelease(player)
    }
}

/** A new player, prepared with the video at [url]; the caller releases it. */
fun VideoPlaybackCoordinator.obtainPlayer(url: String): ExoPlayer =
    ExoPlayer.Builder(EltaTecApplication.context).build().apply {
        // The player is built on the application context from EltaTecApplication, and prepare
        // starts loading the media before any view is attached.
        setMediaItem(MediaItem.fromUri(url))
        prepare()
    }

/**
 * The player exists only while preparation is allowed, and playback is restarted by one
 * LaunchedEffect whose keys cover activity, lifecycle, visibility and position. A single tap goes
 * to onClick, a double tap toggles the duration pill, and a shimmer covers the area until the
 * first frame when media is held.
 */
@OptIn(UnstableApi::class)
@Composable
fun ExoPlayerComp(
    videoURL: String,
    modifier: Modifier,
    isActive: Boolean,
    scale: Float = 1f,
    onDurationClick: (() -> Unit)? = {},
    onClick: (() -> Unit)? = {},
    controlsEnabled: Boolean = true,
    keepScreenOn: Boolean = true,
    onVideoSizeChanged: ((width: Float, height: Float) -> Unit)? = { _, _ -> }
) {
    var showControls by remember(videoURL) { mutableStateOf(false) }
    Box(modifier = modifier) {
        val lifecycleOwner = LocalLifecycleOwner.current
        val lifecycle = lifecycleOwner.lifecycle
        // Starts from the current lifecycle state and is kept up to date by the lifecycle observer
        // below.
        var foreground by remember(lifecycle) { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
        var visible by remember(videoURL) { mutableStateOf(false) }
        var position by remember(videoURL) { mutableStateOf(Offset.Unspecified) }
        var videoDurationSeconds by remember(videoURL) { mutableStateOf<Long?>(null) }
        // Not keyed by URL; it is reset to false whenever a new player is created.
        var hasRenderedFirstFrame by remember { mutableStateOf(false) }
        // holdsMedia is true only when both locals are true. When it is false, the player is
        // released each time the preparation effect below is disposed.
        val holdsMedia = LocalVideoPlayerHold.current && LocalKeptPageHoldsMedia.current
        val preparationAllowed = LocalVideoPreparationAllowed.current
        val scrollManaged = LocalVideoScrollManaged.current
        // Keyed by URL, so a new URL starts with an empty holder. The old player is released by
        // the URL-keyed effect.
        var activePlayer by remember(videoURL) { mutableStateOf<ExoPlayer?>(null) }
        val releaseGate = LocalVideoReleaseGate.current

        // Pauses and detaches the player; with a release gate, the release waits until the gate returns.
        fun releasePlayer() {
            val player = activePlayer ?: return
            player.pause()
            activePlayer = null
            // With a gate and a live lifecycle, release is deferred to a coroutine in the owner's
            // lifecycleScope. UNDISPATCHED starts the gate immediately on this thread, and finally
            // releases the player even if the gate throws or the coroutine is cancelled.
            if (releaseGate != null && lifecycle.currentState != Lifecycle.State.DESTROYED) {
                lifecycleOwner.lifecycleScope.launch(start = CoroutineStart.UNDISPATCHED) {
                    try {
                        releaseGate()
                    } finally {
                        player.release()
                    }
                }
                return
            }
            // Without a gate, or once the lifecycle is destroyed, the player is released
            // synchronously.
            player.release()
        }

        // Creates a player only when preparation is allowed and none exists, so a player kept
        // across key changes is reused. onDispose sees the holdsMedia value captured when this
        // effect last ran.
        DisposableEffect(videoURL, holdsMedia, preparationAllowed) {
            if (preparationAllowed && activePlayer == null) {
                hasRenderedFirstFrame = false
                activePlayer = VideoPlaybackCoordinator.obtainPlayer(videoURL)
            }
            onDispose {
                if (!holdsMedia) releasePlayer()
            }
        }

        // Runs on a URL change or when leaving composition and releases regardless of holdsMedia.
        // It goes through the closure of the earlier composition, so it reaches the old URL's
        // holder.
        DisposableEffect(videoURL) {
            onDispose { releasePlayer() }
        }

        val exoPlayer = activePlayer
        val currentOnVideoSizeChanged by rememberUpdatedState(onVideoSizeChanged)
        // Keyed on the player object, so the listener moves to each new player and is removed from
        // the old one on dispose.
        DisposableEffect(exoPlayer) {
            val listener = object : Player.Listener {
                override fun onRenderedFirstFrame() {
                    hasRenderedFirstFrame = true
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Duration is only recorded once the state is READY and known. Integer
                    // division truncates, so 95,400 ms becomes 95 s.
                    val durationMs = exoPlayer?.duration ?: C.TIME_UNSET
                    if (playbackState == Player.STATE_READY && durationMs != C.TIME_UNSET) {
                        videoDurationSeconds = durationMs / 1000
                    }
                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    // Reads the callback through rememberUpdatedState, so the listener always
                    // calls the latest callback without being reattached.
                    currentOnVideoSizeChanged?.invoke(videoSize.width.toFloat(), videoSize.height.toFloat())
                }
            }
            exoPlayer?.addListener(listener)
            onDispose { exoPlayer?.removeListener(listener) }
        }

        // ON_PAUSE pauses at once, while ON_RESUME only sets the flag and leaves restarting to the
        // LaunchedEffect keyed on foreground.
        DisposableEffect(lifecycle) {
            val observer = LifecycleEventObserver { _, event ->
                when(event) {
                    Lifecycle.Event.ON_RESUME -> foreground = true
                    Lifecycle.Event.ON_PAUSE -> {
                        foreground = false
                        activePlayer?.pause()
                    }
                    else -> {}
                }
            }
            lifecycle.addObserver(observer)
            onDispose {
                lifecycle.removeObserver(observer)
            }
        }

        // Playback restarts only while active, in the foreground and on screen
        LaunchedEffect(isActive, exoPlayer, foreground, visible, position, scrollManaged) {
            // The duration pill is shown whenever the video becomes inactive.
            showControls = !isActive
            // Every key change pauses first, so playback only resumes if all conditions still
            // hold. position is a key, so while scrolling without scroll management each move
            // cancels the 120 ms delay, and play starts only after the view has been still for 120
            // ms.
            exoPlayer?.pause()
            if (!isActive || !foreground || !visible) return@LaunchedEffect
            if (!scrollManaged) {
                delay(120L)
            }
            exoPlayer?.play()
        }

        // The view type is chosen when the factory creates the view. The view exists only while a
        // player exists.
        val useTextureView = LocalVideoUseTextureView.current
        if (exoPlayer != null) {
            AndroidView(
                factory = { context ->
                    val view: View = if (useTextureView) TextureView(context) else SurfaceView(context)
                    view.keepScreenOn = keepScreenOn
                    view
                },
                modifier = Modifier
                    .fillMaxSize()
                    .blur(if (!isActive && controlsEnabled) 1.dp else 0.dp)
                    .onGloballyPositioned { layoutCoordinates ->
                        val bounds = layoutCoordinates.boundsInWindow()
                        // Updating position restarts the playback effect above.
                        position = bounds.topLeft
                        // With scroll management the view always counts as visible; otherwise it
                        // must be attached with non-empty bounds in the window.
                        visible = scrollManaged || (layoutCoordinates.isAttached && !bounds.isEmpty)
                    },
                update = { view ->
                    when (view) {
                        is TextureView -> exoPlayer.setVideoTextureView(view)
                        is SurfaceView -> exoPlayer.setVideoSurfaceView(view)
                    }
                }
            )
        }

        // The shimmer shows only while media is held and no frame has been rendered yet, and it
        // fades out when the first frame arrives.
        AnimatedVisibility(
            !hasRenderedFirstFrame && holdsMedia,
            exit = fadeOut(animationSpec = FcMotion.tweenSpec(FcMotion.Movement.Small)),
        ) {
            ShimmerEffect(Modifier.fillMaxSize())
        }

        // Consume interactions on video area to prevent gestures passing through
        Box(
            Modifier
                .matchParentSize()
                .pointerInput(videoURL, controlsEnabled) {
                    // A double tap toggles the pill only when controls are enabled. While
                    // onDoubleTap is set, detectTapGestures waits to rule out a second tap before
                    // calling onTap.
                    val onDoubleTap: ((Offset) -> Unit)? =
                        if (controlsEnabled) { { showControls = !showControls } } else null
                    detectTapGestures(onDoubleTap = onDoubleTap, onTap = { onClick?.invoke() })
                }
        )

        //顯示影片時長
        val durationSeconds = videoDurationSeconds
        // Worked cases: 3725 s gives hour 1 and min 2 in the hour format; 95 s gives 1 min 35 s;
        // 42 s uses the seconds-only format.
        val durationText = if (durationSeconds == null) {
            null
        } else {
            val hour = durationSeconds / 3600
            val min = durationSeconds % 3600 / 60
            val sec = durationSeconds % 60
            when {
                hour > 0 -> stringResource(R.string.duration_hour_min, hour, min)
                min > 0 -> stringResource(R.string.duration_min_sec, min, sec)
                else -> stringResource(R.string.duration_sec, sec)
            }
        }
        // Until the player reports a duration, the not-loaded text is shown.
        val timeText = durationText ?: stringResource(R.string.duration_not_loaded)

        // Because showControls follows !isActive, the pill appears by default on inactive videos
        // and can be toggled by double tap when controls are enabled.
        AnimatedVisibility (
            controlsEnabled && showControls,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(FcSpacing.tight * scale),
            enter = fadeIn(animationSpec = FcMotion.tweenSpec(FcMotion.Movement.Small)),
            exit = fadeOut(animationSpec = FcMotion.tweenSpec(FcMotion.Movement.Small)),
        ) {
            Surface (
                modifier = Modifier.clickable {
                    onDurationClick?.invoke()
                    // Tapping the pill resumes playback only under the same conditions the
                    // playback effect checks.
                    if (isActive && foreground && visible) exoPlayer?.play()
                },
                shape = pillShape,
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f),
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                shadowElevation = 0.dp,
            ) {
                Text(
                    text = timeText,
                    modifier = Modifier.padding(FcSpacing.tight * scale),
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
fun ShimmerEffect(modifier: Modifier = Modifier) {
    // Progress runs from 0 to 1 over 3000 ms with a fast-start easing curve, then jumps back to 0
    // because of Restart.
    val infinite = rememberInfiniteTransition("shimmer_css")
    val translateAnim by infinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(3000, 0, CubicBezierEasing(.2f, 0f, .0f, 1f)),
            repeatMode = RepeatMode.Restart
        ), label = "shimmer"
    )

    // Linear interpolation from start to stop by the receiver. For example, 0.5f.cssLerp(-w, 0.5w)
    // gives -0.25w.
    fun Float.cssLerp(start: Float, stop: Float) = start + (stop - start) * this

    Box(
        modifier = modifier
        .drawBehind {
            // At progress 0 the gradient spans -w to 0, just off the left edge. At progress 1 it
            // spans 0.5w to 1.5w, so the bright centre sweeps from the left edge to the right
            // edge.
            val w = size.width
            // CSS @keyframes: 0% translateX(-100%); 100% translateX(50%)
            val translateX = translateAnim.cssLerp(-w, w * 0.5f)
            // CSS: linear-gradient(90deg, hsla(0,0%,100%,0) 0%, hsla(0,0%,100%,.4) 50%, hsla(0,0%,100%,0) 100%)
            drawRect(brush = Brush.horizontalGradient(
                    0f to Color.White.copy(alpha = 0f),
                    0.5f to Color.White.copy(alpha = 0.4f),
                    1f to Color.White.copy(alpha = 0f),
                    startX = translateX,
                    endX = translateX + w, // start/end relative shift to mimic translateX
                )
            )
        }
    )
}


/** ===== Sizing ===== */

val verticalSpaceLinesOfTextHeight = FcSpacing.extraLine.value
/**
 * These sizes are plain floats in dp units, taken from FcSpacing. Horizontal spacing between lines
 * is half the vertical one.
 */
val horizontalSpaceLinesOfTextHeight = (FcSpacing.extraLine / 2).value

/**
 * A vertical paragraph gap is twice the gap between lines.
 */
val verticalSpaceParagraphHeight = (FcSpacing.extraLine * 2).value
val horizontalSpaceParagraphWidth = FcSpacing.extraLine.value

val verticalPostMarginHeight = FcSpacing.loose.value
val horizontalPostMarginWidth = FcSpacing.loose.value

val verticalPostMarginNarrowHeight = FcSpacing.tight.value
val horizontalPostMarginNarrowWidth = FcSpacing.tight.value

val boldFontWeight = FontWeight.W700


/**
 * Applied above and below a divider, so getMinHeight counts a divider as 1 plus twice this value.
 */
val dividerVerticalSpacing = FcSpacing.extraLine.value
/**
 * Grid pin padding is applied on both sides, horizontally and vertically, in getMinHeight.
 */
val gridPinHorizontalPadding = FcSpacing.loose.value
val gridPinVerticalPadding = FcSpacing.loose.value

/**
 * When false by default, videos render into a SurfaceView.
 */
val LocalVideoUseTextureView: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * Together with LocalKeptPageHoldsMedia, this decides whether ExoPlayerComp keeps its player when
 * preparation keys change and whether it shows the shimmer.
 */
val LocalVideoPlayerHold: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/**
 * When false, ExoPlayerComp creates no new player and so shows no video view.
 */
val LocalVideoPreparationAllowed: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/**
 * When true, ExoPlayerComp treats the view as always visible and starts playback without the 120
 * ms delay.
 */
val LocalVideoScrollManaged: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * When null, ExoPlayerComp releases players immediately instead of waiting on the gate.
 */
val LocalVideoReleaseGate: ProvidableCompositionLocal<(suspend () -> Unit)?> =
    compositionLocalOf<(suspend () -> Unit)?> { null }

/**
 * Depth-first search in child order that returns the first looping video's URL; non-looping videos
 * are skipped. The result is empty when there is none.
 */
fun DynamicLayout.findVideoUrl(): String {
    val node = toNode()
    if (node is DynamicLayoutNode.Video && node.looping) return node.videoUrl
    for (child in childElements) {
        child.findVideoUrl().let { if (it.isNotEmpty()) return it }
    }
    return ""
}

@Composable
fun rememberPostBodyLinePitch(): Float {
    // Cache size 0 means measurements are not kept by the measurer; the surrounding remember holds
    // the result.
    val textMeasurer = rememberTextMeasurer(0)
    val postBodyStyle = getTextStyle("")
    val density = LocalDensity.current
    // Recomputed when density or font scale changes, because both affect the measured pixel
    // heights.
    return remember(textMeasurer, postBodyStyle, density.density, density.fontScale) {
        val measuredStyle = postBodyStyle.copy(
            fontFamily = fontFamilySimplifedChinese,
            lineHeight = (postBodyStyle.lineHeight.value + 12).sp,
        )
        // Height of two lines minus one line gives the distance between lines
        val linePitch = with(density) {
            (measureLineHeight(textMeasurer, measuredStyle, 2) - measureLineHeight(textMeasurer, measuredStyle, 1)).toDp().value
        }
        // Keeps the pitch at least 1 dp even if the two measurements differ by zero or less.
        linePitch.coerceAtLeast(1f)
    }
}

/** ====== Size ====== */
/** [getMinHeight] for callers that measure in Dp. */
@Composable
fun getMinHeight(sourceLayout: DynamicLayout, maxWidth: Dp): Dp = getMinHeight(sourceLayout, maxWidth.value).dp

/**
 * Returns dp units as a Float. condition is passed through to getCornerRadius and is true only for
 * the call made here, the first media child of a photo group and a grid pin's child. Every stack
 * child is measured with it false.
 */
@Composable
fun getMinHeight(
    sourceLayout: com.dalbenex.eltatec.data.model.DynamicLayout,
    maxWidth: Float,
    condition: Boolean = true
): Float {
    val untransformedLayout = remember(sourceLayout) {
        sourceLayout.applyQuoteTags()
    }
    // Invalid widths return 0 before any node is inspected. The remember above still runs on every
    // call.
    if(maxWidth.isInfinite() || maxWidth.isNaN() || maxWidth <= 0f) return 0f
    return when (val node = untransformedLayout.toNode()) {
        // A vertical stack's height is the sum of its children's heights, computed as Double for
        // sumOf and converted back.
        DynamicLayoutNode.UpToDownStack -> untransformedLayout.childElements.sumOf {
            getMinHeight(it, maxWidth, false).toDouble()
        }.toFloat()

        // Overlapping children take the tallest child's height, or 0 when there are no children.
        DynamicLayoutNode.BackToFrontStack -> untransformedLayout.childElements.maxOfOrNull {
            getMinHeight(it, maxWidth, false)
        } ?: 0f
        // Fixed spaces keep their width and the rest is split evenly. For example, 300 wide with
        // spaces of 16 and 16 plus two other children gives each of the others 134; the height is
        // the tallest child.
        DynamicLayoutNode.HorizontalStack -> untransformedLayout.childElements.let {
            val fixedSpaceWidths = it.map { dynamicLayout ->
                dynamicLayout.toNode()
            }.map { childNode ->
                (childNode as? DynamicLayoutNode.FixedSpace)?.width?.value
            }
            var dynamicSpaceWidth = maxWidth - fixedSpaceWidths.filterNotNull().sum()
            if (dynamicSpaceWidth < 0) dynamicSpaceWidth = 0f
            // With no flexible children the count becomes 1, so the division never divides by
            // zero.
            val dynamicSpaceCount = fixedSpaceWidths.count { it == null }.takeIf { it >= 1 } ?: 1
            val dispatchedDynamicSpaceWidth = dynamicSpaceWidth / dynamicSpaceCount

            it.mapIndexed { index, dynamicLayout ->
                getMinHeight(dynamicLayout, fixedSpaceWidths[index]?: dispatchedDynamicSpaceWidth, false)
            }.maxOrNull() ?: 0f
        }
        DynamicLayoutNode.GridPin -> {
            val child = untransformedLayout.childElements.firstOrNull()
            if (child != null) {
                // Width loses the padding on both sides but stays at least 1. A grid pin with no
                // child is treated as a square of maxWidth.
                val innerW = (maxWidth - gridPinHorizontalPadding * 2).coerceAtLeast(1f)
                getMinHeight(child, innerW, condition) + gridPinVerticalPadding * 2
            } else maxWidth
        }

        is DynamicLayoutNode.FixedSpace -> node.height?.value ?: 0f
        // The 1 covers the divider line itself.
        DynamicLayoutNode.Divider -> 1 + dividerVerticalSpacing * 2

        is DynamicLayoutNode.Photo -> computeScaledWidth(
            maxWidth = maxWidth,
            originalWidth = node.width,
            originalHeight = node.height,
            cornerRadiusDp = getCornerRadius(node, condition)
        )
        is DynamicLayoutNode.Video -> computeScaledWidth(
            maxWidth = maxWidth,
            originalWidth = node.width,
            originalHeight = node.height,
            cornerRadiusDp = getCornerRadius(node, condition)
        )
        is DynamicLayoutNode.PhotoGroup -> untransformedLayout.getMediaChildren().firstOrNull()?.let {
            getMinHeight(it, maxWidth, condition)
        } ?: maxWidth
        is DynamicLayoutNode.Text -> {
            // Measured with the padded line height and font family from measuredDynamicTextStyle,
            // wrapped at maxWidth.
            calculateHeightNew(
                node.content,
                maxWidth,
                measuredDynamicTextStyle(node.weight),
            ).height.value
        }
        is DynamicLayoutNode.Voice -> {
            // Each sentence adds the time gap, its wrapped text height and the height of a "00:00"
            // time label. Gaps between sentences count size minus 1 and never go below 0, so three
            // sentences add two gaps.
            val width = (maxWidth - VoiceGuidelineColumn.value).coerceAtLeast(1f)
            val timeHeight = calculateHeightNew(
                "00:00",
                width,
                voiceStartTimeStyle(),
            ).height.value
            val textStyle = measuredDynamicTextStyle("bold", 6f)
            node.sentences.sumOf { sentence ->
                val sentenceHeight = calculateHeightNew(sentence.text, width, textStyle)
                    .height.value
                (VoiceTimeGap.value + sentenceHeight + timeHeight).toDouble()
            }.toFloat() + VoiceSentenceGap.value * (node.sentences.size - 1).coerceAtLeast(0)
        }
        is DynamicLayoutNode.PostHeader -> {
            // The header text and time string are measured together as one bold monospace string.
            val s = node.textContent + node.timeString
            val textStyle = getTextStyle("bold")
                .copy(fontFamily = FontFamily.Monospace)
            calculateHeightNew(s, maxWidth, textStyle).height.value
        }
        // A placeholder is treated as a square of maxWidth.
        DynamicLayoutNode.Placeholder -> maxWidth
        else -> 0f
    }
}

/**
 * Follows the same walk as containsPostHeader. It returns the text between the first two channel
 * code markers of a header, the first non-empty code among a layout's children in order, or an
 * empty string otherwise.
 */
fun extractChannelCode(oldLayout: DynamicLayout): String {
    val oldChannelCode =
        if(oldLayout.contentDescription.contains("<post header>")) {
            oldLayout.contentDescription.substringBetween(
                "-channel code-",
                "-channel code-",
            )
        }
        else if(oldLayout.contentDescription.contains("<layout>")) {
            var result = ""
            for(dynamicLayout in oldLayout.childElements) {
                result = extractChannelCode(dynamicLayout)
                if(result.isNotEmpty()) break
            }
            result
        }
        else ""
    return oldChannelCode
}




/** ===== Style ===== */
fun toFontWeight(textWeight: String): FontWeight {
    // An empty weight maps straight to NORMAL without parsing.
    val font = if (textWeight.isNotEmpty()) textWeight.parseTextStyle() else FcTextStyle.NORMAL
    return fontWeightFor(font)
}

@Composable
fun getTextStyle(textWeight: String, condition: Boolean = false, scale: Float = 1f): TextStyle {
    // These two weights skip FcTextStyle sizing. Both the size and the line height are multiplied
    // by scale, so expressive at scale 0.5 becomes 17 sp on a 20.5 sp line.
    if (textWeight == "fine" || textWeight == "expressive") {
        val isExpressive = textWeight == "expressive"
        val fontSizeSp = if (isExpressive) 34f else 11f
        val lineHeightSp = if (isExpressive) 41f else 13f
        val base = getFcTextStyle(FcTextStyle.NORMAL)
        return base.copy(
            fontSize = (fontSizeSp * scale).sp,
            fontWeight = if (isExpressive) FontWeight.Bold else FontWeight.SemiBold,
            fontFamily = if (isExpressive) fontFamilySimplifedChinese else FontFamily.SansSerif,
            lineHeight = (lineHeightSp * scale).sp,
        )
    }
    val style = getFcTextStyle(textWeight.parseTextStyle(), condition, scale)
    // "large" keeps the parsed style but is forced to bold.
    return if (textWeight == "large") style.copy(fontWeight = FontWeight.Bold) else style
}

/**
 * Used only by the height estimators here. It adds extraLineHeightSp to the base line height (for
 * example, 20 sp plus 12 gives 32 sp). It uses the Chinese font family for large and expressive
 * weights and monospace for all others.
 */
@Composable
private fun measuredDynamicTextStyle(
    textWeight: String,
    extraLineHeightSp: Float = 12f,
): TextStyle {
    val base = getTextStyle(textWeight)
    val lineHeightValue = base.lineHeight.value + extraLineHeightSp
    return base.copy(
        fontFamily = when (textWeight) {
            "large",
            "expressive" -> fontFamilySimplifedChinese
            else -> FontFamily.Monospace
        },
        lineHeight = lineHeightValue.sp,
    )
}

fun measureLineHeight(
    textMeasurer: androidx.compose.ui.text.TextMeasurer,
    textStyle: TextStyle,
    lineCount: Int,
): Int {
    // Repeats "Hg" on lineCount lines so each line has both an ascender and a descender. The
    // returned height is in pixels.
    val measuredText = List(lineCount) { "Hg" }.joinToString("\n")
    return textMeasurer.measure(
        text = measuredText,
        style = textStyle,
    ).size.height
}

@Composable
fun calculateHeightNew(text: String, maxWidth: Float, style: TextStyle): DpSize {
    val density = LocalDensity.current  // 確保在 Composable 上下文中調用
    val textMeasurer = rememberTextMeasurer()
    // The dp width is rounded to whole pixels and used as a fixed width, so the height reflects
    // wrapping at exactly that width. The result is converted back to dp.
    val maxWidthPx = with(density) { maxWidth.dp.roundToPx() }
    val layoutResult = remember(text, style, maxWidthPx) {
        textMeasurer.measure(text, style = style, constraints = Constraints.fixedWidth(maxWidthPx))
    }
    return with(density) { layoutResult.size.toSize().toDpSize() }
}

@Composable
fun calculateHorizontalHeightNew(dynamicLayout: DynamicLayout, maxWidth: Float): DpSize {
    val density = LocalDensity.current
    //水平橫排的空間寬度
    val allHorizontalSpace = dynamicLayout.childElements.fold(0f) { sum, childLayout ->
        sum + when (childLayout.contentDescription) {
            "<space>horizontal space between lines of text" -> horizontalSpaceLinesOfTextHeight
            "<space>horizontal post margin narrow" -> horizontalPostMarginNarrowWidth
            "<space>horizontal post margin" -> horizontalPostMarginWidth
            "<space>horizontal space between paragraph" -> horizontalSpaceParagraphWidth
            else -> 0f
        }
    }

    //水平橫排的空間個數
    val allHorizontalElementCount = dynamicLayout.childElements.count {
        when (it.contentDescription) {
            "<space>horizontal space between lines of text",
            "<space>horizontal post margin narrow",
            "<space>horizontal post margin",
            "<space>horizontal space between paragraph" -> true
            else -> false
        }
    }
    
    //一個水平橫排欄位的寬度
    val horizontalLayoutElementWidth = (maxWidth - allHorizontalSpace) / (dynamicLayout.childElements.size - allHorizontalElementCount)

    //橫向排列中最高的文字高度
    var maxOfText = 0f
    // Only children whose description contains "<text>" are measured, each at the shared column
    // width. maxOfText keeps the tallest height in pixels.
    for (index in 0 until dynamicLayout.childElements.size) {
        if (dynamicLayout.childElements[index].contentDescription.contains("<text>")) {
            val tagData = parseTextNode(dynamicLayout.childElements[index].contentDescription)
            val textMeasurer = rememberTextMeasurer()
            val textStyle = measuredDynamicTextStyle(tagData.weight)
            val widthPx = with(density) { horizontalLayoutElementWidth.dp.roundToPx() }
            val layoutResult = remember(tagData.content, textStyle, widthPx) {
                textMeasurer.measure(
                    tagData.content,
                    style = textStyle,
                    constraints = Constraints.fixedWidth(widthPx)
                )
            }
            val textHeight = layoutResult.size.toSize().height
            if (textHeight > maxOfText) maxOfText = textHeight
        }
    }

    // maxOfText is in pixels, and toDpSize turns it into dp for the returned height.
    return with(density) { Size(maxWidth, maxOfText).toDpSize() }
}

fun DynamicLayout.containsContent(): Boolean {
    // A node counts if its description contains any of these four tags; otherwise any descendant
    // that counts is enough. A description with only "<photo>" does not match on its own.
    return when {
        // 檢查該node的 contentDescription
        contentDescription.contains("<text>") -> true
        contentDescription.contains("<link>") -> true
        contentDescription.contains("<video>") -> true
        contentDescription.contains("<photo group>") -> true

        // 檢查子節點
        else -> childElements.any { child ->
            child.containsContent()
        }
    }
}

@Composable
fun rememberPlayUrlState(firstVideoUrl: String): MutableState<String> {
    // Keyed on the first URL, so a new first video resets the state while caller updates persist
    // until then.
    val playUrl = remember(firstVideoUrl) {
        mutableStateOf(firstVideoUrl)
    }
    LaunchedEffect(firstVideoUrl) {
        // The coordinator is told about the first URL only when it is non-empty, once per distinct
        // value.
        if (firstVideoUrl.isNotEmpty()) {
            VideoPlaybackCoordinator.setActiveUrl(firstVideoUrl)
        }
    }
    return playUrl
}
