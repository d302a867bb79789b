// Stand-in for the Mapbox Maps SDK v11 gestures plugin (not served here): which gestures move
// the map.
package com.mapbox.maps.plugin.gestures.generated

/**
 * The SDK's GesturesSettings has more options than these nine flags, such as the scroll mode and
 * the focal point; this stub keeps only these and never applies them to a map.
 */
class GesturesSettings private constructor(
    val scrollEnabled: Boolean,
    val rotateEnabled: Boolean,
    val pinchToZoomEnabled: Boolean,
    val pitchEnabled: Boolean,
    val doubleTapToZoomInEnabled: Boolean,
    val doubleTouchToZoomOutEnabled: Boolean,
    val quickZoomEnabled: Boolean,
    val zoomEnabled: Boolean,
    val simultaneousRotateAndPinchToZoomEnabled: Boolean,
) {
    fun toBuilder(): Builder = Builder().setScrollEnabled(scrollEnabled).setRotateEnabled(rotateEnabled)
        .setPinchToZoomEnabled(pinchToZoomEnabled).setPitchEnabled(pitchEnabled)
        .setDoubleTapToZoomInEnabled(doubleTapToZoomInEnabled).setDoubleTouchToZoomOutEnabled(doubleTouchToZoomOutEnabled)
        .setQuickZoomEnabled(quickZoomEnabled).setZoomEnabled(zoomEnabled)
        .setSimultaneousRotateAndPinchToZoomEnabled(simultaneousRotateAndPinchToZoomEnabled)

    class Builder {
        var scrollEnabled = true
            @JvmSynthetic set
        var rotateEnabled = true
            @JvmSynthetic set
        var pinchToZoomEnabled = true
            @JvmSynthetic set
        var pitchEnabled = true
            @JvmSynthetic set
        var doubleTapToZoomInEnabled = true
            @JvmSynthetic set
        var doubleTouchToZoomOutEnabled = true
            @JvmSynthetic set
        var quickZoomEnabled = true
            @JvmSynthetic set
        var zoomEnabled = true
            @JvmSynthetic set
        var simultaneousRotateAndPinchToZoomEnabled = true
            @JvmSynthetic set

        fun setScrollEnabled(value: Boolean) = apply { scrollEnabled = value }
        fun setRotateEnabled(value: Boolean) = apply { rotateEnabled = value }
        fun setPinchToZoomEnabled(value: Boolean) = apply { pinchToZoomEnabled = value }
        fun setPitchEnabled(value: Boolean) = apply { pitchEnabled = value }
        fun setDoubleTapToZoomInEnabled(value: Boolean) = apply { doubleTapToZoomInEnabled = value }
        fun setDoubleTouchToZoomOutEnabled(value: Boolean) = apply { doubleTouchToZoomOutEnabled = value }
        fun setQuickZoomEnabled(value: Boolean) = apply { quickZoomEnabled = value }
        fun setZoomEnabled(value: Boolean) = apply { zoomEnabled = value }
        fun setSimultaneousRotateAndPinchToZoomEnabled(value: Boolean) = apply { simultaneousRotateAndPinchToZoomEnabled = value }

        fun build() = GesturesSettings(
            scrollEnabled, rotateEnabled, pinchToZoomEnabled, pitchEnabled,
            doubleTapToZoomInEnabled, doubleTouchToZoomOutEnabled, quickZoomEnabled,
            zoomEnabled, simultaneousRotateAndPinchToZoomEnabled,
        )
    }
}

fun GesturesSettings(block: GesturesSettings.Builder.() -> Unit): GesturesSettings =
    GesturesSettings.Builder().apply(block).build()
