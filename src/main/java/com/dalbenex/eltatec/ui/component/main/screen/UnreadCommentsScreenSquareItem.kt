/*
 * Renders one square in the unread comments list as a full-width box that animates in through
 * staggeredAppearance and holds ThreadReviewActions for that square. The box looks up its
 * visibility by the square's contentCode in visibilityByCode, and the size of items drives the
 * stagger. The paging callback passed to ThreadReviewActions is a ContentPagingAction built from
 * the item's text, model, loading, response, enabled and label values.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.websocket.ContentListResponse
import com.dalbenex.eltatec.ui.component.common.staggeredAppearance
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.eltatec.ui.component.main.screen.ContentPagingAction
import com.eltatec.ui.component.main.screen.ThreadReviewActions

internal class UnreadCommentsScreenSquareItem(
    private val visibilityByCode: LinkedHashMap<String, Boolean>,
    private val square: Square,
    private val items: ArrayList<Square>,
    private val model: MainViewModel,
    private val text: String,
    private val loading: Boolean,
    private val response: ContentListResponse,
    private val enabled: Boolean,
    private val label: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Box(
            Modifier.fillMaxWidth().staggeredAppearance(
                visibilityByCode[square.contentCode] == true,
                items.size,
                animationSpec = FcMotion.springSpecMediumDefault()
            ),
            Alignment.TopStart
        ) {
            ThreadReviewActions(
                square,
                model,
                ContentPagingAction(text, model, loading, response, enabled, label) as () -> Unit
            )

        }
    }
}
