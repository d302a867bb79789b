package com.dalbenex.eltatec.ui.component.main.bottomsheet

/**
 * Maps a list position to the key of the value at that position.
 */
class ItemKeyAt(private val key: (Int) -> Any, private val items: List<Int>) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int) = key(items[i])
}
