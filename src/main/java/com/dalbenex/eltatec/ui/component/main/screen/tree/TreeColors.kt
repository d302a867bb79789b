package com.dalbenex.eltatec.ui.component.main.screen.tree

import androidx.compose.ui.graphics.Color

/** The tree's approved colours lit for one solar phase (SolarThemePalettes.treeColorsFor). */
class TreeColors(
    val bark: Color,
    val foliage: List<Color>,
    val shadedFoliage: List<Color>,
    val mound: Color,
    val moundShade: Color,
    val cone: Color,
    val coneShade: Color,
    val squirrel: Color,
    val squirrelShade: Color,
    val squirrelEye: Color,
)
