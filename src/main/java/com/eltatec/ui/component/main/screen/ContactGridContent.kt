package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport

class ContactGridContent(
    private val sections: List<Pair<String, List<User>>>,
    private val showHeadings: Boolean,
    private val scrollViewport: VerticalScrollTransitionViewport,
    private val enabled: Boolean,
    private val spacing: Float,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        // Indices count users only, not headings, so they run on across sections. With sections of
        // 3 and 2 users, the second section gets 3 and 4.
        var startIndex = 0
        sections.forEachIndexed { sectionIndex, (heading, users) ->
            val sectionStartIndex = startIndex
            if (showHeadings) {
                scope.item(
                    key = "heading:$heading",
                    span = { GridItemSpan(maxLineSpan) },
                ) {
                    ContactAvatarHeading(
                        title = heading,
                        index = sectionIndex,
                        scrollViewport = scrollViewport,
                    )
                }
            }
            scope.itemsIndexed(
                items = users,
                key = { index, user -> user.userCode ?: index },
            ) { offset, user ->
                ContactAvatarItem(
                    user = user,
                    index = sectionStartIndex + offset,
                    enabled = enabled,
                    scrollViewport = scrollViewport,
                    modifier = Modifier
                        .padding(horizontal = spacing.dp),
                )
            }
            startIndex += users.size
        }
    }
}
