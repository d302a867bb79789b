/*
 * Looks up the item at an index and returns the result of contentType for it.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

internal class ContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Int>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
