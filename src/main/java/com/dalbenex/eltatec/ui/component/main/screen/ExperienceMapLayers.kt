package com.dalbenex.eltatec.ui.component.main.screen

/**
 * Feature property names read by the experience shape and model layers; the layer controllers
 * write them on each feature.
 */
internal object ExperienceMapLayers {
    const val P_SHAPE_FILL_COLOR = "fillColor"
    const val P_SHAPE_STROKE_COLOR = "strokeColor"
    const val P_SHAPE_LINE_WIDTH = "lineWidth"
    const val P_LINE_STYLE = "lineStyle"
    const val P_MODEL_ID = "modelUrl"
    const val P_MODEL_ROTATION = "rotation"
    const val P_MODEL_SCALE = "scale"
}
