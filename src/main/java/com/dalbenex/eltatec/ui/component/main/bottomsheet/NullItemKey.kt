package com.dalbenex.eltatec.ui.component.main.bottomsheet

/**
 * 常に null を返す関数
 */
internal class NullItemKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item gets the same null key or content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
