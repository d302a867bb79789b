package com.dalbenex.eltatec.ui.component.main.bottomsheet

/**
 * 常に null を返す関数
 *
 * Returns null for every item, so all items share the same key or content type; as the default
 * content type for lazy list items it also serves where an index is passed.
 */
internal class NullItemKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item gets the same null key.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
