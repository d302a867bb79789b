/*
 * Adapts a span function that takes scope, index and group into the grid's two-argument span
 * callback. It looks up the group at that index first, so an index outside items throws.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse

class ContactsViewSpanLambda(private val span: (LazyGridItemSpanScope, Int, UserGroupResponse) -> GridItemSpan,private val items: List<UserGroupResponse>) : (LazyGridItemSpanScope,Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan { return span(scope, index, items[index]) }
}
