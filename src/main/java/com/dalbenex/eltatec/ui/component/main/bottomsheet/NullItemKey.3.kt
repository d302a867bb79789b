package com.dalbenex.eltatec.ui.component.main.bottomsheet

// Default content type for lazy list items: always null.
object NullItemKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item shares one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
