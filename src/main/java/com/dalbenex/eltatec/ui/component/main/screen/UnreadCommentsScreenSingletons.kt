package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R

/** Button labels of the unread comments list, shared by every row that shows them. */
internal object UnreadCommentsScreenSingletons {
    val loadMoreButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.load_more_squares))
    }

    val threadErrorButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry))
    }
}
