package com.eltatec.ui.component.main.screen

import android.os.SystemClock
import android.view.Choreographer
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.addLayerAbove
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import kotlin.math.PI
import kotlin.math.cos

/**
 * 체험 도형을 단일 GeoJSON 소스의 피처로 지도에 그리고,
 * 외곽선 효과(breathe / dash_flow)를 프레임 루프로 갱신한다.
 */
class ExperienceShapeLayerController {
    internal var mapboxMap: MapboxMap? = null

    /** 도형 id별 외곽선 효과 clock (uptime 기준). */
    internal val strokeClocks = MapStrokeClocks()

    /** 직전 렌더에서 만든 dash_flow 레이어의 도형 id 집합 — 사라진 레이어 정리용. */
    private val dashedLayerIds = mutableSetOf<String>()

    /** false면 breathe / dash_flow 외곽선 효과를 적용하지 않는다. */
    var effectsEnabled: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            mapboxMap?.takeIf { it.isSourceReady(SHAPES_SOURCE_ID) }?.let(::renderShapes)
            // One render runs right away so that turning effects off restores the base strokes.
            // The loop stops only when no transitions remain either.
            if (!value && animations.isEmpty()) stopFrameLoop() else startFrameLoop()
        }

    data class Rgba(val r: Double, val g: Double, val b: Double, val a: Double) {
        /**
         * Colour channels are truncated to 0..255, so 0.5 becomes 127; alpha stays in 0..1.
         */
        fun cssString(): String = "rgba(${(r * 255).toInt()}, ${(g * 255).toInt()}, ${(b * 255).toInt()}, $a)"

        companion object {
            /** Android ARGB Int → Rgba (각 컴포넌트 0..1). */
            fun fromArgb(argb: Int): Rgba = Rgba(
                r = ((argb shr 16) and 0xFF) / 255.0,
                g = ((argb shr 8) and 0xFF) / 255.0,
                b = (argb and 0xFF) / 255.0,
                a = ((argb shr 24) and 0xFF) / 255.0,
            )

            /** 채널별 선형 보간. */
            fun lerp(a: Rgba, b: Rgba, t: Double): Rgba = Rgba(
                r = a.r + (b.r - a.r) * t,
                g = a.g + (b.g - a.g) * t,
                b = a.b + (b.b - a.b) * t,
                a = a.a + (b.a - a.a) * t,
            )
        }
    }

    /**
     * 렌더할 도형의 형태 종류.
     * - [Circle]: 원 도형 — 중심 좌표 + 반지름.
     * - [Poly]: 다각형 — [lat, lng] 점 목록.
     */
    sealed class Kind {
        data class Circle(val lat: Double, val lng: Double, val radius: Double) : Kind()
        data class Poly(val points: List<DoubleArray>) : Kind() // [lat, lng] 쌍
    }

    data class State(
        val kind: Kind,
        val fill: Rgba,
        val stroke: Rgba,
        val lineWidth: Double,
        val strokeStyle: CaStrokeStyle,
        /** 외곽선에 적용할 시간축 효과. */
        val strokeEffect: MapStrokeEffect,
    )

    class Animation(
        val from: State,
        val to: State,
        var startMs: Long,
        val durationMs: Long,
        val removeWhenDone: Boolean,
    )

    data class ShapeTarget(val state: State, val loopMotion: CaLoopMotion?)

    /**
     * Insertion order decides the order of features in the collection.
     */
    internal val states = LinkedHashMap<String, State>()
    internal val animations = HashMap<String, Animation>()

    data class CachedFeature(val state: State, val feature: Feature)
    private val cachedFeatures = HashMap<String, CachedFeature>()

    // FrameAnimator advances the transitions, renders, and lets startFrameLoop decide whether
    // the loop continues.
    private val frameCallback = FrameAnimator(this, 1)
    internal var frameScheduled = false
    internal var paused = false
    private var pausedAtMs: Long? = null

    fun attachMap(map: MapboxMap?) {
        // Attaching the same map is a no-op. A different or null map drops every shape, clock,
        // layer id and transition.
        if (map == mapboxMap) return
        mapboxMap = map
        states.clear() // 이전 맵의 상태와 clock을 함께 비운다.
        strokeClocks.clocks.clear()
        dashedLayerIds.clear()
        animations.clear()
        cachedFeatures.clear()
        stopFrameLoop()
    }

    /** Takes every shape off the map and lets go of it. */
    fun clear() {
        states.clear()
        animations.clear()
        mapboxMap?.let { renderShapes(it) }
        attachMap(null)
    }

    /**
     * 일시 정지 중에는 프레임 루프를 멈추고, 재개할 때 멈춰 있던 시간만큼
     * 애니메이션 시작점을 뒤로 민다.
     */
    fun setPaused(value: Boolean) {
        if (paused == value) return
        paused = value
        if (value) {
            pausedAtMs = System.currentTimeMillis()
            stopFrameLoop()
        } else {
            val now = System.currentTimeMillis()
            // Clamped to 0 if the wall clock moved backwards. Only transition start times are
            // shifted; stroke clocks keep running on uptime.
            val elapsed = pausedAtMs?.let { (now - it).coerceAtLeast(0L) } ?: 0L
            // 일시정지 구간만큼 시작점을 뒤로 민다
            animations.values.forEach { anim -> anim.startMs = anim.startMs + elapsed }
            pausedAtMs = null
            startFrameLoop()
        }
    }

    private fun hasAnimatedStroke(): Boolean =
        effectsEnabled &&
            states.values.any { s ->
                s.strokeEffect.type == "breathe" ||
                    (s.strokeEffect.type == "dash_flow" &&
                        s.strokeStyle == CaStrokeStyle.DASHED)
            }

    internal fun startFrameLoop() {
        // This guard prevents posting the callback twice.
        if (paused || frameScheduled) return
        // 애니메이션이나 외곽선 효과가 하나라도 있을 때만 루프를 돌린다.
        if (animations.isEmpty() && !hasAnimatedStroke()) return
        frameScheduled = true
        // 외곽선 효과가 있으면 매 프레임, 없으면 약 30fps로 지연 호출한다.
        if (hasAnimatedStroke()) {
            Choreographer.getInstance().postFrameCallback(frameCallback)
        } else {
            // A 33 ms delay gives about 30 frames per second while only transitions are running.
            Choreographer.getInstance().postFrameCallbackDelayed(frameCallback, IDLE_FRAME_DELAY_MS)
        }
    }

    internal fun stopFrameLoop() {
        if (!frameScheduled) return
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        frameScheduled = false
    }

    /**
     * 모든 도형을 단일 GeoJSON 소스의 개별 피처로 렌더링하고,
     * dash_flow 도형마다 전용 라인 레이어의 dash 배열을 갱신한다.
     */
    internal fun renderShapes(map: MapboxMap) {
        val features = ArrayList<Feature>()
        // dash_flow 도형 id별 현재 위상(0..1)
        val dashFlowOffsets = linkedMapOf<String, Double>()
        // All shapes sample one uptime, so shapes with equal clocks stay in phase within a frame.
        val nowUptime = SystemClock.uptimeMillis()

        for ((id, base) in states) {
            // clock 기준 현재 주기 위상 (0..1), clock이 없으면 0
            val clock = strokeClocks.clocks[id]
            // Period 2000 ms with 4500 ms elapsed gives 500 / 2000 = 0.25.
            val phase = if (clock != null) {
                val elapsed = (nowUptime - clock.start).coerceAtLeast(0L)
                (elapsed % clock.effect.periodMs).toDouble() / clock.effect.periodMs
            } else {
                0.0
            }
            val state = if (effectsEnabled && base.strokeEffect.type == "breathe") {
                breatheState(base, phase)
            } else {
                base
            }
            val dashFlow = effectsEnabled && state.strokeEffect.type == "dash_flow" &&
                state.strokeStyle == CaStrokeStyle.DASHED
            if (dashFlow) {
                dashFlowOffsets[id] = phase
            }
            val ring = when (val kind = state.kind) {
                is Kind.Circle -> ExperienceMapSupport.circleRing(kind.lat, kind.lng, kind.radius)
                is Kind.Poly -> {
                    // 경도 먼저 (Point는 [lng, lat])
                    val ll = kind.points.map { Point.fromLngLat(it[1], it[0]) }
                    // A polygon with no points produces no feature.
                    if (ll.isEmpty()) continue
                    // Points A, B, C become A, B, C, A, so the ring starts and ends on the
                    // same point. A single point yields only two entries and fails the size check
                    // below.
                    ll + ll.first()
                }
            }
            // A GeoJSON linear ring needs at least four positions; shorter rings are skipped.
            val ringValid = ring.size >= 4
            if (ringValid) {
                // dash_flow면 shoelace 부호로 링 방향을 구해 strokeEffect.clockwise와 다르면 뒤집는다.
                val renderRing = if (dashFlow) {
                    var area2x = 0.0
                    // Shoelace sum with longitude as x and latitude as y; a positive total means
                    // the ring runs clockwise.
                    for ((a, b) in ring.zipWithNext()) {
                        area2x += (b.longitude() - a.longitude()) * (a.latitude() + b.latitude())
                    }
                    if ((area2x > 0) != state.strokeEffect.clockwise) ring.reversed() else ring
                } else {
                    ring
                }
                val polygon = Polygon.fromLngLats(listOf(renderRing))
                val fill = state.fill.cssString()
                // Shapes with no stroke still emit a feature, with line width 0.
                val strokeWidth = if (state.strokeStyle == CaStrokeStyle.NONE) 0.0 else state.lineWidth
                val properties = JsonObject().apply {
                    addProperty("fillColor", fill)
                    addProperty("strokeColor", state.stroke.cssString())
                    addProperty("lineWidth", strokeWidth)
                    addProperty("lineStyle", if (dashFlow) "flow" else state.strokeStyle.wireValue)
                    // dash_flow 레이어가 필터로 이 피처만 고르기 위한 식별자
                    if (dashFlow) addProperty("flowId", id)
                }
                val feature = Feature.fromGeometry(polygon, properties, id)
                features.add(feature)
            }
        }

        // 사라진 dash_flow 도형의 레이어 제거
        (dashedLayerIds - dashFlowOffsets.keys).forEach { stale ->
            map.removeStyleLayer(SHAPES_DASHED_FLOW_LAYER_PREFIX + stale)
        }
        for ((id, offset) in dashFlowOffsets) {
            val layerId = SHAPES_DASHED_FLOW_LAYER_PREFIX + id
            // Each layer is created once, above the shared dashed layer. Its filter captures this
            // id, so it draws only this shape.
            if (!map.styleLayerExists(layerId)) {
                // 도형별 전용 레이어: flowId가 같은 피처만 그린다
                map.addLayerAbove(
                    LineLayer(layerId, SHAPES_SOURCE_ID)
                        .lineColor(Expression.toColor { get("strokeColor") })
                        .lineWidth(Expression.get { literal("lineWidth") })
                        .filter(
                            Expression.eq {
                                get("flowId")
                                literal(id)
                            }
                        )
                        .slot(SLOT_MIDDLE),
                    SHAPES_DASHED_LAYER_ID,
                )
            }
            map.getLayerAs<LineLayer>(layerId)?.let { layer ->
                // 위상만큼 dash 패턴의 시작점을 민다 (dash 2 + gap 2 주기)
                val shift = offset * 4
                val dashArray = if (shift <= 2.0) {
                    listOf(0.0, shift, 2.0, 2 - shift)
                } else {
                    listOf(shift - 2, 2.0, 4 - shift, 0.0)
                }
                layer.lineDasharray(dashArray)
            }
        }
        // Replaced only after the layers are updated, so the next render can find which layers
        // have gone stale.
        dashedLayerIds.clear()
        dashedLayerIds.addAll(dashFlowOffsets.keys)

        val source = map.getSourceAs<GeoJsonSource>(SHAPES_SOURCE_ID)
        // If the source is missing, this frame's features are dropped.
        if (source != null) {
            val fc = FeatureCollection.fromFeatures(features)
            source.featureCollection(fc)
        }
    }

    /**
     * breathe 효과: 주기 위상의 cosine으로 외곽선 알파를 minOpacity..1 배율 사이에서 오가게 한다.
     */
    private fun breatheState(base: State, phase: Double): State {
        // Phase 0 gives full alpha and phase 0.5 the minimum. With minOpacity 0.3, stroke alpha
        // 0.8 and phase 0.5, alpha becomes 0.24.
        val cosine = cos(2.0 * PI * phase) * 0.5 + 0.5 // 0 ~ 1
        val minOp = base.strokeEffect.minOpacity
        val a = (cosine * (1 - minOp) + minOp) * base.stroke.a
        return base.copy(stroke = base.stroke.copy(a = a))
    }

    companion object {
        private const val SHAPES_SOURCE_ID = "ca-shapes-src"
        private const val SHAPES_DASHED_LAYER_ID = "ca-shapes-line-dashed"
        private const val SHAPES_DASHED_FLOW_LAYER_PREFIX = "ca-shapes-line-dashed-flow-"
        private const val SLOT_MIDDLE = "middle"
        private const val IDLE_FRAME_DELAY_MS = 33L
    }
}
