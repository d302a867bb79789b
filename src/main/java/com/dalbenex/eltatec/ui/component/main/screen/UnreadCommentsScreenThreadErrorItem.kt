/*
 * Renders the thread error entry of the unread comments list: the presentation's threadError
 * message and a text button. The button's click runs a MainViewModelStringAction built from the
 * model and text.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.eltatec.ui.component.main.screen.CommentPagePresentation
import com.eltatec.ui.component.main.screen.MainViewModelStringAction

internal class UnreadCommentsScreenThreadErrorItem(
    private val presentation: CommentPagePresentation,
    private val text: String,
    private val model: MainViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null threadError shows an empty string, so the Text is still composed.
        Text(
            presentation.threadError ?: "",
            color = FcColors.onBackground
        )
        TextButton(
            onClick = MainViewModelStringAction(model, text) as () -> Unit,

            content = UnreadCommentsScreenSingletons.threadErrorButtonContent
        )
    }
}
