package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * Shape of a geo game.
 *
 * @property animation Animation of the shape.
 * @property type The type of shape.
 * @property coordSystem The coordinate system used for positioning.
 * @property center The coordinates of the center.
 * @property radius The radius in the coordSystem units.
 * @property w The width in the coordSystem units.
 * @property h The height in the coordSystem units.
 * @property points The list of point coordinates.
 * @property filled Whether the shape is filled.
 * @property emoji Optional emoji of the shape.
 * @property angle Rotation angle of the shape.
 * @property direction Direction of the shape.
 * @property strokeStyle Stroke style of the shape.
 * @property strokeColor Color of the shape's stroke.
 * @property strokeOpacity Opacity of the stroke.
 * @property fillColor Fill color of the shape.
 * @property fillOpacity Opacity of the fill.
 * @property lineWidth Thickness of the stroke line.
 * @property strokeEffect Effect applied to the stroke.
 */
data class GeoGameShape(
    val animation: GeoGameAnimation? = null,
    val type: String = "",
    val coordSystem: String = "",
    val center: List<Double>? = null,
    val radius: Double = 0.0,
    val w: Double = 0.0,
    val h: Double = 0.0,
    val points: List<List<Double>>? = null,
    val filled: Boolean? = null,
    val emoji: String? = null,
    val angle: Double? = null,
    val direction: Double? = null,
    val strokeStyle: String? = null,
    val strokeColor: String? = null,
    val strokeOpacity: String? = null,
    val fillColor: String? = null,
    val fillOpacity: String? = null,
    val lineWidth: Double? = null,
    val strokeEffect: GeoGameStrokeEffect? = null
) : Serializable
