/*
 * Draws a button label showing the state's integer padded to at least two digits, so 7 shows as 07
 * and 12 shows as 12. Reading intValue makes the label recompose when the value changes.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.FcText

internal class OutlinedButtonLabel(private val value: MutableIntState) {
    @Composable
    operator fun invoke(scope: RowScope) {
        FcText(
            "%02d".format(value.intValue),
            style = FcTextStyle.NORMAL.textStyle()
        )
    }
}
