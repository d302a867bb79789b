package com.eltatec.ui.component.main.screen

/** Layout constants for the map's user puck. */
internal object PlanetUserPuckLayout {
  /** Duration of the heading rotation animation. */
  const val HEADING_ANIMATION_DURATION_MS = 180
}
