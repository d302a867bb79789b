package com.eltatec.ui.component.main.screen

import androidx.compose.ui.layout.Placeable

/** Packs the rows needed by [items] for one band index, caching the result in [data]. */
class BandRowsFunction(
    val data: Array<List<Int>?>,
    val width: Int,
    val spacing: Int,
    val items: ArrayList<SquareBandPacker.Prepared>,
) : (Int) -> List<Int> {
    override fun invoke(rows: Int): List<Int> {
        val data = data
        val width = width
        val spacing = spacing
        val items = items
        // A null slot means this band index has not been packed yet; the result is stored back so
        // each index is packed only once.
        return data[rows] ?: SquareBandPacker.shareRows(ArrayList(items.map { it.needRows[rows] }), width, spacing).also {
            data[rows] = it
        }
    }
}


/**
 * Places each row's first placeable right-aligned to [width] and its second one after [spacing],
 * both vertically centred in the row height taken from [data].
 */
class ScreenLayoutFunction(
    val width: Int,
    val spacing: Int,
    val items: ArrayList<List<Placeable>>,
    val data: ArrayList<Int>,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(place: Placeable.PlacementScope) {
        val data = data
        val width = width
        val spacing = spacing
        val items = items
        var ypos = 0
        var index = 0
        for (prepare in items) {
            val iconPlaceable = prepare[0]
            val textPlaceable = prepare[1]
            val dp =
                data[index]
            // Integer centring: a row height of 40 and an icon height of 25 give an offset of 7.
            val iconY = ypos + (dp - iconPlaceable.height) / 2
            with(place) {
                iconPlaceable.placeRelative(width - iconPlaceable.width, iconY)
                textPlaceable.placeRelative(width + spacing, ypos + (dp - textPlaceable.height) / 2)
            }
            // Spacing also separates rows vertically, and data needs one height per item in the
            // same order.
            ypos += dp + spacing
            index++
        }
    }
}
