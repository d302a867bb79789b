package com.dalbenex.eltatec.ui.component.main.layout

import androidx.compose.runtime.mutableIntStateOf

/**
 * Leading and trailing edge positions of the ribbon's side zones, held as snapshot state.
 */
class NavigationRibbonEdges {
    /**
     * Both edges start at 0. As snapshot state, writing them recomposes or re-lays out whatever
     * reads them.
     */
    private val leadingEdge = mutableIntStateOf(0)
    private val trailingEdge = mutableIntStateOf(0)

    var leading: Int
        get() = leadingEdge.intValue
        set(value) {
            leadingEdge.intValue = value
        }

    var trailing: Int
        get() = trailingEdge.intValue
        set(value) {
            trailingEdge.intValue = value
        }
}
