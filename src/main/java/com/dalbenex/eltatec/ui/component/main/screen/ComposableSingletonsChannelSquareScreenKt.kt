/*
 * Holds three composable lambdas stored once as shared values. The first is a spacer as tall as
 * mainRibbonContentInset, the second is a bold title, and the third is a dimmed body line. Each
 * one reads its theme colors when it composes, so it follows the current MaterialTheme.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dalbenex.eltatec.ui.component.common.mainRibbonContentInset
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.fontFamilySimplifedChinese
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.eltatec.ui.component.main.screen.overviewBodyStyle

internal object ComposableSingletonsChannelSquareScreenKt {
    val `lambda-1`: @Composable () -> Unit = {
        Spacer(Modifier.height(mainRibbonContentInset()))
    }

    val `lambda-2`: @Composable (String?) -> Unit = { name ->
        if (name != null) {
            val style = FcTextStyle.BOLD.textStyle()
            Text(name, color = MaterialTheme.colorScheme.onBackground, style = style)
        }
    }

    /**
     * Draws the value in onBackground at alpha 0.6, which is 60% opacity. It uses the overview
     * body style with only the font family swapped to Simplified Chinese.
     */
    val `lambda-3`: @Composable (String) -> Unit = { shownValue ->
        val style = overviewBodyStyle().copy(fontFamily = fontFamilySimplifedChinese)
        Text(
            shownValue,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
            style = style
        )
    }
}
