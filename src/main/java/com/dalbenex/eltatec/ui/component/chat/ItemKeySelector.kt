/*
 * Returns key(index, items[index]) for an index; an out-of-range index throws from the list.
 */
package com.dalbenex.eltatec.ui.component.chat

class ItemKeySelector(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
