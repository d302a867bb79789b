/*
 * Immutable value holding a banner's optional title, subtitle, hint icon and color-pair string.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.websocket.PlanetGameHintIcon

data class CityExplorerBannerContent(
    val title: String?,
    val subtitle: String?,
    val icon: PlanetGameHintIcon?,
    val colorPair: String?,
)
