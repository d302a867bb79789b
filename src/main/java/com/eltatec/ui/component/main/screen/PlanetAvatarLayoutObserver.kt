/*
 * Holds a nullable gate and the pixel width, height and size, which start at zero.
 */
package com.eltatec.ui.component.main.screen

class PlanetAvatarLayoutObserver {
    var gate: PlanetAvatarLayoutGate? = null
    var widthPx = 0
    var heightPx = 0
    var sizePx = 0
}
