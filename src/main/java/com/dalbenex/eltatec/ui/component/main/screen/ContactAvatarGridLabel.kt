/*
 * Draws a bold section header inside a lazy grid item, choosing its text from the circle type and
 * linking its appearance to a shared scroll viewport.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.common.verticalScrollEdgeTransition
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.fontFamilySimplifedChinese

/**
 * Declared on LazyGridItemScope, so it can only be called from within a lazy grid item's content.
 */
@Composable
fun LazyGridItemScope.ContactAvatarGridLabel(
    circleType:String,
    index:Int,
    viewport: VerticalScrollTransitionViewport,
) {
    // "circle" picks the circle label and "blocklist" picks the blocklist label; any other value,
    // including an empty one, falls back to the quick-group label. Top padding is zero only when
    // index is 0 and FcSpacing.tight otherwise, so only the first header sits flush with the top.
    Text(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = if(index==0) 0.dp else FcSpacing.tight, end = 0.dp, bottom = 0.dp)
            .verticalScrollEdgeTransition(viewport),
        text = stringResource(if(circleType =="circle") R.string.contacts_circle_label else if(circleType=="blocklist") R.string.contacts_blocklist_label else R.string.contacts_quickgroup_label) ,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = TextStyle(
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fontFamilySimplifedChinese,
            letterSpacing = 0.sp,
            lineHeight = 25.sp,
        ),
    )
}
