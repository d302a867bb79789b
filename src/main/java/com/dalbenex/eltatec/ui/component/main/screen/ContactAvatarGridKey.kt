/*
 * Turns an (index, item) key function into an index-only one by looking up items[index].
 */
package com.dalbenex.eltatec.ui.component.main.screen

class ContactAvatarGridKey(
    private val key: ((id: Int, item: Any?) -> Any),
    private val items:List<Any?> ) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, this.items[index])
}
