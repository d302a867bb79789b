package com.dalbenex.eltatec.ui.component.main.bottomsheet

/**
 * 常に null を返す関数
 */
private object NullItemKey : (Int) -> Any? {
    /**
     * The index is ignored, so every item gets the same null key.
     */
    override fun invoke(p1: Int): Any? = null
}
