/*
 * Looks up the item at an index and returns the result of key for it.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

internal class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Int>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
