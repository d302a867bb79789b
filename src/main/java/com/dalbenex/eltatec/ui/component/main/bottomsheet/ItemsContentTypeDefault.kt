/*
 * Content-type function that returns null for any item, giving all rows one type.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

internal data object ItemsContentTypeDefault :
    Function1<Int, Any?> {
    override fun invoke(item: Int): Any? = null
}
