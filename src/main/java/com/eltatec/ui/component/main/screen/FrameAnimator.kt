/*
 * Runs eased per-frame animations for one of two map layer controllers, chosen by mode: 0 drives
 * an ExperienceModelLayerController and any other value an ExperienceShapeLayerController. On each
 * frame it reads the controller's animations map, writes interpolated entries into its states map
 * and retires finished animations. It then redraws the layer and asks the controller for another
 * frame. The controller's frameScheduled, paused and mapboxMap fields gate each frame.
 */
package com.eltatec.ui.component.main.screen

import android.view.Choreographer

/**
 * Registered with Choreographer as a frame callback; owner must match mode, or the cast in doFrame
 * throws ClassCastException.
 */
class FrameAnimator(
    val owner: Any,
    val mode: Int,
) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        if (mode == 0) {
            val c = owner as ExperienceModelLayerController
            // The flag is cleared first so that a later scheduling call can post a new callback;
            // when paused or with no map, the loop stops here until a frame is scheduled again.
            c.frameScheduled = false
            if (c.paused) return
            val map = c.mapboxMap ?: return
            val now = System.currentTimeMillis()
            val done = mutableListOf<String>()
            for ((id, a) in c.animations) {
                // Progress t is elapsed wall-clock time divided by the duration and clamped to
                // 0..1; a zero or negative duration finishes at once. Example: 100 ms into a 400
                // ms animation gives t = 0.25 and eased e = 4 × 0.25³ = 0.0625.
                val t = if (a.durationMs <= 0L) 1.0 else ((now - a.startMs).toDouble() /
                    a.durationMs)
                        .coerceIn(0.0, 1.0)
                // Cubic ease-in-out
                val e = if (t < 0.5) 4 * t * t * t else 1 - Math.pow(-2 * t + 2, 3.0) / 2
                // Heading takes the shorter turn: going from 350 to 10 gives (10 - 350 + 540) mod
                // 360 - 180 = 20, so it rotates +20 degrees past 360 rather than -340, and
                // intermediate values can exceed 360.
                val from = a.from; val to = a.to
                c.states[id] = ExperienceModelLayerController.ModelState(
                    lat = from.lat + (to.lat - from.lat) * e,
                    lng = from.lng + (to.lng - from.lng) * e,
                    // Turn the shorter way round the circle
                    heading = from.heading + (((to.heading - from.heading + 540).mod(360.0)) -
                        180) * e,
                    pitch = from.pitch + (to.pitch - from.pitch) * e,
                    scale = from.scale + (to.scale - from.scale) * e,
                    modelId = to.modelId,
                    horizontal = from.horizontal + (to.horizontal - from.horizontal) * e,
                    vertical = from.vertical + (to.vertical - from.vertical) * e,
                )
                if (t >= 1.0) done.add(id)
            }
            for (id in done) {
                // Finished ids are removed after the loop so the map isn't changed while it is
                // iterated; kept entries snap to the exact target, which also brings the heading
                // back to to.heading.
                val a = c.animations.remove(id) ?: continue
                if (a.removeWhenDone) c.states.remove(id)
                else c.states[id] = a.to
            }
            c.updateSource(map)
            // The callback is posted again only while animations remain, so the loop ends on its
            // own once all of them finish.
            if (c.animations.isNotEmpty()) c.scheduleFrame()
            return
        }
        val c = owner as ExperienceShapeLayerController
        c.frameScheduled = false
        if (c.paused) return
        val map = c.mapboxMap ?: return
        val now = System.currentTimeMillis()
        val done = mutableListOf<String>()
        for ((id, a) in c.animations) {
            val t = if (a.durationMs <= 0L) 1.0 else ((now - a.startMs).toDouble() / a.durationMs)
                    .coerceIn(0.0, 1.0)
            // Cubic ease-in-out
            val e = if (t < 0.5) 4 * t * t * t else 1 - Math.pow(-2 * t + 2, 3.0) / 2
            val from = a.from; val to = a.to
            val kf = from.kind; val kt = to.kind
            // Shapes of the same kind (and polygons of equal size) are interpolated, others jump to the target
            val kind = when {
                // A circle moves its centre and radius linearly by e.
                kf is ExperienceShapeLayerController.Kind.Circle && kt is
                        ExperienceShapeLayerController.Kind.Circle ->
                    ExperienceShapeLayerController.Kind.Circle(
                        kf.lat + (kt.lat - kf.lat) * e,
                        kf.lng + (kt.lng - kf.lng) * e,
                        kf.radius + (kt.radius - kf.radius) * e,
                    )
                // Polygons pair points by index, so equal counts are required; a count mismatch or
                // mixed kinds falls to else and shows the target shape from the first frame.
                kf is ExperienceShapeLayerController.Kind.Poly && kt is
                        ExperienceShapeLayerController.Kind.Poly &&
                        kf.points.size == kt.points.size ->
                    ExperienceShapeLayerController.Kind.Poly(
                        kf.points.indices.map { i ->
                            doubleArrayOf(
                                kf.points[i][0] + (kt.points[i][0] - kf.points[i][0]) * e,
                                kf.points[i][1] + (kt.points[i][1] - kf.points[i][1]) * e,
                            )
                        },
                    )
                else -> kt
            }
            // Colours and line width blend by e, while stroke style and effect switch to the
            // target immediately.
            c.states[id] = ExperienceShapeLayerController.State(
                kind = kind,
                fill = ExperienceShapeLayerController.Rgba.lerp(from.fill, to.fill, e),
                stroke = ExperienceShapeLayerController.Rgba.lerp(from.stroke, to.stroke, e),
                lineWidth = from.lineWidth + (to.lineWidth - from.lineWidth) * e,
                strokeStyle = to.strokeStyle,
                strokeEffect = to.strokeEffect,
            )
            if (t >= 1.0) done.add(id)
        }
        for (id in done) {
            val a = c.animations.remove(id) ?: continue
            if (a.removeWhenDone) c.states.remove(id)
            else c.states[id] = a.to
        }
        c.renderShapes(map)
        // Unlike the model branch, this calls startFrameLoop even when no animations remain.
        c.startFrameLoop()
    }
}
