/*
 * Renders a month number with the 月 suffix in the normal text style.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.FcText

@Composable
internal fun MonthText(month: Int) {
    // There is no range check, so any Int is shown as it is.
    FcText("${month}月", style = FcTextStyle.NORMAL.textStyle())
}
