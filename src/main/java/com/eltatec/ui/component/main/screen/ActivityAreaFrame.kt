/*
 * A value that pairs an id with a list of shapes and an optional player position.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.websocket.GeoGameShape

data class ActivityAreaFrame(
    val id: Long,
    val ranges: List<GeoGameShape>,
    val playerLat: Double?,
    val playerLng: Double?,
)
