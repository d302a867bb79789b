/*
 * Holds one animation step of a planet annotation's opacity, scale and blur.
 */
package com.eltatec.ui.component.main.screen

data class PlanetAnnotationFrame(val opacity: Float, val scale: Float, val blurProgress: Float, val settled: Boolean)
