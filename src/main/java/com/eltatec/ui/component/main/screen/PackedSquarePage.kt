/*
 * Groups one page's placed cells with its grid and optional row pitch.
 */
package com.eltatec.ui.component.main.screen

internal data class PackedSquarePage(
    val id: String,
    val grid: SquarePackingGrid,
    val cells: List<PackedSquareCell>,
    val rowPitch: Float?,
)
