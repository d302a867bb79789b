/*
 * Serves as one callable body for several Compose effects. The branch is fixed by a mode set at
 * construction, and the stored extra and target are cast to whatever that branch expects. Mode 0
 * ties a host Lifecycle to a PlaybackMapView, mode 1 publishes a PlaybackUiState on the
 * MainViewModel until disposal, mode 2 runs a per-frame tick from a nanosecond timestamp, and any
 * other mode forwards a progress value behind a gate. The casts are unchecked, so a mode paired
 * with the wrong arguments throws ClassCastException.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import com.mapbox.maps.plugin.gestures.gestures
import com.dalbenex.eltatec.ui.component.main.MainLayerModifier
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import kotlin.jvm.internal.Ref

// 경로 재생 컴포저블 안에서 시작하고 정리해야 할 작업을 효과 본문으로 분리합니다.
class PlaybackEffect : (Any?) -> Any {

    /**
     * Values 0, 1 and 2 pick their own branches in invoke, and every other value takes the
     * gated-progress branch.
     */
    private val mode: Int
    private val extra: Any?
    private val target: Any?

    // 프레임마다 재생 위치와 지도 카메라를 갱신하는 콜백을 만듭니다.
    constructor(mapView: PlaybackMapView, startTime: Ref.LongRef) {
        mode = 2
        extra = startTime
        target = mapView
    }

    /**
     * Callers must pair extra, target and mode the way invoke's branch casts them; for example,
     * mode 0 needs a Lifecycle and a PlaybackMapView.
     */
    constructor(extra: Any?, target: Any?, mode: Int) {
        this.mode = mode
        this.extra = extra
        this.target = target
    }

    override fun invoke(p1: Any?): Any {
        return when (mode) {
            0 -> {
                val lifecycle = extra as Lifecycle
                val view = target as PlaybackMapView
                val scope = p1 as DisposableEffectScope
                val observer = PlaybackLifecycleObserver(view, lifecycle)
                lifecycle.addObserver(observer)
                val state = lifecycle.currentState
                // The current state is applied once here as well. A view that is already destroyed
                // is left alone, and a DESTROYED lifecycle destroys the view rather than being
                // copied to it.
                if (!view.destroyed) {
                    if (state == Lifecycle.State.DESTROYED) view.destroy()
                    else view.lifecycle.currentState = state
                }
                scope.onDispose {
                    lifecycle.removeObserver(observer)
                    view.destroy()
                }
            }

            1 -> {
                val lock = extra as MainViewModel
                val state = target as PlaybackUiState
                val scope = p1 as DisposableEffectScope
                lock.experiencePlayback = state
                // Disposal sets the field to null without checking whether this state is still the
                // one stored.
                scope.onDispose {
                    lock.experiencePlayback = null
                }
            }

            2 -> {
                val mapView = target as PlaybackMapView
                val startTime = extra as Ref.LongRef
                val nanos = p1 as Long
                if (mapView.ready) {
                    // Zero marks the start as unset, so the first ready frame becomes time zero;
                    // with a start of 5_000_000_000 ns, a frame at 6_500_000_000 ns gives t = 1.5
                    // s.
                    if (startTime.element == 0L) startTime.element = nanos
                    val t = (nanos - startTime.element).toDouble() / 1_000_000_000.0
                    val views = mapView.overlay
                    val m = mapView.map
                    if (!mapView.destroyed && mapView.style != null && mapView.painter != null) {
                        mapView.progress = t
                        mapView.frame = mapView.timeline?.frameAt(t)
                        mapView.frame?.let {
                            mapView.trail.applyFrame(mapView.style!!, it, true)
                            // The camera follows the frame until the duration has passed. After
                            // that it keeps following only while scrolling is disabled, so once
                            // gestures are back on the camera is left to the user.
                            if (t <= mapView.timeline!!.duration || !m.gestures.scrollEnabled) {
                                m.mapboxMap.setCamera(
                                    cameraOptions(
                                        it.camera,
                                        mapView.viewport,
                                        mapView.density.toDouble()
                                    )
                                )
                            }
                        }
                        val done = mapView.timeline == null || t >= mapView.timeline!!.duration
                        // Gesture settings are rebuilt only when done differs from the cached
                        // value; a null cache, as PlaybackMapUpdater sets it, always forces one
                        // update.
                        if (mapView.cachedFlag != done) {
                            m.gestures.updateSettings { MainLayerModifier(done, 6)(this) }
                        }
                        mapView.cachedFlag = done
                        mapView.viewLifecycle.invoke(done)
                        val description = "${mapView.script.title}${mapView.painter!!.subtitle.clockText(t)}"
                        if (views.contentDescription != description) views.contentDescription = description
                        // A snapshot needs a pending refresh, none already in flight, no
                        // unfinished settleJob, and at least 1/60 s of playback time since the
                        // last one; from lastValue 2.0, t = 2.01 is skipped and t = 2.02 passes.
                        if (mapView.needsRefresh &&
                            !mapView.enabled &&
                            (mapView.settleJob?.isCompleted != false) &&
                            t - mapView.lastValue >= 1.0 / 60.0
                        ) {
                            mapView.lastValue = t
                            mapView.enabled = true
                            mapView.needsRefresh = false
                            m.snapshot(PlaybackMapListener(mapView))
                        }
                        views.invalidate()
                    }
                }
                Unit
            }

            else -> {
                val gate = extra as () -> Boolean
                val state = target as PlaybackUiState
                val value = p1 as Double
                // When the gate returns false, the value is dropped rather than kept for later.
                if (gate.invoke()) {
                    state.progress = value
                }
                Unit
            }
        }
    }
}
