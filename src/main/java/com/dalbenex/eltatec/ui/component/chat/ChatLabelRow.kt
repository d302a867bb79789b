/*
 * Displays a centered bold label above the chat input, at 17 sp in the secondary chat color, only
 * while the input is collapsed.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight

@Composable
internal fun ChatLabelRow(expanded: State<Boolean>) {
    // Reading expanded.value here ties recomposition to that state, and when it turns true the row
    // is not emitted at all, so it takes no space.
    if (!expanded.value) Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.chat_input_label),
            style = LocalTextStyle.current.copy(fontSize = 17.sp),
            fontWeight = FcFontWeight.bold,
            color = ChatAppearance.secondary,
            modifier = Modifier,
        )
    }
}
