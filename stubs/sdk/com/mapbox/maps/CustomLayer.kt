// Stand-in for the Mapbox Maps SDK v11 custom layers (not served here): the host a custom layer
// calls, and what a render call is given. Nothing renders, so the host is never asked to draw.
package com.mapbox.maps

interface CustomLayerHost {
    fun initialize()
    fun render(parameters: CustomLayerRenderParameters)
    fun contextLost()
    fun deinitialize()
}

class DepthRange(val min: Float, val max: Float)

fun interface CustomLayerMapProjection {
    fun convertMercatorModelMatrix(matrix: List<Double>, ignoreDistortion: Boolean): List<Double>?
}

class CustomLayerRenderParameters(
    val width: Double,
    val height: Double,
    val latitude: Double,
    val longitude: Double,
    val zoom: Double,
    val projectionMatrixArray: DoubleArray,
    val depthRange: DepthRange,
    val projection: CustomLayerMapProjection,
)
