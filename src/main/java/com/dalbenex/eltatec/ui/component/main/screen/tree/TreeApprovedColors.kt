/*
 * Holds one species-and-season palette built by approvedColors, each colour a three-value double
 * array.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree

class TreeApprovedColors(
    val bark: DoubleArray,
    val foliage: List<DoubleArray>,
    val mound: DoubleArray,
    val cone: DoubleArray,
    val squirrel: DoubleArray,
    val squirrelEye: DoubleArray,
    val pageTheme: PageTheme,
)
