/*
 * Fills a lazy grid with contact sections, each optionally led by a full-width heading, and
 * defines the heading and contact cells it emits. invoke keeps a running count of users across
 * sections, so the stagger index of each contact continues from the previous section instead of
 * restarting, while headings are indexed by section number. Both kinds of cell fade at the edges
 * of the same scroll viewport.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.dalbenex.eltatec.ui.component.common.AvatarActionMenu
import com.dalbenex.eltatec.ui.component.common.staggeredAppearance
import com.dalbenex.eltatec.ui.component.common.verticalScrollEdgeTransition
import com.dalbenex.eltatec.ui.component.main.screen.ContactAvatarMenuItem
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
        // Counts only the users emitted so far; headings do not add to it.
        var startIndex = 0
        sections.forEachIndexed { sectionIndex, (heading, users) ->
            val sectionStartIndex = startIndex
            // Turning headings off removes only the heading items; the contacts' indices stay the
            // same.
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
            // Items key on userCode, or on their position within the section when it is null.
            // Headings use a "heading:" prefix. E.g. with sections of 3 and 2 users, the second
            // section's contacts get indices 3 and 4.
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
            // Advanced only after the section is emitted, so the sectionStartIndex captured above
            // keeps this section's first index for the item lambdas.
            startIndex += users.size
        }
    }
}

/** A section's title above its contacts, revealed in order and faded at the scroll edges like them. */
@Composable
internal fun ContactAvatarHeading(title: String, index: Int, scrollViewport: VerticalScrollTransitionViewport) {
    // The first argument to staggeredAppearance is always true here, so headings animate in at
    // their section index.
    Text(
        text = title,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.staggeredAppearance(true, index).verticalScrollEdgeTransition(scrollViewport),
    )
}

/** One contact: avatar and name opening its avatar action menu, revealed in order. */
@Composable
internal fun ContactAvatarItem(
    user: User,
    index: Int,
    enabled: Boolean,
    scrollViewport: VerticalScrollTransitionViewport,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier, which carries the padding from invoke, comes first in the chain; the
    // stagger and edge fading are added after it.
    Box(
        modifier.staggeredAppearance(true, index).verticalScrollEdgeTransition(scrollViewport),
        contentAlignment = Alignment.Center,
    ) {
        // The menu content lambda receives the open state and draws the avatar at a fixed 63.63
        // dp.
        AvatarActionMenu(user.userCode, enabled = enabled) { open -> ContactAvatarMenuItem(user, 63.63.dp, open) }
    }
}
