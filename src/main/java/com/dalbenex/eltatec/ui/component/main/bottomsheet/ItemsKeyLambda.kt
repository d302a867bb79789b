/*
 * Turns an item-based key function into an index-based one: index i yields key(items[i]), and an
 * index outside items throws.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

internal data class ItemsKeyLambda(
    private val `$key`: (Int) -> Any,
    private val `$items`: List<Int>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = `$key`(`$items`.get(index))
}
