package com.dalbenex.eltatec.ui.component.main.screen.tree

/**
 * Every season except spring and winter falls through to the last triple.
 */
fun seasonParams(season: RealWorldSeason): DoubleArray = when (season) {
    RealWorldSeason.SPRING -> doubleArrayOf(1.0, 5.0, 0.5)
    RealWorldSeason.WINTER -> doubleArrayOf(2.2, 3.0, 0.0)
    else -> doubleArrayOf(1.3, 4.0, 0.6)
}

fun seasonScale(season: RealWorldSeason): Double =
    when (season) { RealWorldSeason.SPRING -> 1.2; RealWorldSeason.WINTER -> 10.0; RealWorldSeason.SUMMER -> 0.4; RealWorldSeason.AUTUMN -> 6.0 }
