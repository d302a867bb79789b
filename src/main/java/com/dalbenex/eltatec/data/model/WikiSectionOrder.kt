package com.dalbenex.eltatec.data.model

import kotlin.math.abs

/** Pure helpers for ordering encyclopedia sections and for dragging them into a new order. */
object WikiSectionOrder {

    /**
     * Puts the sections in the order of [heldIds]; sections not listed there follow in their
     * current order. Returns [sections] unchanged when [heldIds] is null.
     */
    fun held(
        sections: List<UserEncyclopediaItem>,
        heldIds: List<Int>?,
    ): List<UserEncyclopediaItem> {
        if (heldIds == null) return sections
        return sections
            .withIndex()
            .sortedBy { iv ->
                heldIds.indexOf(iv.value.id).takeIf { it >= 0 }
                    ?: (heldIds.size + iv.index)
            }
            .map { it.value }
    }

    /**
     * Returns a copy of [list] with the item at [from] moved to [to], or [list] itself when the
     * indices are equal or out of range.
     */
    fun <T> moved(list: List<T>, from: Int, to: Int): List<T> {
        if (from == to || from < 0 || from >= list.size || to !in list.indices) return list
        val mutable = list.toMutableList()
        return mutable.apply { add(to, removeAt(from)) }
    }

    /**
     * Where the item at [index] is shown while the item dragged from [start] sits at [slot]:
     * the dragged item takes [slot], items between the two shift by one toward [start].
     */
    fun position(index: Int, start: Int, slot: Int): Int = when {
        index == start -> slot
        index in (start + 1)..slot -> index - 1
        index in slot until start -> index + 1
        else -> index
    }

    /**
     * The slot a drag from [start] by [translation] reaches: each neighbour whose height is
     * more than half covered by the remaining distance is passed.
     */
    fun slot(start: Int, translation: Float, heights: List<Float>): Int {
        var idx = start
        var remaining = abs(translation)
        val down = translation >= 0f
        while (true) {
            val next = if (down) idx + 1 else idx - 1
            if (next !in heights.indices) return idx
            if (remaining > heights[next] / 2f) {
                remaining -= heights[next]
                idx = next
            } else return idx
        }
    }

    /**
     * Pairs of section id and new 1-based sort order for the sections of [ordered] whose sort
     * order differs from their position.
     */
    fun writes(ordered: List<UserEncyclopediaItem>): List<Pair<Int, Int>> =
        ordered.mapIndexedNotNull { i, item ->
            val position1 = i + 1
            if (item.sortOrder != position1) item.id to position1 else null
        }
}
