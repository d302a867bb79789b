package com.dalbenex.eltatec.utils

/** Radius in dp of a collapsed planet marker (half of half its 64 dp avatar). */
const val PlanetMarkerRadiusDp = 16f
