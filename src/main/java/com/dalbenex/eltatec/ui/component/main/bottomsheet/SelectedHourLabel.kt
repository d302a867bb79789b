/*
 * Shows the selected hour as two-digit text inside a button row, so 9 appears as "09". Since it
 * reads selectedHour.intValue during composition, it recomposes whenever a click on an hour row
 * writes a new value.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.FcText

internal data class SelectedHourLabel(
    private val `$selectedHour`: MutableIntState,
) {
    @Composable
    operator fun invoke(`$this$OutlinedButton`: RowScope) {

        FcText(
            text =
                String.format("%02d", `$selectedHour`.intValue),
            style = FcTextStyle.NORMAL.textStyle()
        )
    }
}
