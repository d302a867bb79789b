/*
 * Draws a compact label made of a row with a rounded play icon followed by text. Every padding,
 * gap and icon size is multiplied by scale, and the text style is chosen with the same scale. For
 * example, a scale of 1.5 gives 18dp by 9dp padding, a 6dp gap and a 27dp icon.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle

internal class ExoPlayerIconTextLambda(
    private val text: String,
    private val scale: Float
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(
                horizontal = 12.dp * scale,
                vertical = 6.dp * scale
            ),
            horizontalArrangement = Arrangement.spacedBy(4.dp * scale),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon's content description comes from a string resource, so it follows the app's
            // locale instead of the text argument.
            Icon(
                imageVector = Icons.Rounded.PlayCircle,
                contentDescription = stringResource(R.string.media_player),
                modifier = Modifier.size(18.dp * scale)
            )
            Text(
                text = text,
                style = textStyle(FcTextStyle.LARGE, scale = scale)
            )
        }
    }
}
