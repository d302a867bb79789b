/*
 * Animates map objects between successive game states. Each keyed Entry holds a starting Frame, a
 * target object, a start time and a phase. updateFrames turns the elapsed time into phase progress
 * and blends geometry, heading, pitch, scale and style colours toward the target, then publishes
 * the result as frames. Entries flagged removing shrink toward scale 0 and are dropped once their
 * progress reaches 1. Callers change entries directly and must call updateFrames again to refresh
 * frames, for example while it keeps returning true.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.websocket.GeoGameAnimationPhase
import com.dalbenex.eltatec.data.model.websocket.GeoGameObject
import com.dalbenex.eltatec.data.model.websocket.GeoGameShape
import com.dalbenex.eltatec.data.model.websocket.GeoGameState
import kotlin.math.max

internal class ExperienceMapPresentation {
    /**
     * Insertion-ordered, so frames come out in the order entries were first added, not in key
     * order.
     */
    val entries = linkedMapOf<String, Entry>()
    var frames: List<Frame> = emptyList()
        private set

    data class Frame(
        val obj: GeoGameObject,
        val scale: Double,
        val removing: Boolean,
        val style: CaShapeStyle
    ) {
        /**
         * Scales the shape around the average of its two-element points, and scales radius, w and
         * h too. For example, points (0,0) and (2,0) at scale 0.5 become (0.5,0) and (1.5,0).
         * Scale is floored at 0.0001, so a fully shrunk frame never reaches zero.
         */
        val scaledObject: GeoGameObject
            get() {
                val shape = obj.shape ?: return obj.copy(shape = null)
                val scale = max(this.scale, 0.0001)
                // Points without exactly two values are dropped from the output. When no point
                // qualifies, the averages are NaN but go unused, because the original points are
                // kept.
                val points = shape.points.orEmpty().filter { it.size == 2 }
                val centerX = points.map { it[0] }.average()
                val centerY = points.map { it[1] }.average()
                val nextPoints = if (points.isEmpty()) shape.points else points.map { point ->
                    listOf(
                        centerX + (point[0] - centerX) * scale,
                        centerY + (point[1] - centerY) * scale
                    )
                }
                return obj.copy(
                    shape = shape.copy(
                        radius = shape.radius * scale,
                        w = shape.w * scale,
                        h = shape.h * scale,
                        points = nextPoints
                    )
                )
            }
    }

    /**
     * Returns true while any entry's progress is below 1.0.
     */
    fun updateFrames(now: Long): Boolean {
        var hasActive = false
        val removed = mutableListOf<String>()
        val nextFrames = entries.mapNotNull { (key, entry) ->
            val progress = entry.phase.progress(now - entry.start)
            // Finished removals produce no frame. Their keys are collected and removed only after
            // the mapping, because entries cannot be changed while it is being iterated.
            if (entry.removing && progress >= 1.0) {
                removed.add(key)
                return@mapNotNull null
            }
            if (progress < 1.0) {
                hasActive = true
            }
            Frame(
                obj = interpolate(entry.from.obj, entry.target, progress),
                scale = lerp(entry.from.scale, if (entry.removing) 0.0 else 1.0, progress),
                removing = entry.removing,
                style = interpolate(entry.from.style, resolveStyle(entry.target), progress)
            )
        }
        frames = nextFrames
        removed.forEach(entries::remove)
        return hasActive
    }

    /**
     * The fields are mutable so that callers can retarget or restart an entry in place.
     */
    data class Entry(
        var from: Frame,
        var target: GeoGameObject,
        var start: Long,
        var phase: GeoGameAnimationPhase,
        var removing: Boolean = false
    )

    companion object {
        /**
         * Skips avatar-type objects and emits each remaining object, followed by one circle per
         * ring whose radius is finite and positive. Rings are added only when the shape's center
         * has at least two values. Ids take the form "id:ring:key", or use the index among
         * filtered rings when the key is blank, for example "a:ring:1".
         */
        fun buildRingObjects(state: GeoGameState?): List<GeoGameObject> {
            return ExperienceMapSupport.sortedObjects(state?.objects.orEmpty())
                .filterNot { it.assets?.type == "avatar" }
                .flatMap { obj ->
                    listOf(obj) + listOfNotNull(obj.shape?.takeIf { it.center.orEmpty().size >= 2 })
                        .flatMap { shape ->
                        obj.renderState?.rings.orEmpty()
                            .filter { it.radiusMeters.isFinite() && it.radiusMeters > 0.0 }
                            .mapIndexed { index, ring ->
                            GeoGameObject(
                                id = "${obj.id}:ring:${ring.key.ifBlank { index.toString() }}",
                                type = obj.type,
                                coordSystem = obj.coordSystem,
                                shape = GeoGameShape(
                                    type = "circle",
                                    coordSystem = shape.coordSystem,
                                    center = shape.center,
                                    radius = ring.radiusMeters,
                                    filled = ring.filled,
                                    fillColor = ring.fillColor,
                                    fillOpacity = ring.fillOpacity,
                                    strokeStyle = ring.strokeStyle,
                                    strokeColor = ring.strokeColor,
                                    strokeOpacity = ring.strokeOpacity,
                                    lineWidth = ring.lineWidth,
                                    strokeEffect = ring.strokeEffect
                                ),
                                zIndex = obj.zIndex,
                                animation = obj.animation
                            )
                        }
                    }
                }
        }

        // Clears the shape's first field, the animation and the other optional object fields.
        fun stripShape(obj: GeoGameObject): GeoGameObject =
            obj.copy(obj.id, obj.type, obj.coordSystem, obj.shape?.copy(null), null, obj.zIndex, obj.assets, null, null)

        /**
         * An object without a shape gets the style of a default GeoGameShape.
         */
        fun resolveStyle(obj: GeoGameObject): CaShapeStyle =
            ExperienceMapSupport.buildShapeStyle(obj.shape ?: GeoGameShape())

        private fun interpolate(a: GeoGameObject, b: GeoGameObject, progress: Double): GeoGameObject {
            val fromShape = a.shape
            val toShape = b.shape
            // Geometry blends only when both shapes exist and share a type. Otherwise the result
            // jumps straight to the target shape.
            val shape = if (fromShape != null && toShape != null && fromShape.type == toShape.type) {
                val fromAngle = fromShape.angle
                val toAngle = toShape.angle
                val fromPoints = fromShape.points
                val toPoints = toShape.points
                // Point lists blend pairwise only when their counts match. Otherwise the target
                // points are used as they are.
                val points = if (fromPoints?.size == toPoints?.size) {
                    fromPoints?.zip(toPoints.orEmpty()) { left, right ->
                        lerpPoints(left, right, progress).orEmpty()
                    }
                } else {
                    toPoints
                }
                toShape.copy(
                    center = lerpPoints(fromShape.center, toShape.center, progress),
                    radius = lerp(fromShape.radius, toShape.radius, progress),
                    w = lerp(fromShape.w, toShape.w, progress),
                    h = lerp(fromShape.h, toShape.h, progress),
                    points = points,
                    angle = if (fromAngle != null && toAngle != null) lerp(fromAngle, toAngle, progress) else toAngle,
                    direction = lerpAngle(fromShape.direction, toShape.direction, progress)
                )
            } else {
                toShape
            }
            val toAssets = b.assets
            val assets = if (toAssets != null) {
                val fromPitch = a.assets?.modelPitch
                val toPitch = toAssets.modelPitch
                toAssets.copy(
                    modelHeading = lerpAngle(a.assets?.modelHeading, toAssets.modelHeading, progress),
                    modelPitch = if (fromPitch != null && toPitch != null) lerp(fromPitch, toPitch, progress) else toPitch
                )
            } else {
                null
            }
            // Every field other than shape and assets comes straight from the target.
            return b.copy(shape = shape, assets = assets)
        }

        /**
         * Colours and line width blend, while stroke style and effect switch to the target at
         * once.
         */
        private fun interpolate(from: CaShapeStyle, to: CaShapeStyle, progress: Double): CaShapeStyle =
            CaShapeStyle(
                lerpColor(from.fill, to.fill, progress),
                lerpColor(from.stroke, to.stroke, progress),
                lerp(from.lineWidth, to.lineWidth, progress),
                to.strokeStyle,
                to.strokeEffect
            )

        private fun lerp(from: Double, to: Double, progress: Double): Double =
            from + (to - from) * progress

        /**
         * Blends each 8-bit channel of the 32-bit colour separately, including the top byte. For
         * example, 0xFF000000 to 0xFF0000FF at 0.5 gives top byte 255 and low byte 127, since each
         * channel is truncated.
         */
        private fun lerpColor(from: Int, to: Int, progress: Double): Int {
            fun channel(shift: Int): Int {
                val start = (from shr shift) and 0xFF
                val end = (to shr shift) and 0xFF
                return lerp(start.toDouble(), end.toDouble(), progress).toInt().coerceIn(0, 255) shl shift
            }

            return channel(24) or channel(16) or channel(8) or channel(0)
        }

        // Interpolates degrees along the shorter arc.
        private fun lerpAngle(from: Double?, to: Double?, progress: Double): Double? {
            if (from == null || to == null) return to
            val delta = ((to - from + 540) % 360) - 180
            return from + delta * progress
        }

        private fun lerpPoints(from: List<Double>?, to: List<Double>?, progress: Double): List<Double>? {
            // Null or differently sized lists fall back to the target.
            if (from == null || to == null || from.size != to.size) return to
            return from.zip(to) { left, right -> lerp(left, right, progress) }
        }
    }
}
