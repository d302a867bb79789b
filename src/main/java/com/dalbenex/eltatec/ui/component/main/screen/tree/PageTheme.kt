/*
 * Pairs light-hue and accent number lists, compared by value as a data class.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree

data class PageTheme(
    val lightHue: List<Double>,
    val accent: List<Double>,
)
