/*
 * Turns a (scope, index, item) span function into the (scope, index) form, passing items[index] as
 * the item.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ContactAvatarGridSpan(
    private val span: ((scope: LazyGridItemSpanScope, id: Int, item: Any?) -> GridItemSpan),
    private val items:List<Any?> )
    : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span.invoke(scope,index,this.items[index])
    }
}
