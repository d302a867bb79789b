// Stand-in for the Mapbox Maps SDK v11 view annotations (not served here): the options an
// annotation is placed with, kept as given.
package com.mapbox.maps

import com.mapbox.geojson.Geometry

/**
 * Only two anchors exist here, while the SDK's enum also has top, left, right and the corner
 * anchors.
 */
enum class ViewAnnotationAnchor { CENTER, BOTTOM }

class ViewAnnotationAnchorConfig private constructor(val anchor: ViewAnnotationAnchor, val offsetX: Double, val offsetY: Double) {
    class Builder {
        private var anchor = ViewAnnotationAnchor.CENTER
        private var offsetX = 0.0
        private var offsetY = 0.0
        fun anchor(anchor: ViewAnnotationAnchor) = apply { this.anchor = anchor }
        fun offsetX(offsetX: Double) = apply { this.offsetX = offsetX }
        fun offsetY(offsetY: Double) = apply { this.offsetY = offsetY }
        fun build() = ViewAnnotationAnchorConfig(anchor, offsetX, offsetY)
    }
}

class ViewAnnotationOptions private constructor(
    val annotatedGeometry: Geometry?,
    val allowOverlap: Boolean,
    val allowOverlapWithPuck: Boolean,
    val visible: Boolean,
    val variableAnchors: List<ViewAnnotationAnchorConfig>,
    val priority: Long,
) {
    class Builder {
        /**
         * No builder method sets this, so built options carry a null geometry, unlike the SDK
         * builder.
         */
        internal var annotatedGeometry: Geometry? = null
        private var allowOverlap = false
        private var allowOverlapWithPuck = false
        private var visible = true
        private var variableAnchors = listOf<ViewAnnotationAnchorConfig>()
        private var priority = 0L
        fun allowOverlap(allowOverlap: Boolean) = apply { this.allowOverlap = allowOverlap }
        fun allowOverlapWithPuck(allowOverlapWithPuck: Boolean) = apply { this.allowOverlapWithPuck = allowOverlapWithPuck }
        fun visible(visible: Boolean) = apply { this.visible = visible }
        fun variableAnchors(variableAnchors: List<ViewAnnotationAnchorConfig>) = apply { this.variableAnchors = variableAnchors }
        fun priority(priority: Long) = apply { this.priority = priority }
        fun build() = ViewAnnotationOptions(annotatedGeometry, allowOverlap, allowOverlapWithPuck, visible, variableAnchors, priority)
    }
}
