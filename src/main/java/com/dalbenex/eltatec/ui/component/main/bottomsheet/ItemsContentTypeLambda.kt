/*
 * Turns an item-based content-type function into an index-based one: index i yields
 * contentType(items[i]), and an index outside items throws.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

internal data class ItemsContentTypeLambda(
    private val `$contentType`: (Int) -> Any?,
    private val `$items`: List<Int>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = `$contentType`(`$items`.get(index))
}
