/*
 * Draws one row of the hour dropdown: it reads the hour at the given index, shows it as two
 * digits, and disables and greys it out when today is selected and that hour has already passed. A
 * click on an enabled row stores the hour in the shared selectedHour state and sets the
 * menu-visibility state to false, closing the menu at the caller.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.FcText
import java.time.LocalDateTime

internal data class ItemsItemContent(
    private val `$items`: List<Int>,
    private val `$isToday`: Boolean,
    private val `$now`: LocalDateTime,
    private val `$selectedHour`: MutableIntState,
    private val `$showHourMenu$delegate`: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        `$this$item`: LazyItemScope,
        index: Int,
    ) {
        val hour: Int =
            `$items`.get(index)
        // Only today limits the choice, and the current hour stays allowed: at 14:35, hour 14 is
        // enabled and 13 is not; on other days all 24 hours are enabled.
        val enabled: Boolean =
            if (`$isToday`)
                hour >= `$now`.hour
            else
                true

        // Disabled rows use onSurfaceVariant at 30% alpha instead of onSurface.
        FcDropdownMenuItem(
            text = {
                FcText(
                    text = String.format("%02d", hour),
                    color =
                        if (enabled)
                            MaterialTheme.colorScheme.onSurface
                        else
                            MaterialTheme.colorScheme.onSurfaceVariant.copy(
                                alpha = 0.3f
                            ),
                    style = FcTextStyle.NORMAL.textStyle()
                )
            },
            onClick = {
                if (enabled) {
                    // The enabled check inside the click handler means state is only written for
                    // allowed hours.
                    `$selectedHour`.intValue =
                        hour
                    `$showHourMenu$delegate`.value =
                        false
                }
            },
            enabled = enabled
        )
    }
}
