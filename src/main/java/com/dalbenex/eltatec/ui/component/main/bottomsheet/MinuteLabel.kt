/*
 * Renders a minute as two-digit text, so 7 becomes "07", in the normal text style. When disabled
 * is true it uses onSurfaceVariant at 30% alpha instead of onSurface, matching the look of a
 * disabled hour row.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.FcText

internal data class MinuteLabel(
    private val minute: Int,
    private val disabled: Boolean,
) {
    @Composable
    operator fun invoke() {

        FcText(
            text =
                String.format("%02d", minute),
            color =
                if (disabled)
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(
                        alpha = 0.3f
                    )
                else
                    MaterialTheme.colorScheme.onSurface,
            style = FcTextStyle.NORMAL.textStyle()
        )
    }
}
