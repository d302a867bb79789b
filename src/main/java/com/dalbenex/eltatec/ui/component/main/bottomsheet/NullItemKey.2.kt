package com.dalbenex.eltatec.ui.component.main.bottomsheet

/**
 * Returns null for every item, so all items share the same key or content type.
 */
internal class NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
