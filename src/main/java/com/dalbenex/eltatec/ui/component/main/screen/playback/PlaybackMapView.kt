/*
 * Shows a Mapbox map with a transparent overlay view stacked above it, on which a playback painter
 * draws the current frame in dp units. Each overlay draw composes into a reused offscreen bitmap
 * and then copies it to the screen. The bitmap first gets a blurred map snapshot faded in along
 * the bottom band, then the painter's output. Layout size drives state: onSizeChanged builds the
 * viewport, timeline, painter and buffer, and setLight rebuilds the timeline and painter when the
 * phase changes after sizing. blurSnapshot swaps in a new band bitmap from a coroutine, and
 * destroy stops subscriptions and frees both bitmaps, after which drawing does nothing.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import com.mapbox.common.Cancelable
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.Style
import com.mapbox.maps.plugin.gestures.gestures
import com.dalbenex.eltatec.ui.component.common.barista.PlaybackContextFunction
import com.dalbenex.eltatec.ui.component.theme.SolarPhase
import com.dalbenex.eltatec.ui.component.theme.SolarThemePalettes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Mapbox 지도 위에 플레이백 오버레이를 겹쳐 그리는 View.
 */
@SuppressLint("ViewConstructor")
class PlaybackMapView(
    context: Context,
    internal val script: PlaybackScript,
    @JvmField internal val scope: CoroutineScope,
    options: CameraOptions,
    initialPhase: SolarPhase,
    internal val viewLifecycle: (Boolean) -> Unit,
    private val debugLog: () -> Unit,
) : FrameLayout(context), LifecycleOwner {

    /**
     * Returned as this view's lifecycle; the map finds it through the view tree, and destroy moves
     * it to DESTROYED.
     */
    private val viewLifecycleRegistry = LifecycleRegistry(this)

    internal val density = resources.displayMetrics.density

    /** 지도 원본. */
    val map: MapView = MapView(context, MapInitOptions(context, textureView = true))

    /** 로드된 지도 스타일. */
    internal var style: Style? = null

    internal var trail = PlaybackTrail()

    /** 이번 플레이의 타임라인. */
    internal var timeline: PlaybackTimeline? = null

    /** 오버레이를 그리는 페인터(매 프레임 재사용). */
    internal var painter: PlaybackPainter? = null

    /** 오버레이 draw가 읽는 현재 프레임. */
    internal var frame: PlaybackFrame? = null

    /**
     * Replaced on every resize with a non-zero size, using the view size divided by density, so
     * its width and height are in dp.
     */
    internal var viewport = PlaybackViewport()

    /**
     * Used as the zoom of each viewport built in onSizeChanged, so a change only takes effect at
     * the next resize.
     */
    internal var zoom = 100.0

    /**
     * Extra footer height in dp. It raises the blurred band's top, adds to the viewport footer
     * (112 + offset) and shrinks the height passed to the painter.
     */
    internal var offset = 0.0

    /**
     * Also sets the band's opacity: the overlay multiplies it by 3 and clamps it to 0..1, so the
     * band is fully opaque from one third onward.
     */
    internal var progress = 0.0

    internal var phase = initialPhase

    private val loadErrorSubscription: Cancelable = map.mapboxMap.subscribeMapLoadingError { debugLog() }

    @JvmField internal var destroyed = false

    internal var needsRefresh: Boolean = true

    /**
     * Camera-change and map-idle events each go to their own PlaybackMapListener bound to this
     * view; both are cancelled in destroy.
     */
    private val cameraSubscription: Cancelable =
        map.mapboxMap.subscribeCameraChanged(PlaybackMapListener(this))
    private val idleSubscription: Cancelable =
        map.mapboxMap.subscribeMapIdle(PlaybackMapListener(this))

    @JvmField internal var settleJob: Job? = null

    /** 오버레이 하단에 깔리는 지도 스냅샷. */
    private var snapshot: Bitmap? = null

    /** 오버레이 합성용 오프스크린 버퍼. */
    private var buffer: Bitmap? = null

    internal var lastValue: Double = -1.0

    @JvmField internal var enabled: Boolean = false

    internal var cachedFlag: Boolean? = null

    /** 오버레이에 그릴 아바타. */
    var avatar: Bitmap? = null

    var companionImages: Map<String, Bitmap> = emptyMap()

    private val accessibilityManager =
        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

    /**
     * One Canvas is reused by every draw: it is pointed at the buffer for the draw and detached
     * afterwards.
     */
    private val canvas = Canvas()

    private val overlayRect = RectF()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    internal val touchPoint = PointF()

    /**
     * Handed to the painter inside a lambda whose result is cast to PointF.
     */
    private val pointerHandler = PlaybackMapAction(this, 1)

    internal val overlay = object : View(context) {
        override fun onDraw(canvas: Canvas) {
            var rect = overlayRect
            var density = this@PlaybackMapView.density
            if (!destroyed) {
                // No buffer exists until the first non-zero onSizeChanged, so draws before layout
                // paint nothing.
                val offscreenBuffer = buffer ?: return
                // Clears the previous frame to transparent, since the buffer is reused across
                // draws.
                offscreenBuffer.eraseColor(0)
                var offscreenCanvas = this@PlaybackMapView.canvas
                offscreenCanvas.setBitmap(offscreenBuffer)
                val blurSnapshot = snapshot
                if (blurSnapshot != null) {
                    val blurPaint = paint
                    // 하단 띠 높이: offset + 144dp
                    rect.set(0.0f, height - (offset.toFloat() + 144) * density, width.toFloat(), height.toFloat())
                    // Worked example: at density 2, a height of 1000 px and offset 0, the band
                    // starts at 1000 − 144·2 = 712 px. A progress of 0.2 gives 0.6, so the alpha
                    // is 153.
                    var alpha = progress * 3.0

                    blurPaint.alpha = (alpha.coerceIn(0.0, 1.0) * 255.0).toInt()
                    offscreenCanvas.drawBitmap(blurSnapshot, null, rect, blurPaint)
                }
                offscreenCanvas.save()
                // From here the painter works in dp, which is why the width and height below are
                // divided by density.
                offscreenCanvas.scale(density, density)
                val painter = this@PlaybackMapView.painter
                if (painter != null) {
                    val viewWidth = width
                    var footerHeight = offset.toFloat()

                    // The drawing height excludes the offset footer: for example, 2400 px at
                    // density 3 with offset 40 gives 760 dp. The phase comes from the frame when
                    // one exists, else from the view.
                    painter.draw(
                        offscreenCanvas,
                        viewWidth / density,
                        (height / density) - footerHeight,
                        progress,
                        frame?.phase ?: phase,
                        frame,
                        avatar,
                        { pointerHandler(it) as PointF },
                        accessibilityManager.isTouchExplorationEnabled,
                        companionImages,
                        12.0f
                    )
                }
                offscreenCanvas.restore()
                // Detaches the buffer so the shared canvas holds no reference to it between draws.
                offscreenCanvas.setBitmap(null)
                canvas.drawBitmap(offscreenBuffer, 0.0f, 0.0f, null)
            }

        }
    }

    init {
        // Lets the MapView find this view as its lifecycle owner through the view tree.
        map.setViewTreeLifecycleOwner(this)
        setBackgroundColor(SolarThemePalettes.basePalette(initialPhase).background.toArgb())
        addView(map, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added after the map so it draws above it over the same area.
        addView(overlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        overlay.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        // Accessibility reads the title followed by a summary built from the script, with each
        // item turned into text by PlaybackContextFunction.
        overlay.contentDescription = script.title + ", " + buildSummary(
            script,
        ) { PlaybackContextFunction(context, 1)(it) as String }
        map.gestures.updateSettings { PlaybackMapAction(this@PlaybackMapView, 2)(this) }
        map.mapboxMap.setCamera(options)
        // The style is stored when the load callback runs, and ready stays false until then.
        map.mapboxMap.loadStyle(buildStyleJson(script, initialPhase)) { style = it }
    }

    /** Playback time so far; each frame adds its elapsed time, so time spent stopped is not played. */
    internal var playedNanos = 0L

    /** Replay start on the playback clock, taken at its first advanced frame. */
    private val replayStart = Ref.LongRef()

    private val frameUpdate = PlaybackEffect(this, replayStart)

    /** Starts the replay again from its first frame. */
    internal fun rewind() {
        playedNanos = 0L
        // Clearing the start lets the next advanced frame take a new replay start.
        replayStart.element = 0L
    }

    /**
     * Time is accumulated from the elapsed values passed in rather than read from a clock. For
     * example, three 16 ms frames give 48 ms, whatever wall time passed between them.
     */
    internal fun updatePlaybackFrame(elapsedNanos: Long) {
        playedNanos += elapsedNanos
        frameUpdate(playedNanos)
    }

    fun destroy() {
        // Repeated calls return here, so subscriptions and bitmaps are released once.
        if (destroyed) return
        destroyed = true
        loadErrorSubscription.cancel()
        cameraSubscription.cancel()
        idleSubscription.cancel()
        settleJob?.cancel()
        viewLifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        buffer?.recycle(); buffer = null
        snapshot?.recycle(); snapshot = null
    }

    /**
     * The painter is only created once the view has a non-zero size, so ready also waits for the
     * first layout.
     */
    val ready: Boolean
        get() = style != null && painter != null

    override val lifecycle: LifecycleRegistry
        get() = viewLifecycleRegistry

    fun setLight(phase: SolarPhase) {
        // The same phase returns early, leaving the background, timeline and painter untouched.
        if (phase == this.phase) {
            return
        }
        this.phase = phase
        setBackgroundColor(SolarThemePalettes.basePalette(phase).background.toArgb())
        // Before the first sized layout only the background changes. The timeline and painter
        // follow in onSizeChanged, which reads this.phase.
        if (width > 0 && height > 0) {
            timeline = if (script.playable) {
                PlaybackTimeline(script, viewport, this.phase)
            } else {
                null
            }
            // The painter is rebuilt for the new timeline, which is null when the script is not
            // playable.
            painter = PlaybackPainter(context, script, timeline)
        }
    }

    /** 캡처한 지도 비트맵을 백그라운드에서 가공해 오버레이 스냅샷으로 교체한다. 원본은 항상 해제한다. */
    internal suspend fun blurSnapshot(captured: Bitmap) {
        // Holds the processed bitmap until it is adopted. It is then nulled, so the finally block
        // does not recycle the bitmap now in use.
        var capturedSnapshot: Bitmap? = null
        try {
            withContext(Dispatchers.Default) {
                // Processing runs on the Default dispatcher, with a band height of offset + 112
                // passed along with density.
                capturedSnapshot = blurBottomBand(captured, density, (offset + 112).toFloat())
            }
            // If the view was destroyed during processing, it keeps no new snapshot, and the
            // finally block frees the result.
            if (!this@PlaybackMapView.destroyed) {
                snapshot?.recycle()
                snapshot = capturedSnapshot
                capturedSnapshot = null
                overlay.invalidate()
            }
        } finally {
            // Runs on success, cancellation or failure, freeing the capture and any result that
            // was not adopted.
            captured.recycle()
            capturedSnapshot?.recycle()
        }
    }

    override fun onSizeChanged(
        w: Int,
        h: Int,
        oldw: Int,
        oldh: Int
    ) {

        super.onSizeChanged(w, h, oldw, oldh)
        // A zero width or height keeps the previous viewport, painter and buffer.
        if (w > 0) {
            if (h > 0) {
                val footerHeight = 112 + offset
                // Worked example: 1080 × 2400 px at density 3 with offset 0 gives a 360 × 800 dp
                // viewport with footer 112.
                viewport = PlaybackViewport(w.toDouble() / density, h.toDouble() / density, zoom, footerHeight)
                timeline = if (script.playable) {
                    PlaybackTimeline(script, viewport, phase)
                } else {
                    null
                }
                painter = PlaybackPainter(context, script, timeline)
                // The old buffer is freed before it is replaced by one matching the new pixel
                // size.
                buffer?.recycle()
                buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            }
        }
    }

}
