/*
 * Renders the load-more entry of the unread comments list as a prompt text followed by a text
 * button. The button's click handler is a ContentPagingAction built from the constructor values
 * squares, response, loading, enabled, model and text. The button content comes from
 * UnreadCommentsScreenSingletons, so the handler is the only thing that differs between instances.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.websocket.ContentListResponse
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.eltatec.ui.component.main.screen.ContentPagingAction

internal class UnreadCommentsScreenLoadMoreItem(
    private val squares: List<Square>,
    private val response: ContentListResponse,
    private val loading: Boolean,
    private val enabled: Boolean,
    private val model: MainViewModel,
    private val text: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            stringResource(id = R.string.load_more_squares),
            color = FcColors.onBackground
        )
        // A new ContentPagingAction is built on every recomposition and captures the loading and
        // enabled values fixed when this item was constructed.
        TextButton(
            onClick = ContentPagingAction(squares, response, loading, enabled, model, text) as () -> Unit,

            content = UnreadCommentsScreenSingletons.loadMoreButtonContent
        )
    }
}
