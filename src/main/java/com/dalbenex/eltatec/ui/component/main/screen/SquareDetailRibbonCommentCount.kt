/*
 * Shows the square comment count string, filling it with the size of the item's squareCommentList,
 * so an empty list shows zero.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.ContentItem

@Composable
internal fun SquareDetailRibbonCommentCount(item: ContentItem) {
    Text(text = stringResource(id = R.string.square_comment_count, item.squareCommentList.size))
}
