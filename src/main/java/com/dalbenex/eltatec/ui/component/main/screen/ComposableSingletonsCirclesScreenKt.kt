/*
 * Holds one composable lambda that fills all the space it is given and centers a placeholder
 * string from resources. The text uses the theme's bodyMedium type and onSurfaceVariant color.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.dalbenex.eltatec.R

internal object ComposableSingletonsCirclesScreenKt {
    val `lambda-1`: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // TextAlign.Center also centers each wrapped line, while the Box alignment only
            // centers the text block as a whole.
            Text(
                text = stringResource(R.string.main_circles_placeholder),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
    }
}
